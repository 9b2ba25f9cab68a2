/*
 * Serves the page where a locker's owner lists, edits, deletes and adds rows of the
 * locker_permissions table, and sets which rights pass down from the parent locker. A GET renders
 * three forms; a POST from any of them is dispatched on its action parameter to one of the JDBC
 * helpers below, after which locker.resetPermission is called and the browser is redirected back
 * to the GET page. The two halves depend on shared field names: the list form suffixes each
 * checkbox and quota box with its permid, and the Edit branch rebuilds those names to read them
 * back. Both requests turn away anyone other than the locker's owner.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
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

public class LockerPermissionServlet extends AuthenticatedServlet {

	/**
	 * The owner check runs before the action is read, so every branch, including an unknown or
	 * missing action, is guarded and ends in the same redirect.
	 */
	public void handlePost(HttpServletRequest request, HttpServletResponse response)
		    throws SQLException, IOException, AccessException, ResourceNotFoundException,
			   UserNotFoundException, CannotAddCredentialException {
		UserInfo user = getUserInfo();
		
		String action = request.getParameter("action");
		String currentLockerID = request.getParameter("lockerid");
		Locker locker = LockerFactory.getLocker(currentLockerID);
		if (!user.equals(locker.getOwner()))
			throw new AccessException(AccessType.WRITE, "Permission denied.");
		
		// The add form's submit button sends action=Add, which matches here because the comparison
		// ignores case.
		if (action != null && action.equalsIgnoreCase("add")){
			String read_perm = request.getParameter("read_perm");
			String delete_perm = request.getParameter("delete_perm");
			String upload_perm = request.getParameter("upload_perm");
			String sublocker_perm = request.getParameter("sublocker_perm");

			String quota = request.getParameter("quota");
			String nameType = request.getParameter("nameType");
			String newRole = request.getParameter("newRoles");
			String definedRole = request.getParameter("definedRoles");
			String issuerId = user.getUid();
			String rolename = null;
			
			// A browser does not send an unchecked checkbox, so a missing or empty flag is stored
			// as no, keeping every stored flag at either yes or no.
			if (read_perm == null || read_perm.equals(""))
				read_perm = "no";
			
			if (delete_perm == null || delete_perm.equals(""))
				delete_perm = "no";
			
			if (upload_perm == null || upload_perm.equals(""))
			  upload_perm = "no";

			if (sublocker_perm == null || sublocker_perm.equals(""))
			  sublocker_perm = "no";
			
			// DefinedRole takes the name chosen from the drop-down, whose placeholder option has
			// an empty value and is rejected below; NewRole takes the typed name and first creates
			// that role.
			if (nameType.equals("DefinedRole")){
				rolename = definedRole;
				if (rolename == null || rolename.length() == 0)
					throw new IllegalArgumentException("Group name cannot be an empty string. ");
			}else if (nameType.equals("NewRole")) {
				rolename = newRole;
				if (rolename == null || rolename.length() == 0)
					throw new IllegalArgumentException("Group name cannot be an empty string. ");
				
				//create this role, issued by user himself
				CredUtils.addACredential(issuerId,
							 rolename, 
							 issuerId, 
							 CredUtils.EMPTY, 
							 CredUtils.SELF);
				// This runs only after the new role's credential has been added, so it sees that
				// credential.
				user.updateDefinedRoles();
			}
			
			// The permission is always recorded as issued by the current user, who is the owner;
			// quota is passed through as the raw form text.
			addAPermission(currentLockerID, issuerId, rolename, read_perm, delete_perm, sublocker_perm, quota, upload_perm);

			//reset lockerpermissions for this locker, so the added perms could be effected right after they are being added			
			locker.resetPermission(); 
		}else if (action != null && action.equalsIgnoreCase("delete")){
			// Deletion uses the permid of the selected radio button; because deleteAPermission
			// also matches lockerid, a permid from another locker deletes nothing.
			String permid = request.getParameter("permid");
			deleteAPermission(permid, currentLockerID);
			locker.resetPermission();
		}else if (action != null && action.equalsIgnoreCase("Edit")) {
			// For example, permid 7 reads read_perm7, upload_perm7, delete_perm7, sublocker_perm7
			// and quota7, the names handleGet gave that row.
			String permid = request.getParameter("permid");
			// each listed permission has its own fields, named after it
			String read_perm = request.getParameter("read_perm" + permid);
			String upload_perm = request.getParameter("upload_perm" + permid);
			String delete_perm = request.getParameter("delete_perm" + permid);	
			String sublocker_perm = request.getParameter("sublocker_perm" + permid);
			String quota = request.getParameter("quota" + permid);
			
			// Only null is mapped to no here, since an unchecked box is simply absent from the
			// post.
			if (read_perm == null)
				read_perm = "no";
			if (upload_perm == null)
			  upload_perm = "no";
			
			if (delete_perm == null)
				delete_perm = "no";

			if (sublocker_perm == null)
			  sublocker_perm = "no";
			
			updateAPermission(permid, currentLockerID, read_perm, upload_perm, delete_perm, sublocker_perm, quota);
			

			// Each write branch resets the locker's permission so that the next check rebuilds it
			// from the table.
			locker.resetPermission();

		}else if (action != null && action.equalsIgnoreCase("update permission inheritance")) {
			
			// These names match the inheritance form's checkboxes, and the values are written onto
			// the locker's DAD row.
			String read_perm = request.getParameter("read_perm");
			String delete_perm = request.getParameter("delete_perm");
			String upload_perm = request.getParameter("upload_perm");

			if (read_perm == null)
				read_perm = "no";
			
			if (delete_perm == null)
				delete_perm = "no";
			if (upload_perm == null)
			  upload_perm = "no";

			updateInheritedPermission(currentLockerID, read_perm, delete_perm, upload_perm);
			locker.resetPermission();
		}
		
		// Every post, whichever branch ran, ends in a redirect to the GET page, so reloading the
		// page afterwards repeats the GET rather than the form submission.
		response.sendRedirect(response.encodeRedirectURL("lockerPermissions?lockerid=" + currentLockerID));
	}
	/**
	 * Builds the page from top to bottom: the locker tree, the existing permission rows, the
	 * inheritance form for lockers below the first level and the add form, then writes the HTML.
	 */
	public void handleGet(HttpServletRequest request,
				 HttpServletResponse response)
		    throws SQLException, IOException, AccessException,
			   ResourceNotFoundException, UserNotFoundException {
		UserInfo user = getUserInfo();
		String currentLockerID = request.getParameter("lockerid");
		
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Locker permission page");		
		BodyElement body = h.getBody();
		h.getHead();		

		Locker locker = LockerFactory.getLocker(currentLockerID);
		
		// redirect to the lockers page if the user is not the owner of current locker
		if (!user.equals(locker.getOwner())) {
			response.sendRedirect(response.encodeRedirectURL("lockers?lockerid=" + currentLockerID));
			return;
		}
		
		TableElement outerTable = getOuterTable(hf); 
		addBarTable(hf, user, outerTable, OTHER);

		//////////////////////////Content table starts
		TableElement contentTable = addContentTable(hf, outerTable);
		//print the list of locker at the top of the content table
		
		Row treeTableRow = hf.row();		
		TableElement treeTable = printTree(hf, user, locker, null, true);
		treeTableRow.addElement(hf.cell().addElement(treeTable));		
		contentTable.addElement(treeTableRow);
		
		//print the current lockerpermission list.
		contentTable.addElement(sectionHeader(hf, "Existing Permissions"));
		
		// The returned result set keeps its connection open; that connection is closed after the
		// loop, through the statement.
		ResultSet perms = getPermissions(currentLockerID);
		

		Row listRow = hf.row();
		contentTable.addElement(listRow);

		FormElement listForm = hf.form("lockerPermissions", "post");
		listForm.addAttribute("name", "ListLockerPermissionsForm");
		// The browser submits this form only when the script returns true; it is given the permid
		// radio group.
		listForm.addAttribute("onSubmit", "return checkIfRadioSelected(this.permid)");
		
		listForm.addElement(hf.hidden("lockerid", currentLockerID));

		TableElement lockerPermTable = hf.table("lockerPermTable");
		listForm.addElement(lockerPermTable);
		

		Row tableHeader = hf.row();
		lockerPermTable.addElement(tableHeader);
		tableHeader.addAttribute("class", "contentTableHeader");
		tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		tableHeader.addElement(hf.cell().addElement(hf.label("Permissions for")));
		tableHeader.addElement(hf.cell().addElement(hf.label("Read locker")));
		tableHeader.addElement(hf.cell().addElement(hf.label("Delete locker")));
		tableHeader.addElement(hf.cell().addElement(hf.label("Upload new versions for<br>files in this locker")));
		tableHeader.addElement(hf.cell().addElement(hf.label("Create locker")));
		tableHeader.addElement(hf.cell().addElement(hf.label("Write quota")));
	

		// This becomes true once any non-DAD row is read, and it decides whether the list form
		// with its Edit and Delete buttons or a reminder is shown.
		boolean showDelete = false;

		while(perms.next()) {
		  Row r = hf.row();
		  lockerPermTable.addElement(r);
		  
		  //print the elements for the current row.
		  String permid = perms.getString("permid");
		  
		  String rolename = perms.getString("rolename");
		  
		  // DAD rows hold the inheritance flags that the section further down edits, so they are
		  // not listed as ordinary permissions here.
		  if (rolename.equals(CredUtils.DAD)){
			  continue;
		  }else{
			  showDelete = true;
		  }
		  
		  // These comparisons ignore case, unlike LockerPermission, which accepts only lower-case
		  // yes.
		  boolean read = perms.getString("read_perm").equalsIgnoreCase("yes");
		  boolean delete = perms.getString("delete_perm").equalsIgnoreCase("yes");
		  boolean upload= perms.getString("upload_perm").equalsIgnoreCase("yes");
		  boolean sublocker  = perms.getString("sublocker_perm").equalsIgnoreCase("yes");
		  String quota = perms.getString("quota");
		  Checkbox readCheck = null;
		  Checkbox uploadCheck = null;
		  Checkbox deleteCheck = null;
		  Checkbox sublockerCheck = null;
		  
		  // All rows share the radio group permid, so at most one row is selected, and its value
		  // tells the post which row the action targets.
		  RadioButtonElement radio = hf.radioButton("permid");
		  
		  r.addElement(hf.cell().addElement(radio));
		  
		  radio.addAttribute("value", permid);
		  		  
		  r.addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(rolename))));
		 
		  // Checkbox and quota names end with permid so that each row posts distinct fields, which
		  // the Edit branch of handlePost reads back with the same suffix.
		  if (read)
			  readCheck = hf.checkbox("read_perm" + permid, "yes", "", true);
		  else
			  readCheck = hf.checkbox("read_perm" + permid, "yes", "", false);
		
		  //upload_perm check box
		  if (upload)
			  uploadCheck = hf.checkbox("upload_perm" + permid, "yes", "", true);
		  else
			  uploadCheck = hf.checkbox("upload_perm" + permid, "yes", "", false);
		  
		  //delete_perm check box
		  if (delete)
			  deleteCheck = hf.checkbox("delete_perm" + permid, "yes", "", true);
		  else
			  deleteCheck = hf.checkbox("delete_perm" + permid, "yes","", false);
		  
		  //sublocker_perm check box
		  if (sublocker)
		    sublockerCheck = hf.checkbox("sublocker_perm" + permid, "yes", "", true);
		  else
		    sublockerCheck = hf.checkbox("sublocker_perm" + permid, "yes","", false);
		  
		  //quota text box, holding the current quota
		  TextElement quotaElement = hf.text("quota" + permid,  5); //quota is of length of 5, e.g. 12345
		  // The quota box is prefilled with the stored value as text.
		  quotaElement.insertText(quota);

		  // Cells are added in the header's column order, so delete comes before upload even
		  // though the checkboxes were built in a different order.
		  r.addElement(hf.cell().addElement(readCheck));
		  r.addElement(hf.cell().addElement(deleteCheck));
		  r.addElement(hf.cell().addElement(uploadCheck));
		  r.addElement(hf.cell().addElement(sublockerCheck));
		  r.addElement(hf.cell().addElement(quotaElement));
		}
		// Closes the connection opened in getPermissions, reached through the result set's
		// statement.
		perms.getStatement().getConnection().close();

		if(showDelete){
			Row buttonRow = hf.row();
			add2ActionButtonsTableTo(hf, buttonRow, "Edit", "Delete");
			lockerPermTable.addElement(buttonRow);

			listRow.addElement(hf.cell().addElement(listForm));									
		}else{
			//if there are no permissions set up, remind the user to set some up
			TableElement reminderTable = hf.table("reminderTable");
			reminderTable.addAttribute("class", "table20");
			reminderTable.addElement(getReminderRow(hf,
								"No permissions have been specified for the current locker."));
			listRow.addElement(hf.cell().addElement(reminderTable));
		}
		
		// Parent id 1 is taken as the root, per the comment below, so only deeper lockers get the
		// inheritance form.
		if (locker.getParentId() != 1) {
		  //dont print this for first level lockers
		  // (ie below root directly) 
		  contentTable.addElement(sectionHeader(hf, "Permissions Inherited From Parent"));

		  Row inheritedPermRow = hf.row();
		  contentTable.addElement(inheritedPermRow);
		  
		  // This is a separate form whose hidden action sends its post to the inheritance branch;
		  // its read_perm, delete_perm and upload_perm names do not clash with the add form's
		  // because each form posts only its own fields.
		  FormElement inheritedPerms = hf.form("lockerPermissions", "post");
		  inheritedPerms.addElement(hf.hidden("lockerid", currentLockerID));
		  inheritedPerms.addElement(hf.hidden("action", "update permission inheritance"));
		  
		  TableElement inheritedPermsTable = hf.table();
		  inheritedPerms.addElement(inheritedPermsTable);
		  
		  inheritedPermRow.addElement(hf.cell().addElement(inheritedPerms));
		  
		  Row r = hf.row();
		  
		  //set information for the inherited elements from parent locker.
		  
		  Checkbox inheritedRead = hf.checkbox("read_perm", "yes", "Inherite read", false);
		  // Each box is rebuilt in the checked state when the locker's permission reports that
		  // flag as set, so the form shows the stored inheritance.
		  if (locker.getPermission().inheritedRead()){
		    inheritedRead = hf.checkbox("read_perm", "yes", "Inherited read", true);

		  }
		  
		  Checkbox inheritedDelete = hf.checkbox("delete_perm", "yes", "Inherite delete", false);

		  if (locker.getPermission().inheritedDelete()){
		    inheritedDelete = hf.checkbox("delete_perm", "yes", "Inherited delete", true);
		  }
		  
		    Checkbox inheritedUpload = hf.checkbox("upload_perm", "yes", "Inherited upload", false);
		  if (locker.getPermission().inheritedUpload()){
		    inheritedUpload = hf.checkbox("upload_perm", "yes", "Inherited upload", true);
		  }     
		  
		  r.addElement(hf.cell().addElement(inheritedRead));
		  r.addElement(hf.cell().addElement(inheritedDelete));
		  r.addElement(hf.cell().addElement(inheritedUpload));
		  
		  inheritedPermsTable.addElement(r);
		  Row buttonRow = hf.row();
		  inheritedPermsTable.addElement(buttonRow);
		  
		  Cell btnCell = hf.cell();
		  buttonRow.addElement(btnCell.addElement(hf.submit("Update")));
		  
		}
		
		//print out option to add a new permission with the above list (contentTable)
		
		contentTable.addElement(sectionHeader(hf, "Add A Permission"));
		
		Row addPermRow = hf.row();
		contentTable.addElement(addPermRow);
		
		// The add form posts only when this validation script returns true.
		FormElement addPerm = hf.form("lockerPermissions", "post");
		addPerm.addAttribute("name", "AddLockerPermForm");
		addPerm.addAttribute("onSubmit", "return validateAddLockerPermForm(this)");
		
		addPerm.addElement(hf.hidden("lockerid", currentLockerID));

		TableElement addPermTable = hf.table("addPermTable");
		addPerm.addElement(addPermTable);
		
		addPermRow.addElement(hf.cell().addElement(addPerm));

		//set information for rolename to which the permission is assigned to
		Row definedRoleRow = hf.row();
		RadioButtonElement nameType = hf.radioButton("nameType");
		
		Cell label = hf.cell();
		definedRoleRow.addElement(label.addElement(hf.label("Give permission to ")));
		nameType = hf.radioButton("nameType");
		// DefinedRole is preselected; these radio values are the exact strings handlePost compares
		// nameType against.
		nameType.addAttribute("value", "DefinedRole");
		nameType.addAttribute("checked", "true");
		Cell label2 = hf.cell();
		label2.addAttribute("colspan", "2");
		definedRoleRow.addElement(label2.addElement(nameType).addElement(hf.label("A group already defined:")));		
				
		SelectElement defRoles = hf.select("definedRoles", false);
		// This placeholder's empty value is what handlePost rejects as an empty group name when
		// DefinedRole is chosen.
		defRoles.addElement(hf.option("-- None Selected --").addAttribute("value","")); 
		Iterator definedRoles = user.getDefinedRoles();
		defRoles.addOptions(definedRoles);
		
		Cell rolenameInput = hf.cell();
		rolenameInput.addAttribute("colspan", "2");
		rolenameInput.addElement(hf.label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));
		definedRoleRow.addElement(rolenameInput.addElement(defRoles));		
				
		Row newRoleRow = hf.row();
		newRoleRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		nameType= hf.radioButton("nameType");
		nameType.addAttribute("value", "NewRole");
		label2 = hf.cell();
		label2.addAttribute("colspan", "2");
		newRoleRow.addElement(label2.addElement(nameType).addElement(hf.label("A group to be defined:")));		
		// newRoles is the field handlePost reads for the name of a NewRole.
		TextElement newrolename = hf.text("newRoles"); 
		Cell newRoleInput = hf.cell();
		newRoleInput.addAttribute("colspan", "2");
		newRoleInput.addElement(hf.label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));
		newRoleRow.addElement(newRoleInput.addElement(newrolename));
		
		//add permission checkboxes and quota
		Row r1 = hf.row();

		// Read starts checked and the other rights start unchecked; whatever stays unchecked is
		// stored as no on add.
		Checkbox read = hf.checkbox("read_perm", "yes", "Read", true);
		Checkbox delete = hf.checkbox("delete_perm", "yes", "Delete", false);
		Checkbox upload = hf.checkbox("upload_perm", "yes", "Upload new versions", false);
		Checkbox sublocker = hf.checkbox("sublocker_perm", "yes", "Create", false);
		TextElement quota = hf.text("quota", 5); //quota is of length of 5, e.g. 12345
		

		r1.addElement(hf.cell().addElement(hf.label("Allow this user or group to ")));
		r1.addElement(hf.cell().addElement(read));
		r1.addElement(hf.cell().addElement(delete));
		r1.addElement(hf.cell().addElement(sublocker));
		r1.addElement(hf.cell().addElement(hf.label("Quota")).addElement(quota));

		Row r2 = hf.row();

		// insert a blank cell as the spacer
		r2.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		r2.addElement(hf.cell().addElement(upload));
		
		Row buttonRow = hf.row();
		Cell addBtnCell = hf.cell();
		// Only this button names the action, so the add form needs no hidden action field.
		buttonRow.addElement(addBtnCell.addElement(hf.submit("action", "Add")));			
		
		// Rows are added in display order: the role choice, the rights with quota, upload on its
		// own row, then the button.
		addPermTable.addElement(definedRoleRow)
			.addElement(newRoleRow)
			.addElement(r1)
			.addElement(r2)
			.addElement(buttonRow);



		addCopyRight(hf, outerTable);

		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}
	
	//add lockerid, issuerid, rolename, permissions and quota information to the table 
	public static void  addAPermission(String lockerid, String issuerId, String rolename, String readPerm, String deletePerm, String sublockerPerm, String quota, String uploadPerm) throws SQLException{
		// Looks for an identical row first by matching all eight columns, so only an exact repeat
		// is rejected; for example, the same role added again with delete_perm changed from no to
		// yes is inserted as a second row.
		Connection conn= LoadDriver.getConnection();
		PreparedStatement stmt = conn.prepareStatement("select * from locker_permissions where lockerid=? and entityid=? and rolename=? and read_perm=? and delete_perm=? and sublocker_perm=? and quota=? and upload_perm=?");
		stmt.setString(1, lockerid);
		stmt.setString(2, issuerId);
		stmt.setString(3, rolename);
		stmt.setString(4, readPerm);
		stmt.setString(5, deletePerm);
		stmt.setString(6, sublockerPerm);
		stmt.setString(7, quota);
		stmt.setString(8, uploadPerm);
		ResultSet duplicates = stmt.executeQuery();
		//reject duplicates
		if (duplicates.next()){
			// The connection is closed before throwing, and the duplicate reaches handlePost's
			// caller as an SQLException.
			conn.close();
			throw new SQLException("Cannot add duplicate permission to this locker");
		}
		//otherwise insert a new row into locker permission table
		stmt = conn.prepareStatement("insert into locker_permissions (lockerid, entityid, rolename, read_perm, delete_perm, sublocker_perm, quota, upload_perm) values(?, ?, ?, ?, ?, ?, ?, ?)");
		stmt.setString(1, lockerid);
		stmt.setString(2, issuerId);
		stmt.setString(3, rolename);
		stmt.setString(4, readPerm);
		stmt.setString(5, deletePerm);
		stmt.setString(6, sublockerPerm);
		stmt.setString(7, quota);
		stmt.setString(8, uploadPerm);
		stmt.executeUpdate();
		conn.close();
	}
	
	//return the current list of locker permissions under specific lockerid.
	private ResultSet getPermissions(String lockerid) throws SQLException{
		// Returns an open result set whose connection the caller owns and must close after
		// reading, as handleGet does.
		Connection conn = LoadDriver.getConnection();
		PreparedStatement stmt = conn.prepareStatement("select * from locker_permissions where lockerid=? order by rolename");
		stmt.setString(1, lockerid);
		return stmt.executeQuery();
	}
	
	/**
	 * Both permid and lockerid must match, so a permid that belongs to another locker updates
	 * nothing.
	 */
	private void  updateAPermission(String permid, String lockerid, String readPerm, String uploadPerm, String deletePerm, String sublockerPerm, String quota) throws SQLException{
		Connection conn= LoadDriver.getConnection();
		PreparedStatement stmt = conn.prepareStatement("update locker_permissions set read_perm=?, upload_perm=?, delete_perm=?, sublocker_perm=?, quota=? where permid=? and lockerid=?");
		stmt.setString(1, readPerm);
		stmt.setString(2, uploadPerm);
		stmt.setString(3, deletePerm);
		stmt.setString(4, sublockerPerm);
		stmt.setString(5, quota);
		stmt.setString(6, permid);
		stmt.setString(7, lockerid);
		stmt.executeUpdate();
		conn.close();
	}
	
	private void  deleteAPermission(String permid, String lockerid) throws SQLException{
		// Uses the same permid and lockerid pairing as the update, so only rows of the current
		// locker can be deleted.
		Connection conn= LoadDriver.getConnection();
		PreparedStatement stmt = conn.prepareStatement("delete from locker_permissions where permid=? and lockerid=?");
		stmt.setString(1, permid);
		stmt.setString(2, lockerid);
		stmt.executeUpdate();
		conn.close();
	}
	
	// updates the permission row inherited from the parent locker
	private void  updateInheritedPermission(String lockerid, String readPerm, String deletePerm, String uploadPerm) throws SQLException{
	    // Targets only this locker's rows whose rolename is DAD; if there are none, no row changes
	    // and no error is raised.
	    Connection conn= LoadDriver.getConnection();
		PreparedStatement stmt = conn.prepareStatement("update locker_permissions set read_perm=?, delete_perm=?, upload_perm=?  where lockerid=? and rolename=?");

		stmt.setString(1, readPerm);
		stmt.setString(2, deletePerm);
		stmt.setString(3, uploadPerm);
		stmt.setString(4, lockerid);
		stmt.setString(5, CredUtils.DAD);
		stmt.executeUpdate();
		conn.close();
	}
	
}
