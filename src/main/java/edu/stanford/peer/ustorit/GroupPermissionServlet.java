/*
 * Serves a page where the issuer of a group credential manages which other groups may read that
 * group's definition, stored as rows of the credential_permissions table. handleGet looks up the
 * group by credid and rejects users who are not its issuer. It then lists existing permissions,
 * each with a radio button and a read checkbox, and renders a form for adding a new permission.
 * handlePost repeats the issuer check and dispatches on the action parameter: Edit and Delete
 * first confirm through requirePermissionOfGroup that the permid belongs to this issuer and group,
 * and Add may first create a new role credential. The Edit, Delete and Add branches call
 * group.resetPermission() and redirect back to the GET page, and each database helper opens its
 * own connection from LoadDriver and closes it.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.Checkbox;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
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
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupPermissionServlet extends AuthenticatedServlet
			{
				
	/**
	 * Every recognised action ends in a redirect to groupPermissions with the same credid; an
	 * action matching none of Edit, Delete or Add writes no response.
	 */
	public void handlePost(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException, ResourceNotFoundException, 
			   CannotAddCredentialException, AccessException {
		UserInfo user = getUserInfo();
		String action = request.getParameter("action");
		String credid = request.getParameter("credid");
		
		// credid identifies the group, so it is required before GroupFactory is consulted.
		if (credid == null || credid.length() == 0) {
			throw new ResourceNotFoundException("Don't know which credential to handle.");
		}

		Group group = GroupFactory.getGroup(credid);
		String groupName = group.getName();
		String issuerId =  group.getIssuerId();
				
		//check if the user has the permission
		if (!user.getUid().equals(issuerId))
			throw new AccessException(AccessType.READ, "Permission denied.");
		
		// With no action, for example a bare POST with only credid, the user is sent back to the
		// listing page.
		if (action == null) {
			response.sendRedirect("groupPermissions?credid="+credid);
			return;
		}
		
		if (action.equalsIgnoreCase("Edit")) {
			//User wants to edit/update the checkbox (for read permission)
			String permid = request.getParameter("permid");
			// each listed permission has its own box, named after it
			String read_perm = request.getParameter("read_perm" + permid);

			// A browser omits an unticked checkbox, so a missing parameter means the box was
			// cleared and "no" is stored; a ticked box sends "yes", for example read_perm7=yes for
			// permid 7.
			if (read_perm == null)
				read_perm = "no";

			// The permid comes from the form, so it is checked against this issuer and group
			// before the update; a mismatch throws ResourceNotFoundException and leaves the row
			// unchanged.
			requirePermissionOfGroup(permid, issuerId, groupName);
			updatePermission(permid, read_perm);

			//reset group object for this group
			group.resetPermission();
			
			response.sendRedirect("groupPermissions?credid="+credid);
			return;
		}
			
		
		if (action.equalsIgnoreCase("Delete")) {
			//User wants to delete the permission
			String permid = request.getParameter("permid");
			
			// As with Edit, ownership is confirmed before the row is deleted by permid alone.
			requirePermissionOfGroup(permid, issuerId, groupName);
			deletePermission(permid);
			
			//reset group object for this group
			group.resetPermission();
			
			response.sendRedirect("groupPermissions?credid="+credid);
			return;
		}
		
		
		// read_perm here comes from the hidden field that handleGet always sets to "yes".
		if (action.equalsIgnoreCase("Add")) {
			String nameType = request.getParameter("nameType");
			String definedRole = request.getParameter("definedRoles");
			String newRole = request.getParameter("newRoles");
			String read_perm = request.getParameter("read_perm");
			String permReceiver = null;

			// The comparisons ignore case and match the radio values DefinedRole and NewRole
			// rendered by handleGet.
			if (nameType.equalsIgnoreCase("DefinedRole")) {
				//use an existing role name
				permReceiver = definedRole;
				if (permReceiver == null || permReceiver.length() == 0)
					throw new IllegalArgumentException("Group name cannot be an empty string. ");
			}
			else if (nameType.equalsIgnoreCase("NewRole")) {
				//create a new role
				permReceiver = newRole;
				if (permReceiver == null || permReceiver.length() == 0)
					throw new IllegalArgumentException("Group name cannot be an empty string. ");
				
				// The new role is first registered as a credential issued by this user, and the
				// user's defined roles are refreshed; handleGet reads them back through
				// getDefinedRoles to fill the select box.
				CredUtils.addACredential(issuerId, permReceiver, issuerId, CredUtils.EMPTY, CredUtils.SELF);
				user.updateDefinedRoles();	
			}
			
			// The permission row stores the group's name as rolename and the chosen role as
			// receiver; an exact duplicate makes addPermission throw SQLException.
			addPermission(issuerId, groupName, permReceiver, read_perm);
			
			//reset group object for this group
			group.resetPermission();
						
			response.sendRedirect("groupPermissions?credid="+credid);
		}
	}
	
	public void handleGet(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException, AccessException, ResourceNotFoundException {
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Credential permission page");
		BodyElement body = h.getBody();
		h.getHead();
		
		UserInfo user = getUserInfo();
		
		String credid = request.getParameter("credid");
		Group group = GroupFactory.getGroup(credid);
		String issuerid = group.getIssuerId();
		String groupName = group.getName();
		
		//check if the user has the permission
		if (!user.getUid().equals(issuerid))
			throw new AccessException(AccessType.READ, "Permission denied.");
				
		//start the outer table
		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, OTHER);
	
		//content table starts here
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Who can access to the definition of group \""+MessageServlet.escapeHtml(groupName)+"\"? "));
		Row permsRow = hf.row();
		contentTable.addElement(permsRow);
		
		TableElement table = hf.table("canReadDefTable");	
		ResultSet perms = CredUtils.getGroupPermissions(credid);
		// next() both tests for emptiness and moves onto the first row, which is why the loop
		// below is a do-while that reads the current row before advancing.
		if (!perms.next()) {
			//there are no permissions yet
			table.addAttribute("class", "table20");
			table.addElement(getReminderRow(hf, "No permissions have been added for this credential."));	
			permsRow.addElement(hf.cell().addElement(table));	
		}
		else { //there are permissions
			FormElement listForm = hf.form("groupPermissions", "post");
			listForm.addAttribute("name", "ListGroupPermissionsForm");
			// Before submitting, the browser script checks that one permid radio button is
			// selected.
			listForm.addAttribute("onSubmit", "return checkIfRadioSelected(this.permid)");
			listForm.addElement(hf.hidden("credid", credid));
			listForm.addElement(table);
			permsRow.addElement(hf.cell().addElement(listForm));		
			
			Row tableHeader = hf.row();
			table.addElement(tableHeader);
			tableHeader.addAttribute("class", "contentTableHeader");

			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Group")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Read Permission")));

			String permid = null;
			do {
			
				Row r = hf.row();
				table.addElement(r);
				// The radio value is this permid, so Edit and Delete act on the one selected row.
				permid = perms.getString("permid");
				String receivingGroup = perms.getString("receiver"); //the group name
				String read_perm = perms.getString("read_perm");
				
				UstUtil.debugInfo("permid = "+permid);
				
				RadioButtonElement radio = hf.radioButton("permid");
				radio.addAttribute("value", permid);
				r.addElement(hf.cell().addElement(radio));
				r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(receivingGroup))));


				Checkbox readCheck = null;
				// Only the exact string "yes" renders a ticked box; any other stored value shows
				// unticked.
				boolean read = read_perm.equals("yes");
				
				if (read) {
					// The box name carries the permid, so the Edit branch can read the box for the
					// selected row as read_perm plus permid.
					readCheck = hf.checkbox("read_perm" + permid, "yes", "", true);
				}
				else {
					readCheck = hf.checkbox("read_perm" + permid, "yes", "", false);
				}
				r.addElement(hf.cell().addElement(readCheck));
				
			} while (perms.next());
			Row buttonRow = hf.row();
			add2ActionButtonsTableTo(hf, buttonRow, "Edit", "Delete");
			table.addElement(buttonRow);
		}
		// The connection is reached through the result set's statement and closed only after every
		// row has been read.
		perms.getStatement().getConnection().close();

		//Add a permission form
		contentTable.addElement(sectionHeader(hf, "Add A Permission"));
		
		Row addPermRow = hf.row();
		contentTable.addElement(addPermRow);
		FormElement addPerm = hf.form("groupPermissions", "post");
		addPerm.addAttribute("name", "AddCredPermForm");
		addPerm.addAttribute("onSubmit", "return validateAddGroupPermForm(this)");
		addPerm.addElement(hf.hidden("credid", credid));
		// A new permission always grants read, because this hidden value is the only read_perm the
		// Add branch receives.
		addPerm.addElement(hf.hidden("read_perm", "yes"));
		//append a table
		TableElement addPermTable = hf.table("addPermTable");
		addPermTable.addAttribute("class", "table50");
		addPerm.addElement(addPermTable);
		addPermRow.addElement(hf.cell().addElement(addPerm));
	
		//Give read permission to
		RadioButtonElement nameType = hf.radioButton("nameType");
		Row definedRoleRow = hf.row();
		Cell label = hf.cell();
		definedRoleRow.addElement(label.addElement(hf.label("Give read permission to ")));
		
 		// The DefinedRole radio button is preselected through its checked attribute.
 		nameType = hf.radioButton("nameType");
		nameType.addAttribute("value", "DefinedRole");
		nameType.addAttribute("checked", null);
		definedRoleRow.addElement(hf.cell().addElement(nameType).addElement(hf.label("A group already defined:")));
		//append a defined roles selection box
		SelectElement defRoles = hf.select("definedRoles", false);
		// The empty value makes the Add branch reject a submission where no defined group was
		// chosen.
		defRoles.addElement(hf.option("-- None Selected --").addAttribute("value", ""));
		//append all group name options
		Iterator definedRoles = user.getDefinedRoles();
		defRoles.addOptions(definedRoles);
		Cell rolenameInput  = hf.cell();
		rolenameInput.addAttribute("colspan", "2");
		rolenameInput.addElement(hf.label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));	
		definedRoleRow.addElement(rolenameInput.addElement(defRoles));		
		
		Row newRoleRow = hf.row();
		Cell nullCell = hf.cell();
		newRoleRow.addElement(nullCell.addElement(hf.label("&nbsp;")));
		
		nameType = hf.radioButton("nameType");
		nameType.addAttribute("value", "NewRole");
		newRoleRow.addElement(hf.cell().addElement(nameType).addElement(hf.label("A group to be defined:")));
		TextElement newrolename = hf.text("newRoles");
		Cell newRoleInput  = hf.cell();
		newRoleInput.addAttribute("colspan", "2");
		newRoleInput.addElement(hf.label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));	
		newRoleRow.addElement(newRoleInput.addElement(newrolename));
		
		addPermTable.addElement(definedRoleRow);
		addPermTable.addElement(newRoleRow);
		

		
		//create action buttons
		Row buttonRow = hf.row();
		Cell addBtnCell = hf.cell();
		buttonRow.addElement(addBtnCell.addElement(hf.submit("action", "Add")));
		addPermTable.addElement(buttonRow); 


		addCopyRight(hf,outerTable);
		
		body.addElement(outerTable);		
		

		//output the web page
		response.setContentType("text/html");
		h.output(response.getWriter());
	}
		
	/**
	 * The insert runs only when no row already matches all four columns; for example, adding the
	 * same receiver twice to one group fails the second time.
	 */
	private void addPermission(String issuerid, String rolename, String receiver, String readPerm)
		throws SQLException {
		Connection conn = LoadDriver.getConnection();
		
		//first check for existing duplicates
		PreparedStatement duplicates = conn.prepareStatement(
  		"select * from credential_permissions where issuerid=? and rolename=? and receiver=? and read_perm=?");
		
		duplicates.setString(1, issuerid);
		duplicates.setString(2, rolename);
		duplicates.setString(3, receiver);
		duplicates.setString(4, readPerm);
		
		PreparedStatement insertion = conn.prepareStatement(
		"insert into credential_permissions(issuerid, rolename, receiver, read_perm) values(?, ?, ?, ?) ");
		insertion.setString(1, issuerid);
		insertion.setString(2, rolename);
		insertion.setString(3, receiver);
		insertion.setString(4, readPerm);
		
		// The duplicate query runs before the prepared insertion executes, so on a match the
		// connection is closed and nothing is written.
		ResultSet duplication = duplicates.executeQuery();
		if (duplication.next()) {
			conn.close();
			throw new SQLException("Cannot add duplicate permissions");
		}
		
		insertion.executeUpdate();
		conn.close();
		}
	
	/**
	 * Succeeds only when a row matches the permid together with this issuer and group name; the
	 * result is read before the connection closes, then the exception is thrown.
	 */
	private void requirePermissionOfGroup(String permid, String issuerid, String rolename)
		throws SQLException, ResourceNotFoundException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement query = conn.prepareStatement(
		"select permid from credential_permissions where permid=? and issuerid=? and rolename=?");
		query.setString(1, permid);
		query.setString(2, issuerid);
		query.setString(3, rolename);
		ResultSet found = query.executeQuery();
		boolean isOfGroup = found.next();
		conn.close();
		if (!isOfGroup)
			throw new ResourceNotFoundException("Permission not found for this credential.");
	}

	/**
	 * Deletes by permid alone, so callers rely on requirePermissionOfGroup having run first.
	 */
	private void deletePermission(String permid)
		throws SQLException {

			Connection conn = LoadDriver.getConnection();
			PreparedStatement del = conn.prepareStatement("delete from credential_permissions where permid=?");
			del.setString(1, permid);
			del.executeUpdate();
			conn.close();
		}


	/**
	 * Overwrites read_perm for one permid; handlePost passes "yes" or "no".
	 */
	private void updatePermission(String permid, String readPerm)
		throws SQLException {

			Connection conn = LoadDriver.getConnection();
			PreparedStatement update = conn.prepareStatement("update credential_permissions set read_perm=? where permid=?");
			update.setString(1, readPerm);
			update.setString(2, permid);
			
			update.executeUpdate();
			conn.close();
		}
}
