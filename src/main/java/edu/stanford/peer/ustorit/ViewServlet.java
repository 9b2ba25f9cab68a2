/*
 * Shows one stored message as an HTML page and deletes it on request. handleGet takes the source
 * and message parameters and picks the message from the current user's sent or inbox store. It
 * looks up the sender and recipient names and addresses, then lays out a read-only table inside a
 * form whose hidden fields repeat message (URL-encoded) and source. handlePost reads those fields
 * back and decodes the name. It deletes the matching file only when its canonical path lies inside
 * the chosen folder, then redirects to the sent or messages list.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.ParagraphElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewServlet extends MessageServlet {

	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			CannotAddCredentialException {

		UserInfo user = getUserInfo();
		File userInbox = user.getInboxFolder();
		File userSentbox = user.getSentFolder();

		String action = request.getParameter("action");
		String source = request.getParameter("source");

		// A request without an action goes to the sent list, whatever the source.
		if (action == null || action.length() == 0) {
			response.sendRedirect("sent");
			return;
		}

		// The action is compared case-insensitively, so the button value "Delete Message" from
		// handleGet matches. The source chooses both the folder and the redirect target. Any other
		// action or source combination leaves the method without deleting anything.
		if (action.equalsIgnoreCase("delete message")
				&& source.equalsIgnoreCase("sent")) {
			String message = request.getParameter("message");
			// This undoes the URLEncoder.encode applied to the hidden field in handleGet. For
			// example, a stored name "12%34%nofileid%x" is posted as "12%2534%2525nofileid%2525x",
			// reaches this line as "12%2534%25nofileid%25x", and decodes back to the original.
			message = URLDecoder.decode(message, "UTF-8");

			// File(parent, child) resolves the name under the folder, but a name such as
			// "../other/x" can still point outside it, which is what isInFolder checks.
			File file = new File(userSentbox, "/" + message);
			// The redirect below runs whether or not the file existed, and the result of delete is
			// ignored.
			if (isInFolder(userSentbox, file)) {
				file.delete();
			}
			response.sendRedirect("sent");
			return;

		} else if (action.equalsIgnoreCase("delete message")
				&& source.equalsIgnoreCase("inbox")) {

			String message = request.getParameter("message");
			message = URLDecoder.decode(message, "UTF-8");
			File file = new File(userInbox, "/" + message);
			if (isInFolder(userInbox, file)) {
				file.delete();
			}
			response.sendRedirect("messages");
			return;

		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator is appended so that a sibling folder sharing a prefix does not count. With folder
	 * /d/inbox, /d/inbox/a passes, /d/inbox2/a fails because "/d/inbox/" is not its prefix, and
	 * /d/inbox/../sent/a becomes /d/sent/a and fails.
	 */
	private static boolean isInFolder(File folder, File file)
			throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return filePath.startsWith(folderPath);
	}

	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, FileNotFoundException, UserNotFoundException {
		// Setup HTML
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Message Center Page");
		h.getHead();
		BodyElement body = h.getBody();

		// Get user info
		UserInfo user = getUserInfo();
		user.getUid();
		user.getInboxFolder();
		user.getSentFolder();

		// Setup basic tables
		TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);
		AuthenticatedServlet.addBarTable(hf, user, outerTable, AuthenticatedServlet.MESSAGE_POS);
		TableElement contentTable = AuthenticatedServlet.addContentTable(hf,
				outerTable);

		// Message bar
		Row msgBarRow = hf.row();
		TableElement msgBarTable = MessageServlet.printMessageBar(hf, body, 0);
		msgBarRow.addElement(hf.cell().addElement(msgBarTable));
		contentTable.addElement(msgBarRow);

		String source = request.getParameter("source");
		String message = request.getParameter("message");
		UstUtil.debugInfo("ViewServlet.handleGet().message = " + message);

		EmailMessage email = null;

		// Any source other than "sent" reads from the inbox, and the source parameter must be
		// present for equals to be called.
		if (source.equals("sent")) {

			email = user.getSentEmail(message);

		} else {

			email = user.getInboxEmail(message);
		}

		String fromUserid = email.getFrom();
		email.getFileid();
		String subject = email.getSubject();
		String content = email.getContent();
		String time = email.getTime();
		ArrayList toUserids = null;

		// A sent message keeps a list of recipient ids, while an inbox message holds a single one.
		// The single id is wrapped in a list so that the To loop below handles both kinds.
		if (email instanceof SentEmailMessage) {
			toUserids = ((SentEmailMessage) email).getTo();
		} else {
			toUserids = new ArrayList();
			toUserids.add(((InboxEmailMessage) email).getTo());
		}

		FormElement viewMessages = hf.form("view", "post");
		viewMessages.addAttribute("name", "ViewMessageForm");
		viewMessages
				.addElement(hf.hidden("message", URLEncoder.encode(message, "UTF-8")));
		viewMessages.addElement(hf.hidden("source", source));

		TableElement messageTable = hf.table("viewMessageTable");
		messageTable.addAttribute("class", "table50");
		viewMessages.addElement(messageTable);
		Row messageRow = hf.row();
		messageRow.addElement(hf.cell().addElement(viewMessages));
		contentTable.addElement(messageRow);

		// From
		String labelCell = "v_label";
		Row fromRow = hf.row();
		Cell fromLabel = hf.cell(labelCell);
		fromRow.addElement(fromLabel.addElement(hf.label("From:")));

		// The stored sender is a numeric user id. A non-numeric value makes parseInt throw before
		// any output is written.
		String fromUserName = UserFactory.getUser(Integer.parseInt(fromUserid))
				.getCommonName();
		String fromUserActiveEmail = UserFactory
				.getUser(Integer.parseInt(fromUserid)).getCurrentEmail();
		// Name and address are escaped before being joined with the literal "&lt;" and "&gt;"
		// entities, because label text is emitted as markup.
		fromRow.addElement(hf.cell().addElement(
				hf.label(escapeHtml(fromUserName) + " &lt;" + escapeHtml(fromUserActiveEmail) + "&gt;")));
		messageTable.addElement(fromRow);

		// To
		Row toRow = hf.row();
		
		StringBuffer toUsers = new StringBuffer();
		// Entries are joined with ",<br>" between them and none after the last. Two recipients
		// give "A &lt;a&gt;,<br>B &lt;b&gt;", and an empty list leaves the cell blank.
		for (int i = 0; i < toUserids.size(); i++) {
			UserInfo toUI = UserFactory.getUser(Integer.parseInt((String) toUserids.get(i)));
			String toUserName = toUI.getCommonName();
			String toUserActiveEmail = toUI.getCurrentEmail();
			toUsers.append(escapeHtml(toUserName)).append(" &lt;").append(escapeHtml(toUserActiveEmail)).append("&gt;");
			if (i != toUserids.size() - 1)
				toUsers.append(",<br>");
		}

		Cell toLabel = hf.cell(labelCell);
		toRow.addElement(toLabel.addElement(hf.label("To: ")));
		toRow.addElement(hf.cell().addElement(hf.label(toUsers.toString())));

		messageTable.addElement(toRow);

		// Time
		Row timeRow = hf.row();
		Cell timeLabel = hf.cell(labelCell);
		timeRow.addElement(timeLabel.addElement(hf.label("Date: ")));
		timeRow.addElement(hf.cell().addElement(hf.label(time)));
		messageTable.addElement(timeRow);

		// Subject
		Row subjectRow = hf.row();
		Cell subjectLabel = hf.cell(labelCell);
		subjectRow.addElement(subjectLabel.addElement(hf.label("Subject: ")));
		subjectRow.addElement(hf.cell().addElement(hf.label(escapeHtml(subject))));
		messageTable.addElement(subjectRow);

		// Message
		Row contentLabelRow = hf.row();
		Cell messageLabel = hf.cell(labelCell);
		contentLabelRow.addElement(messageLabel.addElement(hf.label("Message:")));
		contentLabelRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		messageTable.addElement(contentLabelRow);

		Row contentRow = hf.row();
		ParagraphElement pg = hf.paragraph();
		pg.insertText(content);
		contentRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		contentRow.addElement(hf.cell().addElement(pg));
		messageTable.addElement(contentRow);

		// Submit button
		Row r4 = hf.row();
		r4.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		// The button posts action="Delete Message" together with the hidden message and source
		// fields that handlePost reads.
		r4.addElement(hf.cell().addElement(hf.submit("action", "Delete Message")));
		messageTable.addElement(r4);

		// Copyright footer
		AuthenticatedServlet.addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

}
