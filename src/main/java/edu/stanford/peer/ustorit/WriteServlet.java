/*
 * Composes and delivers messages between users. handleGet builds the compose form, offering as
 * receivers either the groups that may read a given file or the roles the user defined. handlePost
 * expands each chosen group into member ids and drops duplicates. For each member it then either
 * mails the text directly (read-only users) or writes an inbox file, caches it, raises a
 * new-message flag and mails a notice. When the sender asks, handlePost also writes one
 * sent-folder record listing every receiver. The inbox and sent files share the same field layout
 * and differ only in how many TO elements they carry.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.SimpleEntity;
import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.Checkbox;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.SelectElement;
import edu.stanford.peer.ustorit.html.TableElement;
import edu.stanford.peer.ustorit.html.TextElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.net.smtp.SmtpClient;

public class WriteServlet extends MessageServlet {

	/**
	 * Separates the four parts of a message file name: sender id, receiver id, file id or
	 * "nofileid", and a suffix derived from the send time. For example, "12%34%nofileid%" followed
	 * by that suffix.
	 */
	private static final String FILENAME_DELIMITER = "%";

	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, CannotAddCredentialException, UserNotFoundException,
			ResourceNotFoundException {

		UserInfo user = getUserInfo();
		String uid = user.getUid();

		String action = request.getParameter("action");

		if (action == null || action.length() == 0) {
			response.sendRedirect("messages");
			return;
		}

		// send message to receivers
		if (action.equalsIgnoreCase("send message")) {

			String from = uid;
			// At least one receiver must be posted, because to.length is read with no null check.
			String to[] = request.getParameterValues("receiver");
			String fileid = request.getParameter("fileid");
			String fileOwnerId = null;
			String subject = request.getParameter("subject");
			String message = request.getParameter("message");
			String copyToSentFolder = request.getParameter("copyToSentFolder");
			Timestamp create_date = new Timestamp(System.currentTimeMillis());
			String create_date_string = UstUtil.getLongDisplayDate(create_date);

			boolean aboutThisFile = false;
			HashSet readingGroups = new HashSet();
			if (fileid != null) {
				aboutThisFile = true;
				// the file, which its reader writes about, names the owner whose groups receive
				UFile file = LockerFactory.getFile(fileid);
				// The read check runs before any group is examined, so if it throws, nothing is
				// written or mailed.
				file.checkRead(user);
				// The owner is taken from the file itself, not from any posted field. Receiver
				// groups are then resolved in the owner's namespace.
				fileOwnerId = file.getOwner().getUid();
				for (Iterator g = file.groupsWhoCanReadThisFile(); g.hasNext();)
					readingGroups.add(g.next());
			}

			boolean keepRecordOfThisMsg = false;
			if (copyToSentFolder != null) {
				keepRecordOfThisMsg = true;
			}

			// A set, so a user who belongs to several selected groups gets exactly one copy. Its
			// iteration order is unspecified.
			HashSet mesgReceivers = new HashSet();
			for (int i = 0; i < to.length; i++) {
				// process one group
				String aReceivingGroup = to[i];
				Set members = null;
				// about a file, only the owner's groups that may read it, as the form offers
				if (aboutThisFile && !readingGroups.contains(aReceivingGroup))
					continue;
				if (aboutThisFile)
					members = CredUtils.getUsersOfGroup(fileOwnerId,
							aReceivingGroup);
				else
					members = CredUtils.getUsersOfGroup(from, aReceivingGroup);

				Iterator it = members.iterator();
				while (it.hasNext()) {
					SimpleEntity member = (SimpleEntity) it.next();
					// The member name is the numeric user id that is parsed below.
					String receiverId = member.getName();
					mesgReceivers.add(receiverId);
				}
			}

			String emailFileName = null;
			String sentEmailFileName = null;

			Iterator userIt = mesgReceivers.iterator();
			String firstReceiverId = null;
			while (userIt.hasNext()) {

				String receiverId = (String) userIt.next();

				UstUtil.debugInfo("Send to userid = " + receiverId);
				UserInfo receiverInfo = UserFactory.getUser(Integer
						.parseInt(receiverId));
				String activeEmail = receiverInfo.getCurrentEmail();
				// After the loop this holds the id visited last in the set's order, or null when
				// no receiver was found. The sent file name uses it.
				firstReceiverId = receiverId;

				// for non-ustoriter, send a regular email to notify the user.
				if (receiverInfo.getUserType() == UserInfo.READ_ONLY_USER) {
					sendEmail(user.getCurrentEmail(), activeEmail, subject,
							message);
					continue;
				} else {

					if (aboutThisFile) {
						// Every receiver shares the same sender, file part and time suffix, so the
						// receiver id is what keeps the names distinct within one send.
						emailFileName = from + FILENAME_DELIMITER + receiverId
								+ FILENAME_DELIMITER + fileid
								+ FILENAME_DELIMITER
								+ UstUtil.getExtension(create_date_string);

					} else {
						emailFileName = from + FILENAME_DELIMITER + receiverId
								+ FILENAME_DELIMITER + "nofileid"
								+ FILENAME_DELIMITER
								+ UstUtil.getExtension(create_date_string);
					}

					UstUtil.debugInfo("emailfilename = " + emailFileName);
					UstUtil
							.debugInfo("sentemailfilename = "
									+ sentEmailFileName);

					// The file is written first and then cached under the same name, so later
					// lookups by that name find both.
					writeMessage(receiverInfo.getInboxFolder(), emailFileName,
							from, receiverId, create_date_string, fileid,
							subject, message);
					InboxEmailMessage inboxEmail = new InboxEmailMessage(from,
							receiverId, create_date_string,
							fileid, subject, message);
					receiverInfo.putInboxEmail(emailFileName, inboxEmail);

					// Flag the new message and send a notification
					if (receiverInfo.getUserType() != UserInfo.READ_ONLY_USER) {

						File newMessage = receiverInfo.getNewMsgFolder();
						// The flag file is created empty. createNewFile leaves an existing flag
						// untouched, so repeated messages keep a single flag.
						newMessage.createNewFile();
						sendEmail("notifications@mail.example",
								activeEmail);
					}
				}

			}

			// Any posted value of the checkbox counts; handleGet sends "yes".
			if (keepRecordOfThisMsg) {

				if (aboutThisFile) {
					sentEmailFileName = from + FILENAME_DELIMITER
							+ firstReceiverId + FILENAME_DELIMITER + fileid
							+ FILENAME_DELIMITER
							+ UstUtil.getExtension(create_date_string);
				} else {
					sentEmailFileName = from + FILENAME_DELIMITER
							+ firstReceiverId + FILENAME_DELIMITER
							+ "nofileid" + FILENAME_DELIMITER
							+ UstUtil.getExtension(create_date_string);
				}

				// writeSentMessage walks this iterator to the end while writing one TO element per
				// receiver.
				userIt = mesgReceivers.iterator();

				writeSentMessage(user.getSentFolder(), sentEmailFileName, from,
						userIt, create_date_string, fileid, subject, message);

				// writeSentMessage consumed userIt, so hand over a fresh one
				SentEmailMessage sentEmail = new SentEmailMessage(from,
						mesgReceivers.iterator(), create_date_string, fileid,
						subject, message);
				user.putSentEmail(sentEmailFileName, sentEmail);
			}

			response.sendRedirect("messages");

		}

	}

	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, ResourceNotFoundException, UserNotFoundException {
		// Setup HTML
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Message Center: Compose a New Message");
		h.getHead();
		BodyElement body = h.getBody();

		// Get user info
		UserInfo user = getUserInfo();
		user.getUid();

		// A fileid parameter switches the page into file mode. In that mode the receiver options
		// and the hidden fields below both depend on the file.
		String fileid = request.getParameter("fileid");
		UFile thisFile = null;
		boolean aboutThisFile = false;
		if (fileid != null) {
			aboutThisFile = true;
			thisFile = LockerFactory.getFile(fileid);
		}

		// Setup basic tables
		TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);
		AuthenticatedServlet.addBarTable(hf, user, outerTable, AuthenticatedServlet.MESSAGE_POS);
		TableElement contentTable = AuthenticatedServlet.addContentTable(hf,
				outerTable);

		// Message bar
		Row msgBarRow = hf.row();
		TableElement msgBarTable = MessageServlet.printMessageBar(hf, body, MessageServlet.WRITE_POS);
		msgBarRow.addElement(hf.cell().addElement(msgBarTable));
		contentTable.addElement(msgBarRow);

		contentTable.addElement(AuthenticatedServlet.sectionHeader(hf,
				"Write a New Message"));

		FormElement sendMessageForm = hf.form("write", "post");
		sendMessageForm.addAttribute("name", "SendMessageForm");
		sendMessageForm.addAttribute("onSubmit", "return validateSendMessageForm(this)");

		TableElement addTable = hf.table();
		sendMessageForm.addElement(addTable);

		Row sendMessageRow = hf.row();
		sendMessageRow.addElement(hf.cell().addElement(sendMessageForm));
		contentTable.addElement(sendMessageRow);


		// The parameter name "receiver" is the one handlePost reads with getParameterValues.
		SelectElement userSelect = hf.select("receiver", true);

		Iterator usersCanRead = null;
		if (aboutThisFile) {
			usersCanRead = thisFile.groupsWhoCanReadThisFile();
			// These are the same reader groups that handlePost uses to filter the submitted
			// receivers, so only offered groups are delivered to.
			userSelect.addOptions(usersCanRead);
		} else {
			Iterator definedRoles = user.getDefinedRoles();
			userSelect.addOptions(definedRoles);
		}

		// Receivers
		String labelCell = "v_label";
		Row r = hf.row();
		r.addElement(hf.cell(labelCell).addElement(hf.label("Send To: ")));
		Cell cell2 = hf.cell();
		cell2.addAttribute("class", "helpingTip");
		if (aboutThisFile)
			r.addElement(cell2.addElement(hf
					.label("Select users or groups who can read this file.")));
		else
			r.addElement(cell2.addElement(hf
					.label("Select users or groups defined by yourself.")));
		addTable.addElement(r);

		Row userSelectRow = hf.row();
		userSelectRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		userSelectRow.addElement(hf.cell().addElement(userSelect));
		addTable.addElement(userSelectRow);

		// Subject
		Row subjectRow = hf.row();
		subjectRow
				.addElement(hf.cell(labelCell).addElement(hf.label("Subject:")));
		TextElement input = hf.text("subject", 40);
		subjectRow.addElement(hf.cell().addElement(input));
		addTable.addElement(subjectRow);

		// Message
		Row messageRow = hf.row();
		messageRow
				.addElement(hf.cell(labelCell).addElement(hf.label("Message:")));
		messageRow.addElement(hf.cell().addElement(hf.textArea("message")));
		addTable.addElement(messageRow);

		// Copy to sent folder
		Row copyToSentRow = hf.row();
		copyToSentRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		// Posted only when ticked, and handlePost tests presence alone.
		Checkbox copyToSent = hf.checkbox("copyToSentFolder", "yes",
				"Copy this message to sent message folder", false);
		copyToSentRow.addElement(hf.cell().addElement(copyToSent));
		addTable.addElement(copyToSentRow);

		if (aboutThisFile) {
			// The hidden fileid makes handlePost take its file branch. Without it the receivers
			// are resolved as the sender's own groups.
			sendMessageForm.addElement(hf.hidden("fileid", fileid));
			sendMessageForm.addElement(hf.hidden("file owner id", thisFile
					.getOwner().getUid()));
		}

		Row submitRow = hf.row();
		AuthenticatedServlet.add1Action1CancelButtonsTableTo(hf, submitRow,
				"Send Message", "Cancel", "window.location='messages';");
		addTable.addElement(submitRow);

		// Copyright footer
		AuthenticatedServlet.addCopyRight(hf, outerTable);
		body.addElement(outerTable);

		response.setContentType("text/html");
		h.output(response.getWriter());

	}

	/**
	 * Sends the fixed new-mail notice. The IOException is swallowed, so a mail failure does not
	 * interrupt the delivery loop in handlePost. The trailing "\n" plus println's own line end
	 * leaves the blank line that separates headers from body.
	 */
	private void sendEmail(String mailfrom, String mailto) {
		try {
			SmtpClient smtp = new SmtpClient();
			smtp.from(mailfrom);
			smtp.to(mailto);
			PrintStream msg = smtp.startMessage();
			msg.println("To: " + mailto);
			msg.println("From: " + mailfrom);
			msg.println("Subject: Ustorit Mail Center\n");
			msg.println("There is new mail waiting in your Ustorit Inbox.");
			smtp.closeServer();
		} catch (IOException ex) {
		}
	}

	/**
	 * Same mail layout, carrying the caller's subject and body. A null subject is printed as
	 * "Subject: null", and mail failures are ignored as in the overload above.
	 */
	private void sendEmail(String mailfrom, String mailto, String subject,
			String message) {
		try {
			SmtpClient smtp = new SmtpClient();
			smtp.from(mailfrom);
			smtp.to(mailto);
			PrintStream msg = smtp.startMessage();
			msg.println("To: " + mailto);
			msg.println("From: " + mailfrom);
			// line breaks in the subject would inject extra headers
			String safeSubject = subject == null ? null : subject.replace('\r',
					' ').replace('\n', ' ');
			msg.println("Subject: " + safeSubject + "\n");
			msg.println(message);
			smtp.closeServer();
		} catch (IOException ex) {
		}
	}

	/**
	 * Writes one inbox record as a tagged block delimited by the MessageServlet marker constants.
	 * Subject and body pass through escapeXml, while the ids and time are written as given, and a
	 * null fileid is stored as the text "null". FileWriter replaces any earlier content of a file
	 * with the same name.
	 */
	private void writeMessage(File outputDir, String emailFileName,
			String from, String to, String time, String fileid, String subject,
			String message) throws IOException {
		// Here, emailFileName is for inbox
		File emailFile = new File(outputDir, "/" + emailFileName);

		emailFile.createNewFile();
		FileWriter out = new FileWriter(emailFile);

		// Header
		String newline = "\n";
		String doubleNewline = newline + newline;

		out.write(MSG_BEGIN);
		out.write(newline);

		// From
		out.write("\t" + FROM_BEGIN);
		out.write(from);
		out.write(FROM_END);
		out.write(newline);

		// To
		out.write("\t" + TO_BEGIN);
		out.write(to);
		out.write(TO_END);
		out.write(newline);

		// Time
		out.write("\t" + TIME_BEGIN);
		out.write(time);
		out.write(TIME_END);
		out.write(newline);

		// Subject
		out.write("\t" + SUBJECT_BEGIN);
		out.write(BulletinServlet.escapeXml(subject));
		out.write(SUBJECT_END);
		out.write(newline);

		// Fileid
		out.write("\t" + FILEID_BEGIN);
		if (fileid != null) {
			out.write(fileid);
		} else {
			out.write("null");
		}
		out.write(FILEID_END);
		out.write(newline);

		// Message
		out.write("\t" + CONTENT_BEGIN);
		out.write(newline);
		out.write(BulletinServlet.escapeXml(message));
		out.write(newline);
		out.write("\t" + CONTENT_END);
		out.write(newline);

		// end Message
		out.write(MSG_END);
		out.write(newline);

		out.flush();
		out.close();

	}

	/**
	 * Same layout as writeMessage, except that the iterator is consumed to emit one TO element per
	 * receiver. An empty iterator writes no TO element at all.
	 */
	private void writeSentMessage(File outputDir, String emailFileName,
			String from, Iterator to, String time, String fileid,
			String subject, String message) throws IOException {
		File emailFile = new File(outputDir, "/" + emailFileName);
		emailFile.createNewFile();
		FileWriter out = new FileWriter(emailFile);

		// Header
		String newline = "\n";

		out.write(MSG_BEGIN);
		out.write(newline);

		// From
		out.write("\t" + FROM_BEGIN);
		out.write(from);
		out.write(FROM_END);
		out.write(newline);

		// To
		while (to.hasNext()) {
			out.write("\t" + TO_BEGIN);
			out.write((String) to.next());
			out.write(TO_END);
			out.write(newline);
		}

		// Time
		out.write("\t" + TIME_BEGIN);
		out.write(time);
		out.write(TIME_END);
		out.write(newline);

		// Subject
		out.write("\t" + SUBJECT_BEGIN);
		out.write(BulletinServlet.escapeXml(subject));
		out.write(SUBJECT_END);
		out.write(newline);

		// Fileid
		out.write("\t" + FILEID_BEGIN);
		if (fileid != null) {
			out.write(fileid);
		} else {
			out.write("null");
		}
		out.write(FILEID_END);
		out.write(newline);

		// Message
		out.write("\t" + CONTENT_BEGIN);
		out.write(newline);
		out.write(BulletinServlet.escapeXml(message));
		out.write(newline);
		out.write("\t" + CONTENT_END);
		out.write(newline);

		// end Message
		out.write(MSG_END);
		out.write(newline);
		out.flush();
		out.close();
	}
}
