/*
 * Lets a file's owner view and change the permission rows stored for that file. A GET builds one
 * HTML page, and each of its forms posts back to filePermissions: an optional remote-privilege
 * form, a list of existing permissions with per-row checkboxes, a form for the permission
 * inherited from the parent, and a form to add a permission. A POST checks ownership and picks a
 * JDBC helper from the "action" parameter. It calls file.resetPermission() after each change to
 * file_permissions rows, then redirects to the GET page with the same fileid and lockerid. Each
 * helper opens its own connection through LoadDriver. Rows whose rolename equals CredUtils.DAD
 * hold the permission inherited from the parent and are handled apart from the others.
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

/**
 * Servlet responsible for handling file permissions, both printing the
 * information and possible forms to edit/add permissions, and receiving the
 * corresponding post requests.
 */
public class FilePermissionServlet extends AuthenticatedServlet {

  /**
   * Handles one form submission. The owner check runs before any database write, so a non-owner
   * gets an AccessException and nothing changes. A missing or unrecognised action skips every
   * branch and only redirects.
   */
  public void handlePost(HttpServletRequest request,
      HttpServletResponse response) throws SQLException, IOException,
      AccessException, ResourceNotFoundException, UserNotFoundException,
      CannotAddCredentialException {
    UserInfo user = this.getUserInfo();
    String action = request.getParameter("action");
    // Lowercasing lets the "Set Privilege" button value from the GET page match the exact "set
    // privilege" comparison below; the other branches compare case-insensitively anyway.
    if (action != null)
      action = action.toLowerCase();
    String currentFileID = request.getParameter("fileid");
    String currentLockerID = request.getParameter("lockerid");

    UFile file = LockerFactory.getFile(currentFileID);
    if (!user.equals(file.getOwner()))
      throw new AccessException(AccessType.WRITE, "Permission denied.");

    // Writes the raccess column of the files table itself, not a file_permissions row, and is not
    // followed by resetPermission. It is tested separately, before the if/else chain that follows.
    if (action != null && action.equals("set privilege")) {
      String raccess = request.getParameter("raccess");
      // A browser sends no parameter for an unchecked checkbox, so a missing value means the box
      // was cleared and is stored as "no". The same defaulting is used in every branch below.
      if (raccess == null)
        raccess = "no";
      Connection con = LoadDriver.getConnection();
      PreparedStatement ps = con
          .prepareStatement("UPDATE files SET raccess=? WHERE fileid=?");
      ps.setString(1, raccess);
      ps.setString(2, currentFileID);
      ps.executeUpdate();
      con.close();
    }
    // Adds a permission for an existing group or for a new group that is created first. Both
    // choices require a non-empty group name.
    if (action != null && action.equalsIgnoreCase("add")) {
      String nameType = request.getParameter("nameType");
      String definedRoles = request.getParameter("definedRoles");
      String newRoles = request.getParameter("newRoles");
      String read_perm = request.getParameter("read_perm");
      String delete_perm = request.getParameter("delete_perm");
      String upload_perm = request.getParameter("upload_perm");
      String raccess = request.getParameter("raccess");
      if (read_perm == null)
        read_perm = "no";
      if (delete_perm == null)
        delete_perm = "no";
      if (upload_perm == null)
        upload_perm = "no";
      if (raccess == null)
        raccess = "no";

      String issuerId = user.getUid();
      String rolename = null;

      // nameType comes from the add form's radio buttons, where DefinedRole is checked by default.
      if (nameType.equals("DefinedRole")) {
        rolename = definedRoles;
        // The defined-roles select offers an empty "-- None Selected --" option, so choosing it
        // with DefinedRole ends here with an IllegalArgumentException.
        if (rolename == null || rolename.length() == 0)
          throw new IllegalArgumentException("Group name cannot be "
              + "an empty string. ");
      } else if (nameType.equals("NewRole")) {
        rolename = newRoles;
        if (rolename == null || rolename.length() == 0)
          throw new IllegalArgumentException("Group name cannot be "
              + "an empty string. ");
        // If this is a totally new group, we create new group for the user
        CredUtils.addACredential(issuerId, rolename, issuerId, CredUtils.EMPTY,
            CredUtils.SELF);
        // Reloads the user's defined roles so the newly created group appears in the select on the
        // next page load.
        user.updateDefinedRoles();
      }

      // The owner's uid is stored as the entityid. An identical existing row makes addAPermission
      // throw SQLException instead of inserting.
      addAPermission(currentFileID, issuerId, rolename, read_perm, delete_perm,
          upload_perm, raccess);
      // Called after every change to file_permissions rows in this chain, so the file's permission
      // object is rebuilt from the rows just written.
      file.resetPermission();
    } else if (action != null && action.equalsIgnoreCase("Delete")) {
      // permid is the value of the radio button selected in the existing-permissions list. The
      // delete also matches fileid, so a permid belonging to another file removes nothing.
      String permid = request.getParameter("permid");
      deleteAPermission(permid, currentFileID);
      file.resetPermission();

    } else if (action != null && action.equalsIgnoreCase("Edit")) {
      // Edit updates the single row chosen by the radio button, reading only that row's
      // checkboxes.
      String permid = request.getParameter("permid");
      // each listed permission has its own boxes, named after it
      String read_perm = request.getParameter("read_perm" + permid);
      // With permid 42 these read "upload_perm42" and so on, matching the names the GET page gives
      // each listed row.
      String upload_perm = request.getParameter("upload_perm" + permid);
      String delete_perm = request.getParameter("delete_perm" + permid);
      String raccess = request.getParameter("raccess" + permid);
      if (read_perm == null)
        read_perm = "no";
      if (upload_perm == null)
        upload_perm = "no";
      if (delete_perm == null)
        delete_perm = "no";
      if (raccess == null)
        raccess = "no";

      updateAPermission(permid, currentFileID, read_perm, upload_perm, delete_perm, raccess);
      file.resetPermission();

    } else if (action != null
        && action.equalsIgnoreCase("update permission inheritance")) {
      String read_perm = request.getParameter("read_perm");
      String upload_perm = request.getParameter("upload_perm");
      String delete_perm = request.getParameter("delete_perm");
      String raccess = request.getParameter("raccess");
      if (read_perm == null)
        read_perm = "no";
      if (upload_perm == null)
        upload_perm = "no";
      if (delete_perm == null)
        delete_perm = "no";
      if (raccess == null)
        raccess = "no";
      updateInheritedPermission(currentFileID, read_perm, upload_perm,
          delete_perm, raccess);
      file.resetPermission();
    }

    // Redirecting after the POST makes a browser reload repeat the GET, not the change. The two
    // ids are appended to the query string exactly as received.
    response.sendRedirect(response.encodeRedirectURL("filePermissions?"
        + "fileid" + "=" + currentFileID + "&" + "lockerid" + "="
        + currentLockerID));
  }

  public void handleGet(HttpServletRequest request,
      HttpServletResponse response) throws SQLException, IOException,
      AccessException, ResourceNotFoundException, UserNotFoundException {
    HTMLFactory hf = HTMLFactory.getInstance();
    // Begin the web page
    HTML h = hf.html("File Permission page");
    h.getHead();
    BodyElement body = h.getBody();

    UserInfo user = this.getUserInfo();
    String currentFileID = request.getParameter("fileid");
    String currentLockerID = request.getParameter("lockerid");

    UFile file = LockerFactory.getFile(currentFileID);
    // The locker is used only to draw the tree.
    Locker locker = LockerFactory.getLocker(currentLockerID);
    if (!user.equals(file.getOwner())) {
      // Sends a non-owner to the listing of the file's parent locker instead of showing an error.
      response.sendRedirect(response.encodeRedirectURL("lockers?lockerid="
          + file.getParentId()));
      return;
    }

    // == Add an Outer table.
    TableElement outerTable = getOuterTable(hf);
    // The add bar table
    addBarTable(hf, user, outerTable, OTHER);

    TableElement contentTable = addContentTable(hf, outerTable);

    // The tree table
    Row treeTableRow = hf.row();
    TableElement treeTable = printTree(hf, user, locker, file, true);
    treeTableRow.addElement(hf.cell().addElement(treeTable));
    contentTable.addElement(treeTableRow);

    // Shown only when the user signed in with a certificate. The checkbox starts checked when the
    // user already holds the RACCESS privilege on this file, and the button's value becomes the
    // action "Set Privilege".
    if (user.getUsingCert()) {
      contentTable.addElement(sectionHeader(hf, "Remote Permissions"));
      Row formRow = hf.row();
      FormElement remoteForm = hf.form("filePermissions", "post");
      remoteForm.addElement(hf.hidden("fileid", currentFileID));
      remoteForm.addElement(hf.hidden("lockerid", currentLockerID));
      contentTable.addElement(formRow.addElement(hf.cell().addElement(
          remoteForm)));

      // Show the remote access privilege table
      TableElement remotePermTable = hf.table("remotePermissionTable");
      remoteForm.addElement(remotePermTable);
      Row tRow = hf.row();
      remotePermTable.addElement(tRow);
      tRow.addElement(hf.cell().addElement(
          hf.checkbox("raccess", "yes",
              "Allow me to access this file remotely",
              user.hasRemoteFilePrivilege(currentFileID, UserInfo.RACCESS, user.getUid()))));
      tRow.addElement(hf.cell().addElement(hf.submit("action", "Set Privilege")));

    }

    // The result set keeps its connection open; the connection is closed once listing is finished.
    ResultSet perms = getPermissions(currentFileID);

    contentTable.addElement(sectionHeader(hf, "Existing Permissions"));
    Row listRow = hf.row();
    contentTable.addElement(listRow);
    // Set while scanning rows, so the inherited remote-access checkbox further down takes its
    // state from the DAD row rather than from the file's permission object.
    boolean inheritedRaccess = false;
    // showing existing permissions
    while (true) {
      FormElement listForm = hf.form("filePermissions", "post");
      listForm.addAttribute("name", "ListFilePermissionsForm");
      // A client-side script runs on submit, given the permid radio group of this form.
      listForm.addAttribute("onSubmit", "return checkIfRadioSelected(this.permid)");
      listForm.addElement(hf.hidden("fileid", currentFileID));
      listForm.addElement(hf.hidden("lockerid", currentLockerID));
      TableElement filePermTable = hf.table("existingFilePermTable");
      listForm.addElement(filePermTable);

      // A row for the table header
      Row tableHeader = hf.row();
      tableHeader.addAttribute("class", "contentTableHeader");
      filePermTable.addElement(tableHeader);
      tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
      tableHeader.addElement(hf.cell().addElement(hf.label("Permission for")));
      tableHeader.addElement(hf.cell().addElement(hf.label("Read")));
      tableHeader.addElement(hf.cell().addElement(
          hf.label("Upload new version")));
      tableHeader.addElement(hf.cell().addElement(hf.label("Delete")));
      tableHeader.addElement(hf.cell().addElement(hf.label("Remote access")));

      boolean showDelete = false;
      Row r;
      RadioButtonElement radio;
      // Rows arrive sorted by rolename, so the list is alphabetical by group.
      while (perms.next()) {
        r = hf.row();
        filePermTable.addElement(r);
        String permid = perms.getString("permid");
        String rolename = perms.getString("rolename");
        String rolenameLabel;
        // Skip displaying the inherited permission when listing all the
        // permissions.
        if (rolename.equals(CredUtils.DAD)) {
          // The DAD row is not listed here. Only its raccess flag is kept, and the other inherited
          // flags are read from the file's permission object later.
          inheritedRaccess = perms.getString("raccess").equalsIgnoreCase("yes");
          continue;
        }
        // Becomes true once any non-DAD row is seen. A file whose only row is the DAD row
        // therefore gets the reminder instead of the list form.
        showDelete = true;
        boolean read = perms.getString("read_perm").equalsIgnoreCase("yes");
        boolean delete = perms.getString("delete_perm").equalsIgnoreCase("yes");
        boolean upload = perms.getString("upload_perm").equalsIgnoreCase("yes");
        boolean raccess = perms.getString("raccess").equalsIgnoreCase("yes");

        Checkbox readCheck = null, uploadCheck = null, deleteCheck = null, raccessCheck = null;
        // All rows share the radio name permid, so only one can be selected, and its value tells
        // handlePost which row to edit or delete.
        radio = hf.radioButton("permid");
        r.addElement(hf.cell().addElement(radio));
        radio.addAttribute("value", permid);
        // Group names are typed by users when a new group is created, so the name is escaped
        // before it is placed in the page as a label.
        rolenameLabel = MessageServlet.escapeHtml(rolename);

        r.addElement(hf.cell().addElement(hf.label(rolenameLabel)));
        // Each checkbox name has the row's permid appended, so every row's boxes stay distinct
        // inside the one shared form.
        if (read)
          readCheck = hf.checkbox("read_perm" + permid, "yes", "", true);
        else
          readCheck = hf.checkbox("read_perm" + permid, "yes", "", false);
        if (upload)
          uploadCheck = hf.checkbox("upload_perm" + permid, "yes", "", true);
        else
          uploadCheck = hf.checkbox("upload_perm" + permid, "yes", "", false);
        if (delete)
          deleteCheck = hf.checkbox("delete_perm" + permid, "yes", "", true);
        else
          deleteCheck = hf.checkbox("delete_perm" + permid, "yes", "", false);
        if (raccess)
          raccessCheck = hf.checkbox("raccess" + permid, "yes", "", true);
        else
          raccessCheck = hf.checkbox("raccess" + permid, "yes", "", false);
        r.addElement(hf.cell().addElement(readCheck));
        r.addElement(hf.cell().addElement(uploadCheck));
        r.addElement(hf.cell().addElement(deleteCheck));
        r
            .addElement(hf.cell().addElement(raccessCheck));
      }

      Row buttonRow;
      if (showDelete) {
        buttonRow = hf.row();
        // Passes the labels Edit and Delete, which are the action names that handlePost compares
        // against.
        add2ActionButtonsTableTo(hf, buttonRow, "Edit", "Delete");
        filePermTable.addElement(buttonRow);
        listRow.addElement(hf.cell().addElement(listForm));
        break;
      } else {
        TableElement reminderTable = hf.table("reminderTable");
        reminderTable.addAttribute("class", "table20");
        reminderTable.addElement(getReminderRow(hf,
            "No permissions have been specified for the current file."));
        listRow.addElement(hf.cell().addElement(reminderTable));
        break;
      }
    }
    // Closes the connection that getPermissions left open behind the result set.
    perms.getStatement().getConnection().close();

    // Show Inherited permissions
    contentTable.addElement(sectionHeader(hf, "Permissions Inherited From Parent"));
    Row inheritedPermRow = hf.row();
    contentTable.addElement(inheritedPermRow);
    FormElement inheritedPerms = hf.form("filePermissions", "post");
    inheritedPerms.addElement(hf.hidden("fileid", currentFileID));
    inheritedPerms.addElement(hf.hidden("lockerid", currentLockerID));
    // The hidden action field lets the plain Update button submit without a value of its own.
    inheritedPerms.addElement(hf.hidden("action",
        "update permission inheritance"));
    TableElement inheritedPermsTable = hf.table("inheritedPermsTable");
    inheritedPerms.addElement(inheritedPermsTable);
    inheritedPermRow.addElement(hf.cell().addElement(inheritedPerms));

    Row r = hf.row();
    // Read, upload and delete start from the inherited flags of the file's permission object,
    // while remote access uses the raccess value taken from the DAD row above.
    Checkbox inheritedRead = hf.checkbox("read_perm", "yes",
        "Inherited read", false);
    if (file.getPermission().inheritedRead()) {
      inheritedRead = hf.checkbox("read_perm", "yes",
          "Inherited read", true);
    }
    Checkbox inheritedUpload = hf.checkbox("upload_perm", "yes",
        "Inherited upload", false);
    if (file.getPermission().inheritedUpload()) {
      inheritedUpload = hf.checkbox("upload_perm", "yes",
          "Inherited upload", true);

    }
    Checkbox inheritedDelete = hf.checkbox("delete_perm", "yes",
        "Inherited delete", false);
    if (file.getPermission().inheritedDelete()) {
      inheritedDelete = hf.checkbox("delete_perm", "yes",
          "Inherited delete", true);
    }
    Checkbox inheritedRemote = hf.checkbox("raccess", "yes",
        "Inherited remote access", inheritedRaccess);

    r.addElement(hf.cell().addElement(inheritedRead));
    r.addElement(hf.cell().addElement(inheritedDelete));
    r.addElement(hf.cell().addElement(inheritedRemote));
    r.addElement(hf.cell().addElement(inheritedUpload));
    inheritedPermsTable.addElement(r);

    Row buttonRow = hf.row();
    buttonRow.addElement(hf.cell().addElement(hf.submit("Update")));
    inheritedPermsTable.addElement(buttonRow);

    // Add new permission
    contentTable.addElement(sectionHeader(hf, "Add A Permission"));
    Row addPermRow = hf.row();
    contentTable.addElement(addPermRow);
    FormElement addPerm = hf.form("filePermissions", "post");
    addPerm.addAttribute("name", "AddFilePermForm");
    addPerm.addAttribute("onSubmit", "return validateAddFilePermForm(this)");
    addPerm.addElement(hf.hidden("lockerid", currentLockerID));
    addPerm.addElement(hf.hidden("fileid", currentFileID));
    TableElement addPermTable = hf.table("addPermTable");
    addPerm.addElement(addPermTable);
    addPermRow.addElement(hf.cell().addElement(addPerm));

    RadioButtonElement nameType = hf.radioButton("nameType");
    Row definedRoleRow = hf.row();
    Cell label = hf.cell();
    definedRoleRow.addElement(label.addElement(hf
        .label("Give permission to ")));
    nameType = hf.radioButton("nameType");
    nameType.addAttribute("value", "DefinedRole");
    // DefinedRole starts checked, so nameType is always sent unless the page is altered.
    nameType.addAttribute("checked", "true");
    Cell label2 = hf.cell();
    label2.addAttribute("colspan", "2");
    definedRoleRow.addElement(label2.addElement(nameType).addElement(
        hf.label("A group already defined:")));
    SelectElement defRoles = hf.select("definedRoles", false);
    // The empty value is what triggers the empty-name IllegalArgumentException in handlePost.
    defRoles.addElement(hf.option("-- None Selected --").addAttribute("value", ""));
    Iterator definedRoles = user.getDefinedRoles();
    defRoles.addOptions(definedRoles);
    Cell rolenameInput = hf.cell();
    rolenameInput.addAttribute("colspan", "2");
    rolenameInput.addElement(hf
        .label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));
    definedRoleRow.addElement(rolenameInput
        .addElement(defRoles));

    Row newRoleRow = hf.row();
    newRoleRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
    nameType = hf.radioButton("nameType");
    nameType.addAttribute("value", "NewRole");
    label2 = hf.cell();
    label2.addAttribute("colspan", "2");
    newRoleRow.addElement(label2.addElement(nameType).addElement(
        hf.label("A group to be defined:")));
    TextElement newrolename = hf.text("newRoles");
    Cell newRoleInput = hf.cell();
    newRoleInput.addAttribute("colspan", "2");
    newRoleInput.addElement(hf
        .label("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));
    newRoleRow.addElement(newRoleInput.addElement(newrolename));
    r = hf.row();
    // New permissions default to read and remote access granted, and upload and delete withheld.
    Checkbox raccess = hf.checkbox("raccess", "yes", "Access remotely", true);
    Checkbox read = hf.checkbox("read_perm", "yes", "Read file", true);
    Checkbox upload = hf.checkbox("upload_perm", "yes", "Upload new versions of file", false);
    Checkbox delete = hf.checkbox("delete_perm", "yes", "Delete file", false);
    r.addElement(hf.cell().addElement(hf.label("Allow this user or group to ")));
    r.addElement(hf.cell().addElement(read));
    r.addElement(hf.cell().addElement(delete));
    r.addElement(hf.cell().addElement(upload));
    r.addElement(hf.cell().addElement(raccess));
    addPermTable.addElement(definedRoleRow);
    addPermTable.addElement(newRoleRow);

    addPermTable.addElement(r);
    buttonRow = hf.row();
    // The button's value "Add" becomes the action matched by the add branch of handlePost.
    buttonRow.addElement(hf.cell().addElement(hf.submit("action", "Add")));
    addPermTable.addElement(buttonRow);

    // Finalize the page
    addCopyRight(hf, outerTable);
    body.addElement(outerTable);
    // The content type is set before getWriter is called, so the writer uses that setting.
    response.setContentType("text/html");
    h.output(response.getWriter());
  }

  /**
   * Adds a file permission the owner gives to another user or group.
   * Refuses to add an identical duplicate.
   * 
   * @param fileid
   *          The file id.
   * @param issuerId
   *          The id of the owner.
   * @param rolename
   *          The role to be given permissions either read, upload or delete
   * @param readPerm
   *          The read permission.
   * @param deletePerm
   *          The delete permission.
   * @param uploadPerm
   *          The upload permission.
   * @param raccess The remote access
   */
  public static void addAPermission(String fileid, String issuerId,
      String rolename, String readPerm, String deletePerm, String uploadPerm,
      String raccess) throws SQLException {
    // The duplicate check matches all seven columns. Only an exact copy is refused, so the same
    // group with different flags, for example read "yes" and then read "no", gets a second row.
    Connection conn = LoadDriver.getConnection();
    PreparedStatement stmt = conn
        .prepareStatement("select * from file_permissions where fileid=? and entityid=? and rolename=? and read_perm=? and delete_perm=? and upload_perm=? and raccess=?");
    stmt.setString(1, fileid);
    stmt.setString(2, issuerId);
    stmt.setString(3, rolename);
    stmt.setString(4, readPerm);
    stmt.setString(5, deletePerm);
    stmt.setString(6, uploadPerm);
    stmt.setString(7, raccess);
    ResultSet duplicates = stmt.executeQuery();
    if (duplicates.next()) {
      // Closes the connection before throwing, because the exception skips the close at the end of
      // the method.
      conn.close();
      throw new SQLException("Cannot add duplicate permission to this file.");
    }

    // Reuses the same connection for the insert. permid is not supplied, so it is assigned by the
    // database.
    stmt = conn
        .prepareStatement("insert into file_permissions (fileid, entityid, rolename, read_perm, delete_perm, upload_perm, raccess) values(?, ?, ?, ?, ?, ?, ?)");
    stmt.setString(1, fileid);
    stmt.setString(2, issuerId);
    stmt.setString(3, rolename);
    stmt.setString(4, readPerm);
    stmt.setString(5, deletePerm);
    stmt.setString(6, uploadPerm);
    stmt.setString(7, raccess);
    stmt.executeUpdate();
    conn.close();
  }

  /**
   * Get the list of the permissions of this file.
   * 
   * @param fileid
   *          The file id.
   * @return The result set of the permissions of this file.
   * @throws SQLException
   */
  private ResultSet getPermissions(String fileid) throws SQLException {
    // The caller must close the connection, reached through the result set's statement, when it is
    // done with the rows; handleGet does this after listing.
    Connection conn = LoadDriver.getConnection();
    PreparedStatement stmt = conn
        .prepareStatement("select * from file_permissions where fileid=? order by rolename");
    stmt.setString(1, fileid);
    return stmt.executeQuery();
  }

  /**
   * After the user edits an existing permission, the new one will bring the
   * permissions in the database.
   * 
   * @param permid
   *          the permission id
   * @param fileid
   *          the file that the permission must belong to
   * @param readPerm
   *          the new value for read
   * @param uploadPerm
   *          the new value for upload
   * @param deletePerm
   *          the new value for delete
   * 
   * @param raccess The new remote access
   */
  private void updateAPermission(String permid, String fileid, String readPerm,
      String uploadPerm, String deletePerm, String raccess) throws SQLException {
    // Matches on both permid and fileid, so an id from another file updates no rows. The update
    // changes only the four flags and leaves the rolename unchanged.
    Connection conn = LoadDriver.getConnection();
    PreparedStatement stmt = conn
        .prepareStatement("update file_permissions set read_perm=?, upload_perm=?, delete_perm=?, raccess=?   where permid=? and fileid=?");
    stmt.setString(1, readPerm);
    stmt.setString(2, uploadPerm);
    stmt.setString(3, deletePerm);
    stmt.setString(4, raccess);
    stmt.setString(5, permid);
    stmt.setString(6, fileid);
    stmt.executeUpdate();
    conn.close();
  }

  /**
   * Deletes a file specific permission, if it belongs to the file.
   * 
   * @param permid
   * @param fileid
   * @throws SQLException
   */
  private void deleteAPermission(String permid, String fileid) throws SQLException {
    // Zero matching rows is not an error; the method simply returns.
    Connection conn = LoadDriver.getConnection();
    PreparedStatement stmt = conn
        .prepareStatement("delete from file_permissions where permid=? and fileid=?");
    stmt.setString(1, permid);
    stmt.setString(2, fileid);
    stmt.executeUpdate();
    conn.close();

  }

  /**
   * Updates the permission the file inherits from its parent.
   * 
   * @param fileid
   *          the file id
   * @param readPerm
   *          the new value for read
   * @param uploadPerm
   *          the new value for upload
   * @param deletePerm
   *          the new value for delete
   * 
   * @param raccess The new remote access.
   * @throws SQLException
   */
  private void updateInheritedPermission(String fileid, String readPerm,
      String uploadPerm, String deletePerm, String raccess) throws SQLException {
    // Updates every row of this file whose rolename is CredUtils.DAD. If no such row exists,
    // nothing is inserted and the call has no effect.
    Connection conn = LoadDriver.getConnection();
    PreparedStatement stmt = conn
        .prepareStatement("update file_permissions set read_perm=?, upload_perm=?, delete_perm=?, raccess=? where fileid=? and rolename=?");
    stmt.setString(1, readPerm);
    stmt.setString(2, uploadPerm);
    stmt.setString(3, deletePerm);
    stmt.setString(4, raccess);
    stmt.setString(5, fileid);
    stmt.setString(6, CredUtils.DAD);
    stmt.executeUpdate();
    conn.close();
  }
}
