/*
 * Serves an administrator page that lists users and quota rules, and applies the actions submitted
 * from that page's forms. A GET builds the page through HTMLFactory with three parts: a user table
 * with Block/Recover buttons, a rule table with Edit/Delete buttons and a quota box, and a form
 * for adding a rule. Every form posts back to "admin". A POST reads the "action" parameter, calls
 * UserFactory or RuleFactory with the request parameters, and redirects to "admin" so the browser
 * reloads the listing. Both handlers run checkForAdmin before reading or changing any user or rule
 * data.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.RadioButtonElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends AuthenticatedServlet {

	/**
	 * The admin check runs first, so a non-admin gets an AccessException before any factory call.
	 * Parameters go to the factories as received, and an action that matches no branch changes
	 * nothing but still redirects.
	 */
	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException {
		UserInfo user = getUserInfo();
		String uid = user.getUid();
		String certEmail = user.getCertEmail();
		checkForAdmin(uid, certEmail);
		String action = request.getParameter("action");
		// A missing or empty action redirects at once; the return stops the method from reaching
		// the final sendRedirect, because a second redirect on an already committed response would
		// fail.
		if (action == null || action.length() == 0) {
			response.sendRedirect("admin");
			return;
		} else if (action.equalsIgnoreCase("Block")) {
			// "userid" is the value of the radio button chosen in the user table, which handleGet
			// fills from the uid column.
			String userid = request.getParameter("userid");
			UserFactory.blockUser(userid);
		} else if (action.equalsIgnoreCase("Recover")) {
			String userid = request.getParameter("userid");
			UserFactory.recoverUser(userid);
		} else if (action.equalsIgnoreCase("Add")) {
			// Add comes from the separate add-rule form, whose text fields are named "domain" and
			// "quota".
			String domain = request.getParameter("domain");
			String quota = request.getParameter("quota");
			RuleFactory.addRule(domain, quota);
		} else if (action.equalsIgnoreCase("Edit")) {
			String domain = request.getParameter("domain");
			String quota = request.getParameter("quota");
			// When the edit-row quota box is null or empty, "-1" is passed to updateRule;
			// RuleFactory decides what that value means.
			if (quota == null || quota.equals(""))
				quota = "-1";
			RuleFactory.updateRule(domain, quota);
		} else if (action.equalsIgnoreCase("Delete")) {
			String domain = request.getParameter("domain");
			RuleFactory.deleteRule(domain);
		}

		// Redirecting after the change means a browser reload repeats the GET of the listing, not
		// the action.
		response.sendRedirect("admin");
	}

	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException {
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Admin page");
		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();
		String uid = user.getUid();
		String certEmail = user.getCertEmail();
		// make sure that the user is a uStrit administrator
		checkForAdmin(uid, certEmail);

		// add the page header
		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, OTHER);

		// Table for content
		TableElement contentTable = addContentTable(hf, outerTable);

		// list of users
		contentTable.addElement(sectionHeader(hf, "Existing Users"));
		Row usersRow = hf.row();
		contentTable.addElement(usersRow);
		TableElement userTable = hf.table("listUserTable");
		ResultSet allusers = UserFactory.getAllUsers();
		// next() is called once to test for an empty result; the do-while below reads that first
		// row before advancing again, so no row is skipped.
		if (!allusers.next()) // no existing users
		{
			// With no users, no form is built, so no radio buttons and no Block/Recover buttons
			// appear.
			userTable.addAttribute("class", "table20");
			userTable.addElement(getReminderRow(hf, "No users have signed on."));
			usersRow.addElement(hf.cell().addElement(userTable));
		} else {
			FormElement deleteUserForm = hf.form("admin", "post");
			// Returning the script's result from onSubmit lets the browser cancel the submit when
			// the function returns false.
			deleteUserForm.addAttribute("onSubmit",
					"return checkIfRadioSelected(this.userid)");
			deleteUserForm.addElement(userTable);
			usersRow.addElement(hf.cell().addElement(deleteUserForm));
			Row headerRow = hf.row();
			headerRow.addAttribute("class", "contentTableHeader");
			// Six header cells, the first blank above the radio column; each user row in the loop
			// adds six cells in the same order.
			headerRow.addElement(hf.cell().addElement(hf.label("&nbsp;")))
					.addElement(hf.cell().addElement(hf.label("User id")))
					.addElement(hf.cell().addElement(hf.label("User name")))
					.addElement(hf.cell().addElement(hf.label("Home Locker Id")))
					.addElement(
							hf.cell().addElement(hf.label("Home Locker Quota")))
					.addElement(hf.cell().addElement(hf.label("User type")));
			userTable.addElement(headerRow);

			String userid = "", uname = "", org = "", city = "", state = "";
			String homelockerid = "", homelockerquota = "";
			String usertype = "";
			do {
				userid = allusers.getString("uid");
				uname = allusers.getString("uname");
				org = allusers.getString("organization");
				city = allusers.getString("city");
				state = allusers.getString("state");
				homelockerid = allusers.getString("homeLockerID");
				homelockerquota = allusers.getString("homeLockerQuota");
				usertype = allusers.getString("usertype");
				// Every radio shares the name "userid", so at most one is selected, and its value,
				// the uid, is what handlePost reads.
				RadioButtonElement userSelect = hf.radioButton("userid");
				userSelect.addAttribute("value", userid);
				Row userRow = hf.row();
				userRow.addElement(hf.cell().addElement(userSelect))
						.addElement(hf.cell().addElement(hf.label(userid)))
						.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(uname))))
						.addElement(hf.cell().addElement(hf.label(homelockerid)))
						.addElement(
								hf.cell().addElement(hf.label(homelockerquota)))
						.addElement(hf.cell().addElement(hf.label(usertype)));
				userTable.addElement(userRow);
			} while (allusers.next());
			Row buttonRow = hf.row();
			// The labels "Block" and "Recover" are the strings handlePost compares the action
			// against.
			add2ActionButtonsTableTo(hf, buttonRow, "Block", "Recover");
			userTable.addElement(buttonRow);
		}
		// The result set's statement leads back to its connection, which is closed here once all
		// rows have been read.
		allusers.getStatement().getConnection().close();

		// list of rules
		contentTable.addElement(sectionHeader(hf, "Existing Rules"));
		ResultSet rules = RuleFactory.getAllRules();
		Row rulesRow = hf.row();
		TableElement ruleTable = hf.table("ruleTable");
		contentTable.addElement(rulesRow);
		// Same empty test and do-while pattern as the user list above.
		if (!rules.next()) // no rules available
		{
			ruleTable.addAttribute("class", "table20");
			ruleTable.addElement(getReminderRow(hf, "No rules have been added."));
			rulesRow.addElement(hf.cell().addElement(ruleTable));
		} else {
			FormElement ruleForm = hf.form("admin", "post");
			ruleForm.addAttribute("onSubmit",
					"return checkIfRadioSelected(this.domain)");
			ruleForm.addElement(ruleTable);
			rulesRow.addElement(hf.cell().addElement(ruleForm));
			Row headerRow = hf.row();
			headerRow.addAttribute("class", "contentTableHeader");
			headerRow.addElement(hf.cell().addElement(hf.label("&nbsp;")))
					.addElement(
							hf.cell().addElement(
									hf.label("Email or Email Domain")))
					.addElement(
							hf.cell().addElement(hf.label("Home Locker Quota")));
			ruleTable.addElement(headerRow);
			String domain = "", quota = "";
			do {
				domain = rules.getString("email_domain");
				quota = rules.getString("homelocker_quota");
				// Radios named "domain" carry the email_domain value that Edit and Delete post.
				RadioButtonElement ruleSelect = hf.radioButton("domain");
				ruleSelect.addAttribute("value", domain);
				Row ruleRow = hf.row();
				ruleRow.addElement(hf.cell().addElement(ruleSelect))
						.addElement(hf.cell().addElement(hf.label(domain)))
						.addElement(hf.cell().addElement(hf.label(quota)));
				ruleTable.addElement(ruleRow);
			} while (rules.next());
			// The "quota" text field sits inside the same rule form, so Edit posts the selected
			// domain together with the new quota; Delete posts it too, but handlePost reads only
			// the domain for Delete.
			Row newQuotaRow = hf.row();
			Cell label = hf.cell();
			label.addAttribute("colspan", "2");
			label.addElement(hf
					.label("If you want to edit a selected rule, <br>"
							+ "then change quota to "));
			newQuotaRow.addElement(label).addElement(
					hf.cell().addElement(hf.text("quota", 10)));
			ruleTable.addElement(newQuotaRow);

			Row buttonRow = hf.row();
			add2ActionButtonsTableTo(hf, buttonRow, "Edit", "Delete");
			ruleTable.addElement(buttonRow);
		}
		// Closes the rule query's connection in the same way as the user query's.
		rules.getStatement().getConnection().close();

		// add new rules
		contentTable.addElement(sectionHeader(hf, "Add a New Rule"));
		// A separate form keeps its own "domain" and "quota" fields apart from the rule form's
		// fields of the same names.
		FormElement addForm = hf.form("admin", "post");
		addForm.addAttribute("onSubmit", "return validateAddRuleForm(this)");
		TableElement addTable = hf.table("addRuleTable");
		addTable.addAttribute("class", "table50");
		addForm.addElement(addTable);
		Row addRuleRow = hf.row();
		addRuleRow.addElement(hf.cell().addElement(addForm));
		contentTable.addElement(addRuleRow);
		Row domainRow = hf.row();
		domainRow
				.addElement(hf.cell().addElement(hf.label("Email or Email Domain")))
				.addElement(hf.cell().addElement(hf.text("domain")));
		Row quotaRow = hf.row();
		quotaRow.addElement(hf.cell().addElement(hf.label("Home Locker Quota")))
				.addElement(hf.cell().addElement(hf.text("quota")));
		addTable.addElement(domainRow);
		addTable.addElement(quotaRow);
		// The submit button is named "action" with value "Add", which selects the Add branch of
		// handlePost.
		addTable.addElement(hf.row().addElement(
				hf.cell().addElement(hf.submit("action", "Add"))));

		// Page footer
		addCopyRight(hf, outerTable);

		body.addElement(outerTable);

		// The content type is set before the page is written to the response writer.
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	// ensure the current user is an administrator
	private void checkForAdmin(String uid, String email) throws AccessException {
		// Either condition grants access: uid "1" with any email passes, and so does uid "7" whose
		// certificate email equals UST_ADMIN_EMAIL.
		if (!uid.equals("1") && !email.equals(UStoritCFG.UST_ADMIN_EMAIL)) {
			throw new AccessException(AccessType.READ,
					"You are not the admin.");
		}
	}
}
