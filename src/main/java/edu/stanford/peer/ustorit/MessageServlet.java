/*
 * Shows a user's inbox, which is built from the files in the user's inbox folder. It also handles
 * the View and Delete requests posted from that list. GET renders one row per file, walking the
 * folder listing from its last entry to its first, each with a radio button whose value is the
 * URL-encoded file name. POST with view redirects to the view page carrying that value. POST with
 * delete removes the named file from the inbox folder and shows the list again. printMessageBar is
 * public static and takes the box position, so it can be called without a servlet instance.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.RadioButtonElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles the requests from users for messages
 */
public class MessageServlet extends AuthenticatedServlet {

	/**
	 * These are the box positions passed to printMessageBar. The entry matching the position is
	 * drawn as bold plain text instead of a link.
	 */
	protected static final int INBOX_POS = 1;

	protected static final int SENT_POS = 2;

	protected static final int WRITE_POS = 3;

	/**
	 * Paired begin and end markers named for the fields of a message: from, to, time, subject,
	 * file id and content.
	 */
	public static final String MSG_BEGIN = "<Message>";

	public static final String MSG_END = "</Message>";

	public static final String FROM_BEGIN = "<From>";

	public static final String FROM_END = "</From>";

	public static final String TO_BEGIN = "<To>";

	public static final String TO_END = "</To>";

	public static final String TIME_BEGIN = "<Time>";

	public static final String TIME_END = "</Time>";

	public static final String SUBJECT_BEGIN = "<Subject>";

	public static final String SUBJECT_END = "</Subject>";

	public static final String FILEID_BEGIN = "<Fileid>";

	public static final String FILEID_END = "</Fileid>";

	public static final String CONTENT_BEGIN = "<Content>";

	public static final String CONTENT_END = "</Content>";

	/**
	 * List the navigation bar at the head of the message central page.
	 * 
	 * @param pos
	 *            the position of currently browsed box. 1: inbox; 2: sent box;
	 *            3: write box
	 */
	public static TableElement printMessageBar(HTMLFactory hf,
			BodyElement body, int pos) {
		// Each entry starts as a link, and the one matching pos is replaced below. A pos other
		// than 1, 2 or 3 leaves all three entries as links.
		String inboxLink = "<img src=\"image/inbox.gif\" alt=\"Inbox\"><A href=\"messages\">&nbsp;&nbsp;Inbox</A>";
		String sentLink = "<img src=\"image/sentbox.gif\" alt=\"Sent\"><A href=\"sent\">&nbsp;&nbsp;Sent</A>";
		String writeLink = "<img src=\"image/mail.gif\" alt=\"New message\"><A href=\"write\">&nbsp;&nbsp;Compose</A>";

		// if pos == 1, this is user's inbox box
		if (pos == INBOX_POS)
			inboxLink = "<img src=\"image/inbox.gif\" alt=\"Inbox\">&nbsp;&nbsp;<b>Inbox</b>";
		if (pos == SENT_POS)
			sentLink = "<img src=\"image/sentbox.gif\" alt=\"Sent\">&nbsp;&nbsp;<b>Sent</b>";
		if (pos == WRITE_POS)
			writeLink = "<img src=\"image/mail.gif\" alt=\"New message\">&nbsp;&nbsp;<b>Compose</b>";

		// Draw the outtertable
		TableElement navTable = hf.table();
		navTable.addAttribute("class", "table20");
		Row row = hf.row();

		Cell emptyCell = hf.cell();
		Cell inbox = hf.cell();
		Cell sent = hf.cell();
		Cell write = hf.cell();

		// The leading cell of five non-breaking spaces indents the three entries.
		row.addElement(
				emptyCell
						.addElement(hf
								.label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")))
				.addElement(inbox.addElement(hf.label(inboxLink)))
				.addElement(sent.addElement(hf.label(sentLink)))
				.addElement(write.addElement(hf.label(writeLink)));
		navTable.addElement(row);

		return navTable;
	}

	/**
	 * The message parameter is the radio value from the inbox list, that is, a URL-encoded file
	 * name inside the user's inbox folder.
	 */
	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, CannotAddCredentialException,
			UserNotFoundException, ResourceNotFoundException {
		UserInfo user = getUserInfo();
		File userInbox = user.getInboxFolder();
		String action = request.getParameter("action");
		if (action == null || action.length() == 0) {
			// Default direct to homepage
			response.sendRedirect("home");
			return;
		}

		// Handle view email message
		if (action.equalsIgnoreCase("view")) {
			String message = request.getParameter("message");
			// The still-encoded value is passed on unchanged as the view page's message parameter.
			response.sendRedirect("view?source=inbox&message=" + message);
		} else if (action.equalsIgnoreCase("delete")) {
			String message = request.getParameter("message");
			// Decoding reverses the URL encoding applied to the radio value. For example, "a%2Bb"
			// becomes "a+b", while a bare "+" becomes a space.
			String messageFilename = URLDecoder.decode(message, "UTF-8");
			// keep only the file name so the deletion stays inside the inbox
			File file = new File(userInbox, new File(messageFilename).getName());
			file.delete();
			// The list page is shown again whether or not a file was removed.
			response.sendRedirect("messages");
			return;
		}
	}

	/**
	 * Builds the inbox page: the common bar, the message bar with Inbox selected, then either a
	 * reminder or a form listing the messages. The reminder appears when listFiles returns null,
	 * because the folder is not a readable directory, or when it returns an empty array.
	 */
	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, ResourceNotFoundException, UserNotFoundException {

		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Message Center: Inbox Page");
		h.getHead();
		BodyElement body = h.getBody();
		UserInfo user = getUserInfo();

		TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);
		AuthenticatedServlet.addBarTable(hf, user, outerTable, AuthenticatedServlet.MESSAGE_POS);
		TableElement contentTable = AuthenticatedServlet.addContentTable(hf,
				outerTable);

		// print navigation bar
		Row msgBarRow = hf.row();
		TableElement msgBarTable = printMessageBar(hf, body, MessageServlet.INBOX_POS);
		msgBarRow.addElement(hf.cell().addElement(msgBarTable));
		contentTable.addElement(msgBarRow);

		contentTable.addElement(AuthenticatedServlet.sectionHeader(hf,
		"Received Messages"));

		File inbox = user.getInboxFolder();
		File[] files = inbox.listFiles();

		Row inboxMessageRow = hf.row();
		contentTable.addElement(inboxMessageRow);

		TableElement messagesTable = hf.table("messagesTable");
		if (files == null || files.length == 0) {
			messagesTable.addAttribute("class", "table20");
			messagesTable.addElement(AuthenticatedServlet.getReminderRow(hf,
			"You haven't received any messages."));
			inboxMessageRow.addElement(hf.cell().addElement(messagesTable));
		} else {
			// The list posts back to handlePost. The checkIfRadioSelected script blocks submission
			// until a message is chosen.
			FormElement listMessages = hf.form("messages", "post");
			listMessages.addAttribute("name", "ListMessagesForm");
			listMessages.addAttribute("onSubmit",
					"return checkIfRadioSelected(this.message)");

			listMessages.addElement(messagesTable);
			inboxMessageRow.addElement(hf.cell().addElement(listMessages));

			// List each message in one line
			Row tableHeader = hf.row();
			tableHeader.addAttribute("class", "contentTableHeader");
			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader
					.addElement(hf.cell().addElement(hf.label("From ")));
			tableHeader.addElement(hf.cell()
					.addElement(hf.label("Subject ")));
			tableHeader
					.addElement(hf.cell().addElement(hf.label("Date ")));
			tableHeader.addElement(hf.cell().addElement(
					hf.label("About File ")));
			messagesTable.addElement(tableHeader);

			// The content of each email message will not be shown
			// here. The user can click "View" button to read it.
			// The last column links to the file the message is about.
			for (int i = files.length-1; i >=0; --i) {
				// One item for one email
				// Email items are listed from newest to oldest
				Row row = hf.row();
				messagesTable.addElement(row);

				// The radio for user to choose an email
				String emailFilename = files[i].getName();
				RadioButtonElement radio = hf.radioButton("message");
				// The file name is URL-encoded, so handlePost's URLDecoder.decode recovers it
				// exactly even when it contains spaces or symbols.
				radio.addAttribute("value", URLEncoder.encode(
						emailFilename, "UTF-8"));
				row.addElement(hf.cell().addElement(radio));

				// read the email
				InboxEmailMessage inboxEmail = user
						.getInboxEmail(emailFilename);

				// show necessary information for the email
				String fromUserId = inboxEmail.getFrom();
				// The From field must hold a numeric user id. Otherwise Integer.parseInt throws
				// NumberFormatException and the page fails.
				String fromUserName = UserFactory.getUser(
						Integer.parseInt(fromUserId)).getCommonName();
				String fileid = inboxEmail.getFileid();
				String time = inboxEmail.getTime().toString();
				String subject = inboxEmail.getSubject();

				// Add the email information
				Cell fromCell = hf.cell();
				fromCell.addAttribute("class", "emailFrom");

				Cell subjectCell = hf.cell();
				subjectCell.addAttribute("class", "emailSubject");

				Cell timeCell = hf.cell();
				timeCell.addAttribute("class", "postSig");

				Cell fileLinkCell = hf.cell();

				row.addElement(fromCell.addElement(hf.label(escapeHtml(fromUserName))));
				row
						.addElement(subjectCell
								.addElement(hf.label(escapeHtml(subject))));
				row.addElement(timeCell.addElement(hf.label(time)));

				// Display a link to file
				UFile file = null;
				// The link appears only when the message names a file id and a files row with that
				// id exists. Otherwise the cell stays blank.
				if (fileid != null && validFile(fileid)) {
					file = LockerFactory.getFile(fileid);
					// The link opens the file inside its parent locker, and the file name is
					// escaped before it is placed in the markup.
					String filelink = new StringBuffer()
							.append("<A href=\"files?fileid=").append(
									fileid).append("&lockerid=").append(
									file.getParentId()).append(
									"\"><font color=\"blue\" size=\"+1\">")
							.append(escapeHtml(file.getName())).append("</font></A>")
							.toString();
					row.addElement(fileLinkCell.addElement(hf
							.label(filelink)));
				} else {
					// If the referred file is null or not valid, display empty
					row.addElement(fileLinkCell.addElement(hf
							.label("&nbsp;")));
				}

			}

			Row buttonRow = hf.row();
			// The labels View and Delete correspond to the action values handlePost accepts, which
			// it compares ignoring case.
			AuthenticatedServlet.add2ActionButtonsTableTo(hf, buttonRow, "View",
					"Delete");

			messagesTable.addElement(buttonRow);
		}
		AuthenticatedServlet.addCopyRight(hf, outerTable);
		body.addElement(outerTable);

		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Return true if fileid is a valid fileid
	 */
	protected boolean validFile(String fileid) throws SQLException {
		// Runs a parameterised lookup on the files table and reports whether any row matched. The
		// connection is closed before returning.
		Connection conn = LoadDriver.getConnection();
		PreparedStatement ps = conn
				.prepareStatement("select * from files where fileid=?");
		ps.setString(1, fileid);
		ResultSet psrs = ps.executeQuery();
		boolean found = psrs.next();
		conn.close();

		if (found)
			return true;
		else
			return false;
	}

	/**
	 * Applies the same five-character entity replacement as the copy in LockerServlet, and passes
	 * null through unchanged. It is package-visible, unlike that private copy.
	 */
	static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
