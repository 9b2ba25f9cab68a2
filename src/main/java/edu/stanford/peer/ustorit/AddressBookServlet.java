package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.ImageElement;
import edu.stanford.peer.ustorit.html.RadioButtonElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.SelectElement;
import edu.stanford.peer.ustorit.html.TableElement;
import edu.stanford.peer.ustorit.html.TextElement;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("unchecked")
public class AddressBookServlet extends AuthenticatedServlet {

	/**
	 * Checks to make sure there is a command, and acts accordingly. If there is
	 * no command, goes to the Address Book page.
	 */
	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws java.sql.SQLException,
			IOException, CannotAddCredentialException, UserNotFoundException,
			AccessException, ResourceNotFoundException {

		// Get the user info so the list of defined roles can be refreshed
		// after any edits
		UserInfo user = getUserInfo();

		String action = request.getParameter("action");
		if (action == null || action.length() == 0) {
			// there should always be some command from the address book page,
			// but if not, just punt back control to the address book page.
			response.sendRedirect("addresses");
			return;
		}

		if (action.equalsIgnoreCase("Continue")) {
			// User has just typed a quickname and will now search for a user
			String type = request.getParameter("Type");
			handleSearch(request, response, type);
		} else if (action.equalsIgnoreCase("Search")) {
			String crit = request.getParameter("Criteria");
			if (crit.equalsIgnoreCase("Name")) {
				String fname = request.getParameter("FirstName");
				String lname = request.getParameter("LastName");
				String name = fname + " " + lname;
				displaySearchResults(request, response, name, null, "name");
			} else if (crit.equalsIgnoreCase("Domain")) {
				String domain = request.getParameter("Domain");
				displaySearchResults(request, response, domain, null, "domain");
			} else if (crit.equalsIgnoreCase("Organization")) {
				String org = request.getParameter("Organization");
				displaySearchResults(request, response, org, null, "org");
			} else if (crit.equalsIgnoreCase("Location")) {
				String city = request.getParameter("City");
				String state = request.getParameter("State");
				displaySearchResults(request, response, city, state, "location");
			}
		} else if (action.equalsIgnoreCase("Add Member")) {
			// The user has selected to add a User.
			String credType = request.getParameter("CredType");
			if (!credType.equalsIgnoreCase("User")) {
				throw new CannotAddCredentialException(
						"Cannot add groups to address book.");
			}

			String uid = user.getUid();
			String credName = request.getParameter("CredName");
			String right_entityid = request.getParameter("memberID");
			String definedRole1 = CredUtils.SELF;
			String definedRole2 = CredUtils.SELF;

			// Add this info to the credential database and go back to the
			// address book.
			CredUtils.addACredential(uid, credName, right_entityid, definedRole1,
					definedRole2);
			// Finally, update the user's list of credentials before returning
			// to the address book         
            user.updateDefinedRoles();
                        
			response.sendRedirect("addresses");
			return;
		} else if (action.equalsIgnoreCase("Edit")) {
			// The user has selected to edit the name of a credential.
			String credid = request.getParameter("credid");
			handleEdit(request, response, credid);
		} else if (action.equalsIgnoreCase("Save")) {
			// The user has selected to change the name of a credential.
			String credid = request.getParameter("id");
			String name = request.getParameter("CredName");
			if (!user.getUid().equals(GroupFactory.getGroup(credid).getIssuerId()))
				throw new AccessException(AccessType.WRITE, "Permission denied.");
			CredUtils.changeCredentialName(credid, name);
			GroupFactory.resetGroup(credid);
			// Update list of defined roles
            user.updateDefinedRoles();
						
			response.sendRedirect("addresses");
			return;
		} else if (action.equalsIgnoreCase("Delete")) {
			String credid = request.getParameter("credid");
			if (!user.getUid().equals(GroupFactory.getGroup(credid).getIssuerId()))
				throw new AccessException(AccessType.WRITE, "Permission denied.");
			CredUtils.deleteACredential(credid, true);
			// Update list of defined roles
            user.updateDefinedRoles();
						
			response.sendRedirect("addresses");
			return;
		} else if (action.equalsIgnoreCase("Cancel")) {
			response.sendRedirect("addresses");
			return;
		}
	}

	/**
	 * Display the address book. Show the addresses that this user has gathered
	 * and let the user add somebody new. You can see two main sections
	 * (a table in each):<br>
	 * <ul>
	 * <li>Existing Addresses</li>
	 * <li>Add a New Contact</li>
	 * </ul>
	 */
	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws java.sql.SQLException, AccessException,
			IOException {

		// Start by getting an instance of the HTMLFactory. Also create the head
		// and body of the HTML page. We will only be affecting the body.
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Address Book Page");
		h.getHead();
		BodyElement body = h.getBody();
        // Create symbols for easy access
		UserInfo user = getUserInfo();
        String uid = user.getUid();
        user.getCommonName();

        // Define the arrow used throughout the page.
        ImageElement leftArrow = hf.image("image/left_arrow.gif");

		// Set up the page. Nested into the "page" object are subtables that can
		// be accessed for adding things.
		TableElement outerTable = getOuterTable(hf);
		// 8 is the "current page."
		addBarTable(hf, user, outerTable, ADDRESS_POS);
		TableElement contentTable = addContentTable(hf, outerTable);

		// Display the list of addresses that the user has already defined.
		contentTable.addElement(sectionHeader(hf, "Existing Addresses"));
		Row addressBookRow = hf.row();
		contentTable.addElement(addressBookRow);

		// All addresses that this user has defined, in no particular order.
		TableElement credsTable = hf.table("quickNameTable");
		// Retrieve Quickname information
		ResultSet creds = CredUtils.getLocalNames(uid);
		if (!creds.next()) {
			credsTable.addAttribute("class", "table20");
			credsTable.addElement(getReminderRow(hf,
					"No addresses have been added."));
			addressBookRow.addElement(hf.cell().addElement(credsTable));
		} else {
			// We use a FormElement here because we will be using radio buttons
			// and a submit button.
			FormElement listCreds = hf.form("addresses", "post");
			listCreds.addAttribute("name", "ListQuickNameForm");
			listCreds.addElement(credsTable);
			addressBookRow.addElement(hf.cell().addElement(listCreds));
			Row tableHeader = hf.row();
			tableHeader.addAttribute("class", "contentTableHeader");
			credsTable.addElement(tableHeader);
			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Quickname")));
			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Name")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Email")));			
			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			

			// data of the current row
			String quickname = ""; // quickname
			String rightUserName = ""; // username (name) of member
			String email = ""; //email of member
			String org = ""; //organization of member
			UserInfo rightUI = null;
			
			int count = 0;
			do {
				Row r = hf.row();
				credsTable.addElement(r);
				String credid = creds.getString("credid");
				quickname = creds.getString("left_rolename");
				String right_entityid = creds.getString("right_entityid");
				int rightUid = Integer.parseInt(right_entityid);
				// Look up the user this credential points to
				try{
					rightUI = UserFactory.getUser(rightUid);
				} catch (UserNotFoundException e){
					continue;
				}
				email = rightUI.getCurrentEmail();
				
				// column 1: a radio button, pre-checked on the first row displayed
				RadioButtonElement radio = hf.radioButton("credid");
				radio.addAttribute("value", credid);
				if (count == 0) {
					radio.addAttribute("checked", "on");
					count++;
				}
				r.addElement(hf.cell().addElement(radio));
				
				// column 2: the quickname for this credential
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(quickname)))); 
				
				// column 3: left arrow icon
				r.addElement(hf.cell().addElement(leftArrow));
				
				// column 4: the name of the user associated with this credential
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(rightUI.getCommonName()))));				
			
				// column 5: email of user associated with this credential
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(rightUI.getCurrentEmail())))); 
				
				// column 6: credential browser link
				String credBrowserLink = "<A href=\"credentials?action=credBrowser&target=" + right_entityid
									+ "\"><font size=\"-2\">Browse " + MessageServlet.escapeHtml(rightUI.getCommonName())
									+ "'s credentials.</font></A>";
				r.addElement(hf.cell().addElement(hf.label(credBrowserLink)));
				
				// column 7: information permissions management link
				String managePermLink = "<A href=groupPermissions?credid=" + credid + "><font size=\"-2\">[Permissions]</font></A>";
				r.addElement(hf.cell().addElement(hf.label(managePermLink)));
					
			} while (creds.next());
			
			// a row containing the action buttons
			Row buttonRow = hf.row();
			add2ActionButtonsTableTo(hf, buttonRow, "Edit", "Delete");
			credsTable.addElement(buttonRow);
		}

		// Offer the ability to define new addresses.
		contentTable.addElement(sectionHeader(hf, "Add a New Contact"));
		Row addRow = hf.row();
		addRow.addElement(hf.cell().addElement(
				displayAddUserForm(hf, body, uid)));
		contentTable.addElement(addRow);

		creds.getStatement().getConnection().close();
		addCopyRight(hf, outerTable);
		body.addElement(outerTable);

		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Builds the form where the user enters a quickname for a new contact
	 * before searching for that contact.
	 * 
	 * @param hf
	 *            the current HTMLFactory
	 * @param body
	 *            the page body
	 * @param uid 
	 *            the current user's id
	 */
	private FormElement displayAddUserForm(HTMLFactory hf, BodyElement body,
			String uid) throws java.sql.SQLException {
		
		FormElement addForm = hf.form("addresses", "post");
		addForm.addAttribute("name", "AddForm");
		addForm.addAttribute("onSubmit",
				"return validateNameForm(this.CredName)");
		
		addForm.addElement(hf.hidden("Type", "User"));
		
		TableElement table = hf.table("addEntyTable");
		table.addAttribute("class", "table20");
		addForm.addElement(table);
		table.addElement(getBlankRow(hf));
		Row row = hf.row();
		row.addElement(hf.cell().addElement(hf.label("Quickname:  ")));
		Cell c2 = hf.cell();
		row.addElement(c2);
		c2.addElement(hf.text("CredName"));
		c2.addElement(hf.submit("action", "Continue"));
		table.addElement(row);
		return addForm;
	}

	/**
	 * Displays the search results in a table, with the option to click on a
	 * radio button and add a potential user.
	 * 
	 * @param request
	 *            provides access to any user provided parameters
	 * @param response
	 *            provides the means for creating the html page to be returned
	 * @param searchValue
	 *            the value to be searched on
	 * @param secondValue
	 *            the second search value -- used for the location search
	 * @param searchType
	 *            the type or criteria for the search. Can be "name, domain,
	 *            org, or location"
	 * @throws java.sql.SQLException
	 *             if we cannot contact the mysql database
	 * @throws IOException
	 *             thrown if we cannot properly produce the response page
	 */
	private void displaySearchResults(HttpServletRequest request,
			HttpServletResponse response, String searchValue,
			String secondValue, String searchType) throws java.sql.SQLException,
			IOException {
		
		// Local parameters
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Search Result Page");
		h.getHead();
		BodyElement body = h.getBody();

		// Get the user's ID
		UserInfo user = getUserInfo();
		String uid = user.getUid();

		// Set up the frame
		TableElement outerTable = getOuterTable(hf);
		// 8 is the "current page."
		
		addBarTable(hf, user, outerTable, ADDRESS_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Add a New User"));

		// First need to connect to the database and get the results of the
		// search
		Connection conn = LoadDriver.getConnection();
		PreparedStatement stmt;
		boolean isDom = false;

		//search by name depending on parameter
		if (searchType.equalsIgnoreCase("Name")) {
			stmt = conn
					.prepareStatement("select * from users where uid!=1 and uname like ?");
			stmt.setString(1, "%" + searchValue + "%");
		} else if (searchType.equalsIgnoreCase("Domain")) { //or by domain
			isDom = true;
			stmt = conn
					.prepareStatement("select * from emails where uid!=1 and email like ?");
			stmt.setString(1, "%" + searchValue);
		} else if (searchType.equalsIgnoreCase("Org")) { //or by organization
			stmt = conn
					.prepareStatement("select * from users where uid!=1 and organization like ?");
			stmt.setString(1, "%" + searchValue + "%");
		} else { // last option is to use the location
			stmt = conn
					.prepareStatement("select * from users where uid!=1 and city like ? and state like ?");
			stmt.setString(1, "%" + searchValue + "%");
			stmt.setString(2, "%" + secondValue + "%");
		}
		
		// With our above criteria set, execute the search
		ResultSet rs = stmt.executeQuery();

		String quickname = request.getParameter("CredName");
		// Now print the rest of the page:
		Row selectUserRow = hf.row();
		TableElement table = hf.table("userSelectionTable");
		contentTable.addElement(selectUserRow);

		if (!rs.first()) {
			table.addAttribute("class", "table20");
			table.addElement(getReminderRow(hf, "Your search returned no results."));
			FormElement form = hf.form("addresses", "post");
			form.addElement(hf.submit("button", "Search Again"));
			form.addElement(hf.hidden("CredName", quickname));
			form.addElement(hf.hidden("action", "Continue"));
			form.addElement(hf.hidden("Type", "User"));
			Cell formCell = hf.cell();
			formCell.addAttribute("align", "center");
			table.addElement(hf.row().addElement(formCell.addElement(form)));
			selectUserRow.addElement(hf.cell().addElement(table));
		} else {
			table.addElement(hf.row().addElement(hf.cell().addElement(hf.label("&nbsp;Select a user:<p>"))));
			FormElement form = hf.form("addresses", "post");
			form.addElement(hf.hidden("CredName", request.getParameter("CredName")));
			form.addElement(hf.hidden("CredType", request.getParameter("CredType")));
			form.addElement(hf.hidden("uid", uid));
			form.addElement(table);
			selectUserRow.addElement(hf.cell().addElement(form));

			// Only want to show the commonly used fields (name, organization
			// (uni/company), city, state)

			Row headRow = hf.row();
			headRow.addAttribute("class", "contentTableHeader");
			headRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			headRow.addElement(hf.cell().addElement(hf.label("Name")));
			headRow.addElement(hf.cell().addElement(
					hf.label("University or Company")));
			headRow.addElement(hf.cell().addElement(hf.label("City")));
			headRow.addElement(hf.cell().addElement(hf.label("State")));
			table.addElement(headRow);

			rs.first();
			int count = 0;
			ArrayList uids = new ArrayList();
			do {
				RadioButtonElement credid = hf.radioButton("memberID");
				credid.addAttribute("value", rs.getString("uid"));
				if (count == 0) {
					credid.addAttribute("checked", "on");
					count++;
				}

				// Get all the pertinent information and put it in a table
				// item. Don't forget to replace empty values with "".
				ResultSet temp = null;
				
				// Checks if the search is by email -- needed because email list will have duplicate entries
				if (isDom && !uids.contains(rs.getString("uid"))) {
					temp = rs;
					stmt = conn
							.prepareStatement("select * from users where uid=?");
					stmt.setString(1, temp.getString("uid"));
					rs = stmt.executeQuery();
					rs.first();
					uids.add(temp.getString("uid"));
				} else if (isDom) { //otherwise skip duplicate entry
					continue;
				}

				Row r = hf.row();
				String org = rs.getString("organization");
				if (org == null) {
					org = "";
				}
				String city = rs.getString("city");
				if (city == null) {
					city = "";
				}
				String state = rs.getString("state");
				if (state == null) {
					state = "";
				}
				r.addElement(hf.cell().addElement(credid));
				r.addElement(hf.cell().addElement(
						hf.label(MessageServlet.escapeHtml(rs.getString("uname")))));
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(org))));
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(city))));
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(state))));
				table.addElement(r);

				if (isDom) {
					rs = temp;
				}
			} while (rs.next());

			Row buttonRow = hf.row();
			add2ActionButtonsTableTo(hf, buttonRow, "Add Member", "Cancel");
			table.addElement(buttonRow);

		}
		conn.close();

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Sets up the search format.
	 * 
	 * @param request
	 *            provides access to any user provided parameters
	 * @param response
	 *            provides the means for creating the html page to be returned
	 * @param type
	 *            the type of the credential: user or group
	 * @throws java.sql.SQLException
	 *             if we cannot contact the mysql database
	 * @throws IOException
	 *             thrown if we cannot properly produce the response page
	 */
	private void handleSearch(HttpServletRequest request,
			HttpServletResponse response, String type)
			throws java.sql.SQLException, IOException {

		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Search User Page");
		h.getHead();
		BodyElement body = h.getBody();

		// Get the user's ID
		UserInfo user = getUserInfo();
		String uid = user.getUid();
		String quickname = request.getParameter("CredName");

		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, ADDRESS_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Search for a User"));
		Row labelRow = hf.row();
		Cell labelCell = hf.cell();
		contentTable.addElement(labelRow.addElement(labelCell.addElement(hf
				.label("Search for a user by:<p>"))));

		// Search by name, e-mail domain, organization, or location

		FormElement criteriaForm = hf.form("addresses", "post");
		// Here some tables to make things pretty (with the label text and
		// dropdown lists):
		TableElement table = hf.table("searchUserTable");
		criteriaForm.addElement(table);
		criteriaForm.addElement(hf.hidden("CredName", quickname));
		criteriaForm.addAttribute("onSubmit", "return validateSearchForm(this)");
		criteriaForm.addElement(hf.hidden("CredType", type));
		criteriaForm.addElement(hf.hidden("uid", uid));
		Row criteriaRow = hf.row();
		criteriaRow.addElement(hf.cell().addElement(criteriaForm));
		contentTable.addElement(criteriaRow);

		// Name search row
		RadioButtonElement crit = hf.radioButton("Criteria");
		crit.addAttribute("value", "Name");
		crit.addAttribute("checked", "on");
		Row nameRow = hf.row();
		table.addElement(nameRow);
		Cell nCell = hf.cell();
		nCell.addElement(crit);
		nameRow.addElement(nCell);
		nameRow.addElement(hf.cell().addElement(hf.label("<b>Name</b>")));
		Row nameRow2 = hf.row();
		table.addElement(nameRow2);
		nameRow2.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		Cell nameCell = hf.cell();
		nameCell.addAttribute("valign", "bottom");
		nameRow2.addElement(nameCell.addElement(hf
				.label("Enter all or part of name to search for:<p>")));
		TextElement nameBox = hf.text("FirstName");
		Cell fname = hf.cell();
		fname.addElement(hf.label("First:<BR>"));
		nameRow2.addElement(fname.addElement(nameBox));
		nameBox = hf.text("LastName");
		Cell lname = hf.cell();
		lname.addElement(hf.label("Last: (Required)<BR>"));
		nameRow2.addElement(lname.addElement(nameBox));

		// E-mail domain search row
		Row domRow = hf.row();
		table.addElement(domRow);
		Cell domCell = hf.cell();
		crit = hf.radioButton("Criteria");
		crit.addAttribute("value", "Domain");
		domCell.addElement(crit);
		domRow.addElement(domCell);
		domRow.addElement(hf.cell().addElement(
				hf.label("<b>Email domain</b> (e.g. hotmail.com)")));
		Row domRow2 = hf.row();
		table.addElement(domRow2);
		domRow2.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		domRow2.addElement(hf.cell().addElement(
				hf.label("Select an email domain:")));
		SelectElement domSelect = hf.select("Domain", false);
		domSelect.addElement(hf.option("--None Selected--").addAttribute(
				"value", ""));
		domRow2.addElement(hf.cell().addElement(domSelect));
		Iterator domains = UserFactory.getExistingDomains();
		domSelect.addOptions(domains);

		// Organization (Uni/Company) search row
		Row orgRow = hf.row();
		table.addElement(orgRow);
		Cell orgCell = hf.cell();
		crit = hf.radioButton("Criteria");
		crit.addAttribute("value", "Organization");
		orgCell.addElement(crit);
		orgRow.addElement(orgCell);
		orgRow.addElement(hf.cell().addElement(
				hf.label("<b>University or Company</b>")));
		Row orgRow2 = hf.row();
		table.addElement(orgRow2);
		orgRow2.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		orgRow2.addElement(hf.cell().addElement(
				hf.label("Select an organization:")));
		SelectElement orgSelect = hf.select("Organization", false);
		orgSelect.addElement(hf.option("--None Selected--").addAttribute(
				"value", ""));
		orgRow2.addElement(hf.cell().addElement(orgSelect));
		Iterator orgs = UserFactory.getExistingOrgs();
		orgSelect.addOptions(orgs);

		// City and/or state row
		Row locRow = hf.row();
		table.addElement(locRow);
		Cell locCell = hf.cell();
		crit = hf.radioButton("Criteria");
		crit.addAttribute("value", "Location");
		locCell.addElement(crit);
		locRow.addElement(locCell);
		locRow.addElement(hf.cell().addElement(hf.label("<b>Location</b>")));
		Row locRow2 = hf.row();
		table.addElement(locRow2);
		locRow2.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		locRow2.addElement(hf.cell().addElement(
				hf.label("Select a city and/or state:")));
		Cell c = hf.cell();
		c.addElement(hf.label("City:<br>"));
		SelectElement citySelect = hf.select("City", false);
		citySelect.addElement(hf.option("--None Selected--").addAttribute(
				"value", ""));
		c.addElement(citySelect);
		locRow2.addElement(c);
		citySelect.addElement(hf.option("&nbsp&nbsp&nbsp&nbsp&nbsp")
				.addAttribute("value", ""));
		citySelect.addOptions(UserFactory.getExistingCities());
		Row locRow3 = hf.row();
		table.addElement(locRow3);
		locRow3.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		locRow3.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		Cell c2 = hf.cell();
		locRow3.addElement(c2);
		c2.addElement(hf.label("State:<br>"));
		SelectElement stateSelect = hf.select("State", false);
		stateSelect.addElement(hf.option("--None Selected--").addAttribute(
				"value", ""));
		c2.addElement(stateSelect);
		stateSelect.addElement(hf.option("&nbsp&nbsp&nbsp&nbsp&nbsp")
				.addAttribute("value", ""));
		stateSelect.addOptions(UserFactory.getExistingStates());

		Row buttonRow = hf.row();
		add1Action1CancelButtonsTableTo(hf, buttonRow, "Search", "Cancel",
				"window.location='addresses';");
		table.addElement(buttonRow);

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Set up the edit page, where the quickname may be changed.
	 * 
	 * @param request
	 *            provides access to any user provided parameters
	 * @param response
	 *            provides the means for creating the html page to be returned
	 * @param credid
	 *            the user's credential id
	 * @throws java.sql.SQLException
	 *             if we cannot contact the mysql database
	 * @throws IOException
	 *             thrown if we cannot properly produce the response page
	 */
	private void handleEdit(HttpServletRequest request,
			HttpServletResponse response, String credid)
			throws java.sql.SQLException, IOException {

		// Local variables
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Editing quick name page");
		h.getHead();
		BodyElement body = h.getBody();

		// Acquire necessary information
		UserInfo user =getUserInfo();
		String uid = user.getUid();

		// get the page ready--start with the page borders
		TableElement outerTable = getOuterTable(hf);
		//Add the panel to the left for navigation. 8 is the "current page."
		addBarTable(hf, user, outerTable, ADDRESS_POS);
		
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Edit an Address Book Entry"));
		
		// Create the page for editing the quickname information
		Row editingNameRow = hf.row();
		contentTable.addElement(editingNameRow);
		FormElement nameForm = hf.form("addresses", "post");
		nameForm.addAttribute("onSubmit", "return validateNameForm(this.CredName)");
		nameForm.addElement(hf.hidden("id", credid));
		TableElement nameTable = hf.table("quickNameEditingTable");
		nameTable.addAttribute("class", "table20");
		nameForm.addElement(nameTable);
		editingNameRow.addElement(hf.cell().addElement(nameForm));
		
		// Row holding the name field
		Row row = hf.row();

		// query with the credid if possible, with the quick name if neccessary.
		Connection conn = LoadDriver.getConnection();
		String credName;
		if (credid == null) {
			credName = request.getParameter("CredName");
			PreparedStatement s = conn
					.prepareStatement("select * from credentials where left_rolename=? and uid=?");
			s.setString(1, credName);
			s.setString(2, uid);
			ResultSet cred = s.executeQuery();
			if (cred.first()) {
				credid = cred.getString("credid");
			} else {
				credid = "";
			}
		} else {
			PreparedStatement s = conn
					.prepareStatement("select * from credentials where credid=?");
			s.setString(1, credid);
			ResultSet cred = s.executeQuery();
			cred.first();
			credName = cred.getString("left_rolename");
		}
		conn.close();

		// Create the text input entry field and set the value to the current
		// quickname
		TextElement text = hf.text("CredName");
		text.addAttribute("value", credName);
		row.addElement(hf.cell().addElement(hf.label("Edit group name:")));
		row.addElement(hf.cell().addElement(text));
		nameTable.addElement(row);
		Row buttonRow = hf.row();
		add1Action1CancelButtonsTableTo(hf, buttonRow, "Save", "Cancel",
				"window.location='addresses';");
		nameTable.addElement(buttonRow);
		
		addCopyRight(hf, outerTable);
		body.addElement(outerTable);

		response.setContentType("text/html");
		h.output(response.getWriter());
		return;
	}

}
