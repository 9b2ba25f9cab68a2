/*
 * Builds and handles the page where the signed-in user, obtained from getUserInfo, manages e-mail
 * addresses. handlePost reads the action and email parameters, calls UserFactory to insert or
 * delete that address under the user's uid, and then redirects. handleGet assembles the page
 * through HTMLFactory: the shared frame, a radio list of current addresses inside a delete form,
 * an add form, and the footer. It writes the html only after the whole tree is built. Both forms
 * post back to this servlet under the name emails, with the parameter names handlePost expects.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.RadioButtonElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Email Manager page. GET lists the user's e-mail addresses and offers a form to add one; any of
 * them signs the user in. POST adds or deletes one and redirects back to the page.
 */
public class EmailServlet extends AuthenticatedServlet {

	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException {
		UserInfo user = getUserInfo();
		String action = request.getParameter("action");
		String email = request.getParameter("email");
		// The action is matched ignoring case, so "add" and "ADD" both insert. A missing or
		// unknown action skips both branches and only redirects.
		if (action != null && action.equalsIgnoreCase("Add")) {
			UserFactory.insertEmail(user.getUid(), email);
		} else if (action != null && action.equalsIgnoreCase("Delete")) {
			UserFactory.deleteEmail(user.getUid(), email);
		}
		// The redirect is reached after either branch or neither, but not if UserFactory throws.
		response.sendRedirect("emails");
	}

	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException {
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Email Manager");
		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();

		// The frame is built in order: outer table, bar table with EMAIL_POS, then the content
		// table that every section below is added to.
		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, EMAIL_POS);
		TableElement contentTable = addContentTable(hf, outerTable);

		// list of addresses
		contentTable.addElement(sectionHeader(hf, "My Email Addresses"));
		Row emailsRow = hf.row();
		contentTable.addElement(emailsRow);
		TableElement emailTable = hf.table("listEmailTable");
		FormElement deleteForm = hf.form("emails", "post");
		// The browser runs checkIfRadioSelected on the email radio group and posts the delete form
		// only when it returns true.
		deleteForm.addAttribute("onSubmit",
				"return checkIfRadioSelected(this.email)");
		deleteForm.addElement(emailTable);
		emailsRow.addElement(hf.cell().addElement(deleteForm));
		// The list is a raw ArrayList, so each element is cast to String in the loop.
		ArrayList emails = UserFactory.getEmailsSetUpByUser(user.getUid());
		for (int i = 0; i < emails.size(); i++) {
			String email = (String) emails.get(i);
			// All radios share the name email, so one chosen address is posted as the email
			// parameter, next to action=Delete.
			RadioButtonElement emailSelect = hf.radioButton("email");
			emailSelect.addAttribute("value", email);
			Row emailRow = hf.row();
			emailRow.addElement(hf.cell().addElement(emailSelect))
					.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(email))));
			emailTable.addElement(emailRow);
		}
		// The single Delete button sits after the loop, so it is present even when the user has no
		// addresses.
		emailTable.addElement(hf.row().addElement(
				hf.cell().addElement(hf.submit("action", "Delete"))));

		// add an address
		contentTable.addElement(sectionHeader(hf, "Add an Email Address"));
		FormElement addForm = hf.form("emails", "post");
		// validateAddEmailForm must return true in the browser before the add form is posted.
		addForm.addAttribute("onSubmit", "return validateAddEmailForm(this)");
		TableElement addTable = hf.table("addEmailTable");
		addTable.addAttribute("class", "table50");
		addForm.addElement(addTable);
		Row addRow = hf.row();
		addRow.addElement(hf.cell().addElement(addForm));
		contentTable.addElement(addRow);
		// The text field is named email and the submit sends action=Add, the two parameters
		// handlePost reads.
		addTable.addElement(hf.row()
				.addElement(hf.cell().addElement(hf.label("Email")))
				.addElement(hf.cell().addElement(hf.text("email"))));
		addTable.addElement(hf.row().addElement(
				hf.cell().addElement(hf.submit("action", "Add"))));

		// Page footer
		addCopyRight(hf, outerTable);

		body.addElement(outerTable);

		// The content type is set before getWriter is called, as the servlet API requires for it
		// to take effect on the writer.
		response.setContentType("text/html");
		h.output(response.getWriter());
	}
}
