/*
 * Lets a logged-in user manage their own groups (stored as credentials) and browse another user's
 * groups, all as HTML pages built with HTMLFactory. POST requests dispatch on the "action"
 * parameter and call CredUtils to write changes. After most successful writes, the user's defined
 * roles are refreshed, and the request then either redirects to the "credentials" list or renders
 * the edit page through handleEdit. GET renders either the credential browser for a "target" user
 * or the caller's own group list with a create-group form. In both list views, consecutive result
 * rows sharing a left_rolename are merged into one line of text built by getGroupDefinition.
 */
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uses helpers it does not define (getUserInfo, getOuterTable, addBarTable, addContentTable,
 * sectionHeader, getReminderRow, getBlankRow, addCopyRight and the button-table builders), so
 * these come from the AuthenticatedServlet hierarchy.
 */
public class CredentialServlet extends AuthenticatedServlet {

    /**
     * Each branch compares the action case-insensitively against a button or hidden-field value
     * from the forms this class renders, and ends with its own redirect or page render followed by
     * return.
     */
    public void handlePost(HttpServletRequest request,
    	HttpServletResponse response)
	throws
	    SQLException,
	    IOException,
	    AccessException,
	    CannotAddCredentialException,
	    UserNotFoundException,
	    ResourceNotFoundException {

	UserInfo user = getUserInfo();

	// A missing or empty action sends the browser back to the group list instead of failing.
	String action= request.getParameter("action");
	if (action == null || action.length() == 0) {
            response.sendRedirect("credentials");
            return;
	}

	// Creates a group with no members as a single placeholder credential whose first right role is
	// CredUtils.EMPTY and second is SELF, with the user as both issuer and right entity. Unlike
	// the other writing branches, this one does no issuer check, since the new credential is
	// issued by the caller.
	if (action.equalsIgnoreCase("Add Empty Group")) {
            String groupName = request.getParameter("GroupName");
            // An empty name is rejected here on the server as well; the form also runs
            // validateNameForm in the browser before submitting.
            if (groupName.length() == 0) 
                throw new IllegalArgumentException(
                    "Group name cannot be an empty string. ");

            CredUtils.addACredential(user.getUid(),
				     groupName,
				     user.getUid(),
				     CredUtils.EMPTY,
				     CredUtils.SELF);
            // Called after the write and before the next page is rendered, so that handleEdit's
            // member selects, which read user.getDefinedRoles, come after the refresh.
            user.updateDefinedRoles();
            response.sendRedirect("credentials");
            return;
        }

	// CredType decides where the member role names come from. "Group" reads the multi-select
	// "Group" and keeps the second role as SELF. "LinkedGroup" reads the multi-select
	// "LinkedGroup" and takes the second role from the DefinedRole2 text box.
	if (action.equalsIgnoreCase("Add Member")) {
            String credType = request.getParameter("CredType");
            String credid = request.getParameter("CredID");
            String issuerId = user.getUid();
            String rightUserId = user.getUid();
            String credName = request.getParameter("CredName");
            String[] definedRole1 = null;
            String definedRole2 = CredUtils.SELF;


            if (credType.equalsIgnoreCase("Group")) {
		String[] fields= request.getParameterValues("Group");
		definedRole1 = fields;
		
            } else if (credType.equalsIgnoreCase("LinkedGroup")) {
		String[] fields = request.getParameterValues("LinkedGroup");
		definedRole1 = fields;
		definedRole2 = request.getParameter("DefinedRole2");
            }

            // If nothing was selected, or CredType matched neither branch, the edit page is shown
            // again with no change written.
            if (definedRole1 == null) {
		handleEdit(request, response, credid);
		return;
            }
            // Only the issuer of the group being edited may add members; anyone else gets a WRITE
            // AccessException before any write happens.
            if (!issuerId.equals(GroupFactory.getGroup(credid).getIssuerId()))
		throw new AccessException(AccessType.WRITE, "Permission denied.");

            // the first member added to an empty group replaces the
            // placeholder credential; otherwise every member is just added.
            if (CredUtils.isEmptyGroup(credid)) {
		// The first member added to an empty group overwrites the EMPTY placeholder row in place.
		// For example, choosing three roles for an empty group gives one update plus two inserts,
		// leaving three member rows and no placeholder.
		CredUtils.updateCredential(credid,
					   credid,
					   issuerId,
					   credName,
					   rightUserId,
					   definedRole1[0],
					   definedRole2);

		// The loop starts at 1 because index 0 was already used to overwrite the placeholder.
		for(int i = 1; i < definedRole1.length; i++) {

		    String right_rolename1 = definedRole1[i];
		    CredUtils.addACredential(issuerId,
					     credName,
					     rightUserId,
					     right_rolename1,
					     definedRole2);		
		}

            } else {
		// In a non-empty group, each selected role becomes its own credential row, and all of them
		// share credName, issuer, right user and definedRole2.
		for(int i = 0; i < definedRole1.length; i++) {
                    String right_rolename1 = definedRole1[i];
                    CredUtils.addACredential(issuerId,
                                             credName,
                                             rightUserId,
                                             right_rolename1,
                                             definedRole2);
		}
	    }

	    user.updateDefinedRoles();
            handleEdit(request, response, credid);
            return;
        }

	// The credid comes from the radio button checked in the group list form.
	if (action.equalsIgnoreCase("Edit")) {
            String credid = request.getParameter("credid");
            handleEdit(request, response, credid);
            return;
        }

	if (action.equalsIgnoreCase("Save")) {
            String credid = request.getParameter("credid");

            String name = request.getParameter("CredName");
            // The rename is allowed only for the group's issuer, and the check runs before
            // anything is written.
            if (!user.getUid().equals(GroupFactory.getGroup(credid).getIssuerId()))
		throw new AccessException(AccessType.WRITE, "Permission denied.");
            CredUtils.changeCredentialName(credid, name);
	    user.updateDefinedRoles();
            // The reset comes after the rename and before handleEdit, which reads the group name
            // back through GroupFactory.getGroup.
            GroupFactory.resetGroup(credid);
            handleEdit(request, response, credid);
            return;
	}

	if (action.equalsIgnoreCase("Delete Member")) {
            String credid = request.getParameter("credid");
            String credName = request.getParameter("credName");
            // Permission is checked against the group of the selected member credential
            // (membercredid), not against the credid carried by the page.
            if (!user.getUid().equals(GroupFactory.getGroup(request.getParameter("membercredid")).getIssuerId()))
		throw new AccessException(AccessType.WRITE, "Permission denied.");

            // Counts this user's member rows under credName, and that count decides whether the
            // member row is deleted or turned back into a placeholder.
            int number = CredUtils.groupMemberNumber(user.getUid(), credName);

            // The false flag here differs from the true passed when a whole group is deleted in
            // the "Delete" branch.
            if (number > 1) // more than one member, just delete the selected 1
            {
		String memberCredid = request.getParameter("membercredid");
		CredUtils.deleteACredential(memberCredid, false);
		user.updateDefinedRoles();
		String currCredid = null;
		// If the removed row was the one whose id the page carried, that id is gone. Another id
		// for the same group is therefore looked up by name, e.g. deleting row 10 from rows {10,
		// 11} while the page shows credid 10 continues with 11.
		if (credid.equals(memberCredid)) {
                    currCredid = CredUtils.getCredentialId(user.getUid(), credName);
		} else {
                    currCredid = credid;
		}

		handleEdit(request, response, currCredid);
		return;

            } else if (number == 1) // only one member left, turn the group back into an empty one

            {
		String memberCredid = request.getParameter("membercredid");
		// Removing the last member keeps the group by rewriting that row as the EMPTY/SELF
		// placeholder instead of deleting it, so the group name still appears in the list.
		CredUtils.updateCredential(memberCredid,
                                           credid, user.getUid(), credName,
					   user.getUid(), CredUtils.EMPTY, CredUtils.SELF);
		response.sendRedirect("credentials");
		return;

            } else {
		// A count of zero means no rows exist under this name for the user.
		throw new ResourceNotFoundException("Group not found");
            }
        }

	if (action.equalsIgnoreCase("Delete")) {
            String credid = request.getParameter("credid");
            if (!user.getUid().equals(GroupFactory.getGroup(credid).getIssuerId()))
		throw new AccessException(AccessType.WRITE, "Permission denied.");
            // The true flag here differs from the false used when deleting a single member.
            CredUtils.deleteACredential(credid, true);
	    user.updateDefinedRoles();
            response.sendRedirect("credentials");
            return;
	}
    }

    /**
     * Serves two pages. With action=credBrowser and a "target" user id, it shows that user's
     * groups that the caller may read. Otherwise it shows the caller's own groups followed by a
     * form for creating an empty group.
     */
    public void handleGet(HttpServletRequest request,
	    HttpServletResponse response)
	throws
	    SQLException,
	    IOException,
	    AccessException,
	    UserNotFoundException,
	    ResourceNotFoundException {
	    
	HTMLFactory hf = HTMLFactory.getInstance();
	HTML h = hf.html("Credential Page");
	h.getHead();

	BodyElement body = h.getBody();
	UserInfo user = getUserInfo();

        String uid = user.getUid();
        String uname = user.getCommonName();
        
        ImageElement leftArrow = hf.image("image/left_arrow.gif");
        
        TableElement outerTable;
        Row contentRow;
        TableElement contentTable;
        Row row;
        Row headerRow;
        FormElement listCreds;

	String action = request.getParameter("action");

	if (action != null && action.equalsIgnoreCase("credBrowser")) {
	    String targetUserId = request.getParameter("target");
	    // Both result sets are read with next(), and creds is also read with previous(), so the
	    // set returned by getGroups has to allow moving backward.
	    ResultSet creds = CredUtils.getGroups(targetUserId);
	    ResultSet localNames = CredUtils.getLocalNames(targetUserId);

	    outerTable = getOuterTable(hf);
	    // Passes OTHER where the caller's own pages pass CRED_POS.
	    addBarTable(hf, user, outerTable, OTHER);

	    contentTable = addContentTable(hf, outerTable);

	    contentTable.addElement(
		sectionHeader(hf, "Credential Browser"));

	    Row credsRow = hf.row();
	    contentTable.addElement(credsRow);

	    TableElement credsTable = hf.table("credBrowserTable");
	    credsTable.addAttribute("class","table50");

	    Row tableHeader = hf.row();
	    tableHeader.addAttribute("class", "contentTableHeader");
	    credsTable.addElement(tableHeader);
	    Cell nameCell = hf.cell();
	    nameCell.addAttribute("width", "20%");
	    Cell arrowCell = hf.cell();
	    arrowCell.addAttribute("width", "5%");
	    tableHeader.addElement(nameCell.addElement(hf.label(
		"User or Group Name")));
	    tableHeader.addElement(arrowCell.addElement(hf.label("&nbsp;")));
	    tableHeader.addElement(hf.cell().addElement(hf.label("Definition")));

	    // haveDefinitions records that any row was read from either result set, while canRead
	    // records that at least one row passed the permission check. Both flags pick the message
	    // shown under the table.
	    boolean haveDefinitions = false;
	    boolean canRead = false;

	    // Each local-name row maps one name to a single user and is shown as "name ← user".
	    while(localNames.next()) 
	    {
		haveDefinitions = true;
        	String credName = localNames.getString("left_rolename");
		String rightUserId = localNames.getString("right_entityid");
		Group group = new Group(targetUserId, credName);
		// Permission is built per group from the target user and the group name, and rows the
		// caller cannot read are skipped without a message.
		GroupPermission groupPerm = (GroupPermission) group.getPermission();

		if (groupPerm.canRead(user)) 
		{
		    canRead = true;
		    Row r = hf.row();
		    credsTable.addElement(r);
		    String rightUserName = UserFactory.getUser(
			Integer.parseInt(rightUserId)).getCommonName();
		    r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(credName)))); 
		    r.addElement(hf.cell().addElement(leftArrow));
		    r.addElement(hf.cell().addElement(
			hf.label(MessageServlet.escapeHtml(rightUserName))));
		}
	    }
	    
	    // Rows for one group name must be adjacent in creds, because grouping works only by
	    // comparing each row with the one after it.
	    while(creds.next()) 
	    {
		haveDefinitions = true;
        	String credName = creds.getString("left_rolename");
		String rightUserId = creds.getString("right_entityid");
		String definedRole1 = creds.getString("right_rolename1");
		String definedRole2 = creds.getString("right_rolename2");
		UstUtil.debugInfo("********credName = " + credName);
		
		Group group = new Group(targetUserId, credName);
		GroupPermission groupPerm = (GroupPermission) group.getPermission();
		
		if (groupPerm.canRead(user)) 
		{
		    canRead = true;
		    Row r = hf.row();
		    credsTable.addElement(r);
		    String leftUserName = uname;
		    String rightUserName = UserFactory.getUser(
			Integer.parseInt(rightUserId)).getCommonName();

		    r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(credName))));
		    r.addElement(hf.cell().addElement(leftArrow));

		    StringBuffer roleDefinition = new StringBuffer();
		    // Appends the current row's text, then looks at the next row. When that row has the
		    // same name (ignoring case), it adds ", " and takes over that row's fields. Otherwise
		    // it steps back with previous() so the outer next() lands on that row again. For
		    // example, rows friends/A, friends/B, work/C give "A, B" for friends, and work starts
		    // the next outer pass.
		    while(true) {
                        roleDefinition.append(
			    getGroupDefinition(leftUserName, rightUserId, 
			    definedRole1, definedRole2));

			if (creds.next()) {
			    if (credName.equalsIgnoreCase(creds.getString(
				"left_rolename")))
			    {
				roleDefinition.append(", ");

				credName = creds.getString("left_rolename");
				rightUserId = creds.getString("right_entityid");
				rightUserName = UserFactory.getUser(
				    Integer.parseInt(rightUserId)).getCommonName();
				definedRole1 = creds.getString("right_rolename1");
				definedRole2 = creds.getString("right_rolename2");
			    }
			    else {
				creds.previous();
				break;
			    }
			} 
			else {
			    break;
			}
		    }

		    r.addElement(hf.cell().addElement(hf.label(new String(roleDefinition))));
		}
	    }
	    // The connections are reached through each result set's statement and closed once both
	    // loops have finished with the rows.
	    creds.getStatement().getConnection().close();
	    localNames.getStatement().getConnection().close();

	    TableElement reminderTable = hf.table("reminderTable");
	    reminderTable.addAttribute("class", "table20");

	    // The permission message is checked before the empty message, and the full table is shown
	    // only when some readable row exists.
	    if (!canRead) {		
		reminderTable.addElement(getReminderRow(hf, 
		    "You don't have the permission to browse credential."));

		credsRow.addElement(hf.cell().addElement(reminderTable));
	    }
	    else if (!haveDefinitions) {
		reminderTable.addElement(getReminderRow(hf, 
		    "No group is defined."));

		credsRow.addElement(hf.cell().addElement(reminderTable));		
	    }
	    else {
	        credsRow.addElement(hf.cell().addElement(credsTable));
	    }
	    
	    addCopyRight(hf, outerTable);	      
	    body.addElement(outerTable);

	    response.setContentType("text/html");
	    h.output(response.getWriter());
	    
	    return;
	}

        outerTable = getOuterTable(hf);
	addBarTable(hf, user, outerTable, CRED_POS);

	contentTable = addContentTable(hf, outerTable);

	contentTable.addElement(
	    sectionHeader(hf, "Existing Groups"));

        contentRow = hf.row();
        contentTable.addElement(contentRow);

        TableElement credsTable = hf.table("groupsTable");

        ResultSet creds = CredUtils.getGroups(uid);


        // This first next() both tests for an empty list and moves onto the first row, which the
        // loop below reads directly.
        if (creds.next()) {

	    listCreds = hf.form("credentials", "post");
	    listCreds.addAttribute("name", "ListCredentialsForm");
	    listCreds.addElement(credsTable);

            contentRow.addElement(hf.cell().addElement(listCreds));

            headerRow = hf.row();
            credsTable.addElement(headerRow);
	    headerRow.addAttribute("class", "contentTableHeader");
            headerRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
            headerRow.addElement(hf.cell().addElement(
		hf.label("User or Group Name")));
            headerRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
            headerRow.addElement(hf.cell().addElement(hf.label("Definition")));
            headerRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
	    
	    int count = 0;
            while (true) {
                row = hf.row();
                credsTable.addElement(row);

                String credid = creds.getString("credid");
                String credName = creds.getString("left_rolename");
                String rightUserId = creds.getString("right_entityid");
                String definedRole1 = creds.getString("right_rolename1");
                String definedRole2 = creds.getString("right_rolename2");
                String leftUserName = uname;
                String rightUserName = UserFactory.getUser(
			Integer.parseInt(rightUserId)).getCommonName();

                RadioButtonElement radio = hf.radioButton("credid");
                radio.addAttribute("value", credid);
		// Only the first radio button is pre-checked, so the Edit and Delete buttons always submit
		// a credid.
		if(count == 0) {
		    radio.addAttribute("checked", "on");
		    count++;
		}
                row.addElement(hf.cell().addElement(radio));

                row.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(credName))));
                row.addElement(hf.cell().addElement(leftArrow));

		// Uses the same adjacent-row merging as the browser page. The radio value and the
		// permissions link use the credid of each group's first row.
		StringBuffer roleDefinition = new StringBuffer();
		while(true) {
		    roleDefinition.append(
			getGroupDefinition(leftUserName, 
					   rightUserId, 
					   definedRole1, 
					   definedRole2));

		    if (creds.next()) {
			if (credName.equalsIgnoreCase(creds.getString(
			    "left_rolename"))) {

			    roleDefinition.append(", ");
			    credName = creds.getString("left_rolename");
			    rightUserId = creds.getString("right_entityid");
			    rightUserName = UserFactory.getUser(
				Integer.parseInt(rightUserId)).getCommonName();
			    definedRole1 = creds.getString("right_rolename1");
			    definedRole2 = creds.getString("right_rolename2");

			} 
			else {
			    creds.previous();
			    break;
			}
		    } else {
			break;
		    }
		}

		row.addElement(hf.cell().addElement(
		    hf.label(new String(roleDefinition))));
				
		// Links to the groupPermissions page for this group, passing the group's credid in the
		// query string.
		String managePermLink = "<A href=groupPermissions?credid=" + credid + "><font size=\"-2\">[Permissions]</font></A>";
		row.addElement(hf.cell().addElement(hf.label(managePermLink)));

		// After the inner loop, the cursor sits just before the next group's first row or past the
		// end. This next() either moves onto that row for the following pass or, at the end, adds
		// the Edit/Delete buttons and exits.
		if (!creds.next()) {
                    // display action buttons
		    Row buttonRow = hf.row();
		    this.add2ActionButtonsTableTo(hf, buttonRow, 
			"Edit","Delete");
		    credsTable.addElement(buttonRow);

		    break;
                }
	    }
        } 
	else 
	{
	    credsTable.addAttribute("class", "table20");
	    credsTable.addElement(getReminderRow(hf, 
		"No groups have been added."));
	    contentRow.addElement(hf.cell().addElement(credsTable));
	}
	creds.getStatement().getConnection().close();

	contentTable.addElement(sectionHeader(hf, "Create a Group"));

	// The hidden action routes the submit to the "Add Empty Group" branch of handlePost, which
	// reads the GroupName text field.
	FormElement newGroupForm = hf.form("credentials", "post");
	newGroupForm.addAttribute("onSubmit",	
	    "return validateNameForm(this.GroupName)");
	newGroupForm.addElement(hf.hidden("action","Add Empty Group"));

	TableElement newGroupTable = hf.table("addEmptyGroupTable");
	newGroupTable.addAttribute("class", "table20");
	newGroupForm.addElement(newGroupTable);

	Row labelRow = hf.row();
	Cell labelCell = hf.cell();
	labelCell.addAttribute("colspan", "2");
	labelRow.addElement(labelCell.addElement(
	    hf.label("Create an empty group and you can add members later by editing this group.")));
	newGroupTable.addElement(labelRow);
	newGroupTable.addElement(getBlankRow(hf));

	Row row2 = hf.row();
	row2.addElement(
	    hf.cell().addElement(
		hf.label("Group name:")));
	Cell c2 = hf.cell();
	c2.addElement(hf.text("GroupName"));
	c2.addElement(hf.submit("Continue"));
	row2.addElement(c2);
	newGroupTable.addElement(row2);
	Row addgroupRow = hf.row();
	addgroupRow.addElement(hf.cell().addElement(newGroupForm));
	contentTable.addElement(addgroupRow);

	addCopyRight(hf, outerTable);
	body.addElement(outerTable);

	response.setContentType("text/html");

	h.output(response.getWriter());
    }

    /**
     * Renders the edit page for one group: a rename form, a delete-member form when the group has
     * real members, and an add-member form. Their submit values "Save", "Delete Member" and "Add
     * Member" match the branches of handlePost, and credid and the group name are carried in
     * hidden fields.
     */
    private void handleEdit(HttpServletRequest request,
	    HttpServletResponse response, String credid)
		throws
		    SQLException,
		    IOException,
		    AccessException,
		    UserNotFoundException,
		    ResourceNotFoundException {

	String currCredid = credid;
	
	HTMLFactory hf = HTMLFactory.getInstance();

	HTML h = hf.html("Editing Group Page");

	h.getHead();
	BodyElement body = h.getBody();

	UserInfo user = getUserInfo();
	String uid = user.getUid();
	
	TableElement outerTable = getOuterTable(hf);
	addBarTable(hf, user, outerTable, CRED_POS);

	TableElement contentTable = addContentTable(hf,outerTable);
		
	contentTable.addElement(
	    sectionHeader(hf, "Edit Group"));
				
	Row editingNameRow = hf.row();
	contentTable.addElement(editingNameRow);

	FormElement nameForm = hf.form("credentials", "post");
	nameForm.addAttribute("onSubmit", 
	    "return validateNameForm(this.CredName)");
	nameForm.addElement(hf.hidden("credid", credid));

	TableElement nameTable = hf.table("groupNameEditingTable");
	nameTable.addAttribute("class", "table20");
	nameForm.addElement(nameTable);
	editingNameRow.addElement(hf.cell().addElement(nameForm));
	// The group name read here fills the rename box and the hidden credName and CredName fields
	// that the delete and add branches use.
	Group group = GroupFactory.getGroup(currCredid);
	String credName = group.getName();
	
	TextElement credNameInput = hf.text("CredName");
	credNameInput.addAttribute("value", credName);
	Row row = hf.row();
	row.addElement(hf.cell().addElement(hf.label("Edit group name:")));
	row.addElement(hf.cell().addElement(credNameInput));
	nameTable.addElement(row);

	Row buttonRow = hf.row();
	this.add1Action1CancelButtonsTableTo(hf, buttonRow, "Save", "Cancel",
	    "window.location='credentials';");
	nameTable.addElement(buttonRow);

	// delete a member

	if (currCredid != null && !currCredid.equals("") 
		&& !CredUtils.isEmptyGroup(currCredid)) {
			
            contentTable.addElement(sectionHeader(hf, "Delete a member:"));

	    FormElement deleteForm = hf.form("credentials", "post");
	    deleteForm.addAttribute("name", "DeleteForm");
	    deleteForm.addAttribute("onSubmit", 
		"return checkIfRadioSelected(this.membercredid)");
	    deleteForm.addElement(hf.hidden("credid", currCredid));
	    deleteForm.addElement(hf.hidden("credName", credName));

	    TableElement deleteTable = hf.table("deleteMemberTable");
	    deleteForm.addElement(deleteTable);
	    contentTable.addElement(hf.row().addElement(
		hf.cell().addElement(deleteForm)));

            // Gets this user's rows for the group by name; each row becomes a membercredid radio
            // button whose value the "Delete Member" branch reads.
            ResultSet creds = CredUtils.getGroupDefinition(uid, credName);

            while (creds.next()) {

                String id = creds.getString("credid");
                String rightUserId = creds.getString("right_entityid");
                String leftUserName = user.getCommonName();
                String rightUserName = UserFactory.getUser(Integer.parseInt(
			rightUserId)).getCommonName();
                String definedRole1 = creds.getString("right_rolename1");
                String definedRole2 = creds.getString("right_rolename2");

                String label = new String();
                Cell cell;
                Row radioRow = hf.row();

                cell = hf.cell();
                RadioButtonElement radio =
			hf.radioButton("membercredid");
                radio.addAttribute("value", id);
                cell.addElement(radio);
                radioRow.addElement(cell);

                // Three label forms follow. SELF/SELF shows the user's name. A SELF second role
                // shows "Name's role1", or just role1 when the right user is the caller. Otherwise
                // it shows a possessive: "friends" with "colleagues" gives "friends' colleagues",
                // and "team" with "members" gives "team's members".
                if (definedRole1.equals(CredUtils.SELF) &&
                	definedRole2.equals(CredUtils.SELF)) 
		    label = rightUserName;
                else if (definedRole2.equals(CredUtils.SELF)) {

                    if (!leftUserName.equals(rightUserName)) {
                        label = rightUserName + "'s ";
		    }
                    label += definedRole1;
                } else {
		    String plural = new String();
		    int end = definedRole1.length() - 1;

		    // Only a lowercase final 's' takes the bare apostrophe here, while getGroupDefinition
		    // also accepts 'S'.
		    if (definedRole1.charAt(end) == 's') 
			plural = "' ";
		    else 
			plural = "'s ";

                    label = definedRole1 + plural + definedRole2;

                }

                cell = hf.cell();
                cell.addElement(hf.label(MessageServlet.escapeHtml(label)));
                radioRow.addElement(cell);

                deleteTable.addElement(radioRow);
            }
            creds.getStatement().getConnection().close();
	    buttonRow = hf.row();
	    this.add1Action1CancelButtonsTableTo(hf, buttonRow, 
		"Delete Member", "Cancel",
		"window.location='credentials';");
	    deleteTable.addElement(buttonRow);
	}

        // add a member

	contentTable.addElement(sectionHeader(hf, "Add a group member"));

	FormElement addForm = hf.form("credentials", "post");
	addForm.addAttribute("name", "addGroupMemberForm");
	addForm.addAttribute("onSubmit", "return validateAddGroupMemberForm(this)");
	addForm.addElement(hf.hidden("CredName", credName));
	addForm.addElement(hf.hidden("CredID", currCredid));

	TableElement createTable = hf.table("addMemberTable");
	createTable.addAttribute("class", "table50");
	addForm.addElement(createTable);
        contentTable.addElement(hf.row().addElement(hf.cell().addElement(addForm)));

	// Both radio buttons are named CredType, and "Group" starts checked, which matches the two
	// sources the "Add Member" branch accepts.
	RadioButtonElement type = null;
	SelectElement groupSelect = null;

	Row groupRow = hf.row();
	createTable.addElement(groupRow);
	type = hf.radioButton("CredType");	
	type.addAttribute("value", "Group");	
	type.addAttribute("checked", null);
        Cell groupCell = hf.cell();
        groupCell.addElement(type);	
        groupCell.addElement(hf.label("My own groups:"));
        groupRow.addElement(groupCell);
        groupRow.addElement(hf.cell().addElement(
	    hf.label("Select a user or group to add: ")));
	// The select is created with true, and with multiple selections the branch reads every chosen
	// role through getParameterValues.
	groupSelect = hf.select("Group", true);
	Iterator definedRoles = user.getDefinedRoles();
	groupSelect.addOptions(definedRoles);
	groupRow.addElement(hf.cell().addElement(groupSelect));

	Row otherRow = hf.row();
	createTable.addElement(otherRow);
	type = hf.radioButton("CredType");	
	type.addAttribute("value", "LinkedGroup");
        Cell otherCell = hf.cell();
        otherCell.addElement(type);	
        otherCell.addElement(hf.label("Other's groups"));
        otherRow.addElement(otherCell);
        otherRow.addElement(hf.cell().addElement(
	    hf.label("Select one of your groups: ")));
	groupSelect = hf.select("LinkedGroup", true);
	// The roles are fetched again because the iterator from the first select has already been used
	// up by addOptions.
	definedRoles = user.getDefinedRoles();
	groupSelect.addOptions(definedRoles);
	otherRow.addElement(hf.cell().addElement(groupSelect));
	
	Row linkedRow = hf.row();
	linkedRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
	linkedRow.addElement(hf.cell().addElement(
	    hf.label("Enter the name of the group to link to:")));
	// This box feeds DefinedRole2, which the "Add Member" branch reads only when CredType is
	// LinkedGroup.
	TextElement linkedBox = hf.text("DefinedRole2");
	linkedRow.addElement(hf.cell().addElement(linkedBox));
	createTable.addElement(linkedRow);
	buttonRow = hf.row();
	this.add1Action1CancelButtonsTableTo(hf, buttonRow, 
	    "Add Member", "Cancel",
	    "window.location='credentials';");
	createTable.addElement(buttonRow);	

	addCopyRight(hf, outerTable);
	body.addElement(outerTable);

	response.setContentType("text/html");
	h.output(response.getWriter());
    }

    /**
     * Builds one row's display text, escaping user names and role names with
     * MessageServlet.escapeHtml. An EMPTY first role shows "To be added...", and SELF shows the
     * right user's name. A SELF second role shows "Bob's friends" (the owner is left out when
     * names match). Otherwise it gives a possessive such as "Teams' managers" or "team's members".
     */
    private String getGroupDefinition(String leftUserName,
	    String right_entityid,
	    String right_rolename1,
	    String right_rolename2)
	throws SQLException, AccessException, UserNotFoundException {

        String roleDefinition = "";
	String rightUserName = UserFactory.getUser(
	    Integer.parseInt(right_entityid)).getCommonName();

	if (right_rolename1.equals(CredUtils.EMPTY)) {
            roleDefinition = "To be added...";
	} else if (right_rolename1.equals(CredUtils.SELF)) {
            roleDefinition = roleDefinition + MessageServlet.escapeHtml(rightUserName);
	} else {
	    if (right_rolename2.equals(CredUtils.SELF)) {
		// Compares common names, not ids, so the owner prefix is left out whenever the two names
		// are equal.
		if (!leftUserName.equals(rightUserName))
		    roleDefinition = roleDefinition + MessageServlet.escapeHtml(rightUserName) + "'s ";

		roleDefinition += MessageServlet.escapeHtml(right_rolename1);
	    } else {
                String plural = new String();
                int end = right_rolename1.length() - 1;
		if (right_rolename1.charAt(end) == 's' ||
			right_rolename1.charAt(end) == 'S') 
		    plural = "' ";
		else 
		    plural = "'s ";

		roleDefinition = roleDefinition + MessageServlet.escapeHtml(right_rolename1) + plural + MessageServlet.escapeHtml(right_rolename2);
	    }
	}
	
	return roleDefinition;
    }
}
