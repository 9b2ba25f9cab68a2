/*
 * Serves a user's sent-messages box: GET lists each file in the user's sent folder as a row inside
 * a form, and POST acts on the row the user picked. Each row's radio button carries the
 * URL-encoded file name as the "message" parameter. handlePost decodes that name to delete the
 * file, or passes it on to the view page. Both methods take the folder from
 * getUserInfo().getSentFolder(), so listing and deleting work on the same directory. A delete
 * redirects to "sent", which runs handleGet again and rebuilds the list from what is left in the
 * folder.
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
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SentServlet extends MessageServlet {

	/**
	 * Dispatches on the "action" parameter, compared case-insensitively, so "View" and "Delete",
	 * the labels of the buttons handleGet adds under the list, both match.
	 */
	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			CannotAddCredentialException {

		UserInfo user = this.getUserInfo();

		File userSentbox = user.getSentFolder();

		String action = request.getParameter("action");

		// if no action param, go home
		if (action == null || action.length() == 0) {
			response.sendRedirect("home");
			return;
		}

		// if action is view handle it here. redirect to the view page.
		else if (action.equalsIgnoreCase("view")) {
			String message = request.getParameter("message");

			response.sendRedirect("view?source=sent&message=" + message);

		}
		// if action is delete, handle it here.
		else if (action.equalsIgnoreCase("delete")) {

			String message = request.getParameter("message");

			// back to unicode
			message = URLDecoder.decode(message, "UTF-8");

			// only the plain file name, so nothing outside the sent box is touched
			File file = new File(userSentbox, "/" + new File(message).getName());
			// Whatever delete returns, the user is sent back to the sent list, which then shows
			// only the files still in the folder.
			file.delete();
			response.sendRedirect("sent");
			return;
		}

		else {
			// neither view nor delete: nothing to do
			return;
		}

	}

	/**
	 * Builds the page in the shared layout: bar table on the left, and on the right a content
	 * table holding the message-center bar, a section header and then either a reminder or the
	 * message form.
	 */
	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, ResourceNotFoundException, UserNotFoundException {

		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Message Center: Sent Messages Box Page");
		h.getHead();
		BodyElement body = h.getBody();

		UserInfo user = this.getUserInfo();

		// get user identity
		user.getUid();

		// html: the main table is created here. and the right side table is set
		// up here
		TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);
		AuthenticatedServlet.addBarTable(hf, user, outerTable, AuthenticatedServlet.MESSAGE_POS);
		TableElement contentTable = AuthenticatedServlet.addContentTable(hf,
				outerTable);
		// html: main table finished

		// display my message center option bar
		Row msgBarRow = hf.row();
		TableElement msgBarTable = MessageServlet.printMessageBar(hf, body, MessageServlet.SENT_POS);
		msgBarRow.addElement(hf.cell().addElement(msgBarTable));
		contentTable.addElement(msgBarRow);

		contentTable.addElement(AuthenticatedServlet.sectionHeader(hf,
				"Sent Messages"));

		File sentbox = user.getSentFolder();
		File[] files = sentbox.listFiles();

		Row sentboxMessageRow = hf.row();
		contentTable.addElement(sentboxMessageRow);

		TableElement messagesTable = hf.table("sentMessagesTable");

		// listFiles returns null when the folder is missing or unreadable, so that case gets the
		// same "No sent messages." reminder as an empty folder.
		if (files == null || files.length == 0) {
			messagesTable.addAttribute("class", "table20");
			messagesTable.addElement(AuthenticatedServlet.getReminderRow(hf,
					"No sent messages."));
			sentboxMessageRow.addElement(hf.cell().addElement(messagesTable));
		}
		// there are files in sent box. Display them...
		else {
			// put messagesTable inside a form
			FormElement listMessages = hf.form("sent", "post");
			listMessages.addAttribute("name", "ListMessagesForm");
			listMessages.addAttribute("onSubmit",
					"return checkIfRadioSelected(this.message)");
			listMessages.addElement(messagesTable);

			sentboxMessageRow.addElement(hf.cell().addElement(listMessages));

			// first add title row to messagesTable
			// message title "VIEW", "TO", "SUBJECT", "DATE", "ABOUT FILE"
			Row tableHeader = hf.row();
			tableHeader.addAttribute("class", "contentTableHeader");

			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader.addElement(hf.cell().addElement(hf.label("To: ")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Subject ")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Date ")));
			tableHeader
					.addElement(hf.cell().addElement(hf.label("About File ")));
			messagesTable.addElement(tableHeader);

			LoadDriver.getConnection().close();

			// message list

			// NOTE: order is reversed here...
			for (int i = files.length - 1; i >= 0; i--) {
				Row row = hf.row();
				messagesTable.addElement(row);

				String sentEmailFilename = files[i].getName();
				SentEmailMessage sentEmail = user
						.getSentEmail(sentEmailFilename);

				// create a radio button
				RadioButtonElement radio = hf
						.radioButton("message");
				// Encoded so any file name survives as a form value; handlePost decodes it before
				// building the path.
				radio.addAttribute("value", URLEncoder.encode(
						sentEmailFilename, "UTF-8"));

				row.addElement(hf.cell().addElement(radio));

				ArrayList toUserIds = sentEmail.getTo();

				StringBuffer toUserNames = new StringBuffer();

				// put user names in TO cell, separate each with ", "
				for (int j = 0; j < toUserIds.size(); j++) {

					String toUserId = (String) toUserIds.get(j);
					String name = UserFactory.getUser(Integer
							.parseInt(toUserId)).getCommonName();
					toUserNames.append(escapeHtml(name));
					if (j != toUserIds.size() - 1) {
						toUserNames.append(", ");
					}
				}

				String subject = sentEmail.getSubject();

				String time = sentEmail.getTime().toString();

				String fileid = sentEmail.getFileid();

				Cell toCell = hf.cell();
				toCell.addAttribute("class", "emailTo");
				Cell subjectCell = hf.cell();
				subjectCell.addAttribute("class", "emailSubject");

				Cell timeCell = hf.cell();
				timeCell.addAttribute("class", "postSig");
				Cell fileLinkCell = hf.cell();

				row.addElement(toCell.addElement(hf
						.label(toUserNames.toString())));

				row.addElement(subjectCell.addElement(hf.label(escapeHtml(subject))));

				row.addElement(timeCell.addElement(hf.label(time)));

				UFile file = null;
				// A file link appears only when the message names a file id and validFile accepts
				// it; otherwise a non-breaking space fills the cell, so every row keeps five cells
				// to match the header.
				if (fileid == null || !validFile(fileid)) {
					row.addElement(fileLinkCell.addElement(hf.label("&nbsp;")));
				} else {
					file = LockerFactory.getFile(fileid);

					// The link goes to the files page with the file id and the file's parent
					// locker id; the label takes this string as HTML, and the file name is escaped
					// before it goes in.
					String filelink = "<A href=\"files?fileid=" + fileid
							+ "&lockerid="
							+ file.getParentId()
							+ "\"><font color=\"blue\" size=\"+1\">"
							+ escapeHtml(file.getName()) + "</font></A>";
					row.addElement(fileLinkCell.addElement(hf.label(filelink)));
				}

			}

			// bottom row for action buttons...
			Row buttonRow = hf.row();
			// The button row goes inside the form's table, labelled View and Delete, the two
			// action values handlePost recognises.
			AuthenticatedServlet.add2ActionButtonsTableTo(hf, buttonRow, "View",
					"Delete");

			messagesTable.addElement(buttonRow);

		}

		AuthenticatedServlet.addCopyRight(hf, outerTable);

		body.addElement(outerTable);

		// output
		response.setContentType("text/html");
		h.output(response.getWriter());

	}

}
