/*
 * Lists, streams and deletes the stored old versions of a file. Each version is a row in the
 * versions table and a file at oldVersions/<fileid>/<versionid> under Resource.getPhysicalPath.
 * GET with action=list renders an HTML table whose form posts the chosen versionid back here. The
 * view action, on GET or POST, streams one version, and POST delete removes its row and file and
 * then redirects to the list. The file's checkRead or checkDelete runs before any version data is
 * read or removed, and the query helpers return open result sets whose connection the caller
 * closes.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.RadioButtonElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionsServlet extends AuthenticatedServlet {
 
    /**
     * handles POST request
     */
    public void handlePost(HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException, CannotAddCredentialException, AccessException, ResourceNotFoundException, UserNotFoundException {
        UserInfo user = getUserInfo();
        String action = request.getParameter("action");
        String fileid = request.getParameter("fileid");
        String lockerid = request.getParameter("lockerid");
        String versionid = request.getParameter("versionid");
        //invalid request
        if (action == null || action.length() == 0) {
            // A missing or empty action sends the user home instead of guessing.
            response.sendRedirect("home");
            return;
        }
        // Actions match ignoring case. Values other than view and delete fall through without
        // writing a response.
        if (action.equalsIgnoreCase("view")) {
            viewFile(request, response, fileid, versionid);
        } else if (action.equalsIgnoreCase("delete")) {
            // checkDelete runs first, so if it throws, deleteVersion is never reached and both row
            // and file stay.
            LockerFactory.getFile(fileid).checkDelete(user);
            deleteVersion(fileid, versionid);
            // Returns to the list page for the same file, with the ids put into the URL as
            // received.
            response.sendRedirect("versions?action=list&lockerid="+lockerid+"&fileid="+fileid);
        }
    }
    
    /**
    * handles GET request
    */
    public void handleGet(HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException, AccessException, ResourceNotFoundException, UserNotFoundException {

      // The page frame is built up front but is written only at the end, after the list branch
      // fills it.
      HTMLFactory hf = HTMLFactory.getInstance();
      HTML h = hf.html("Version List Page");
      h.getHead();
      BodyElement body = h.getBody();


      UserInfo user = getUserInfo();  // login check
      String fileid = request.getParameter("fileid");
      String lockerid = request.getParameter("lockerid");
      String action = request.getParameter("action");

      // add outer table
      TableElement outerTable = getOuterTable(hf);
      // add topbar table
      addBarTable(hf, user, outerTable, OTHER);

      // add content table
      TableElement contentTable = addContentTable(hf,outerTable);

      // View returns before h.output, so the frame built above is dropped and the streamed file is
      // the whole response.
      if (action != null && action.equalsIgnoreCase("view")) {
          String versionid = request.getParameter("versionid");
          viewFile(request, response, fileid, versionid);
          return;
      }
      
      if (action != null && action.equalsIgnoreCase("list")) {
          // checkRead runs before any version rows are queried.
          UFile checkFile = new UFile(fileid);
          checkFile.checkRead(user);
          String filename = checkFile.getName();
          contentTable.addElement(sectionHeader(hf, "Old Versions of " + MessageServlet.escapeHtml(filename) + ":"));
          File oldVersionsDir = checkFile.getOldVersionsDir();

          // This result set keeps its connection open until it is closed after the rows are
          // rendered.
          ResultSet oldVersions = getOldVersions(fileid);
          oldVersionsDir.listFiles();
          boolean moreThanOne = false;
      Row oldversionsRow = hf.row();
      contentTable.addElement(oldversionsRow);      
      TableElement versionsTable = hf.table("versionsTable");

          // The first next() both tests for an empty result and moves onto the first row, which is
          // why the rows are read with a do-while loop.
          if (oldVersions.next() == false) {
              versionsTable.addAttribute("class", "table20");
          versionsTable.addElement(getReminderRow(hf, "There are no old versions of this file."));
          oldversionsRow.addElement(hf.cell().addElement(versionsTable));
          } else {
          FormElement listVersionsForm = hf.form("versions", "post");
          listVersionsForm.addAttribute("name", "ListVersionsForm");
          // The script must find a selected versionid radio button before the form posts.
          listVersionsForm.addAttribute("onSubmit", "return checkIfRadioSelected(this.versionid)");
          listVersionsForm.addElement(hf.hidden("fileid", fileid));
          listVersionsForm.addElement(hf.hidden("lockerid", lockerid));

          listVersionsForm.addElement(versionsTable);
          oldversionsRow.addElement(hf.cell().addElement(listVersionsForm));

          // Now the labels
          Row tableHeader = hf.row();
          tableHeader.addAttribute("class", "contentTableHeader");

          tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;"))).
          addElement(hf.cell().addElement(hf.label("Version ID"))).
          addElement(hf.cell().addElement(hf.label("Name"))).
          addElement(hf.cell().addElement(hf.label("Author"))).
          addElement(hf.cell().addElement(hf.label("Type"))).
          addElement(hf.cell().addElement(hf.label("Size"))).
          addElement(hf.cell().addElement(hf.label("Upload Date")));
          versionsTable.addElement(tableHeader);

          do {
              String versionid = oldVersions.getString("versionid");
          String versionFilename = oldVersions.getString("filename");
          String author = oldVersions.getString("author");
              String mimetype = oldVersions.getString("mimetype");
          String date = oldVersions.getString("date");
              String size = oldVersions.getString("size");
          // Links to the view action, which streams inline when no inline parameter is sent.
          // fileid, lockerid and the display name are escaped for HTML.
          String downloadPath = "<A href=\"versions?action=view&versionid=" + versionid + "&fileid=" + MessageServlet.escapeHtml(fileid) + "&lockerid=" + MessageServlet.escapeHtml(lockerid) + "\">" + MessageServlet.escapeHtml(versionFilename) + "</A>";
          Row versionRow = hf.row();
          
          RadioButtonElement versionId = hf.radioButton("versionid");
          versionId.addAttribute("value", versionid);

          
          versionRow.addElement(hf.cell().addElement(versionId)).
          addElement(hf.cell().addElement(hf.label(versionid))).
          addElement(hf.cell().addElement(hf.label(downloadPath))).
          addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(author)))).
          addElement(hf.cell().addElement(hf.label(MessageServlet.escapeHtml(mimetype)))).
          addElement(hf.cell().addElement(hf.label(size))).
          addElement(hf.cell().addElement(hf.label(date)));
          versionsTable.addElement(versionRow);
          // Set by any rendered row, so the View and Delete buttons appear whenever at least one
          // version is listed.
          moreThanOne = true;
          } while (oldVersions.next());
          if (moreThanOne) {
          Row buttonRow = hf.row();
          add2ActionButtonsTableTo(hf, buttonRow, "View", "Delete");
        versionsTable.addElement(buttonRow);
          }
          }
          // Closing the connection behind the result set releases the query opened by
          // getOldVersions.
          oldVersions.getStatement().getConnection().close();
      }
      addCopyRight(hf,outerTable);
      body.addElement(outerTable);
      response.setContentType("text/html");
      h.output(response.getWriter());
      return;
    }
    
    /**
     * Sends the stored version file to the client
     */
    private void viewFile(HttpServletRequest req, HttpServletResponse resp, String fileid, String versionid) throws SQLException, IOException, AccessException, ResourceNotFoundException, UserNotFoundException {
        // Read access is required even though only the version, not the current file, is sent.
        LockerFactory.getFile(fileid).checkRead(getUserInfo());
        String inline = req.getParameter("inline");
        String mimetype = null;
        String filename = null;
        
        ResultSet versionInfo = getThisVersion(versionid);
        // first() returns to the row getThisVersion already moved onto. mimetype and filename are
        // copied out so the connection can be closed before streaming starts.
        versionInfo.first();
        mimetype = versionInfo.getString("mimetype");
        filename = versionInfo.getString("filename");
        versionInfo.getStatement().getConnection().close();
        
        // Throws IOException when the version file lies outside the file's folder or does not
        // exist.
        File file = getVersionFile(fileid, versionid);

        resp.setContentType(mimetype);
        
        // inline or attachment?
        boolean fInline = false;
        
        // The response is inline when the parameter is absent or 1; any other value, such as 0,
        // sends it as an attachment.
        if ((inline == null) || (inline.equals("1")))
            fInline = true;
        
        if (fInline == true) {
            // inline
            resp.setHeader("Content-Disposition", "inline;filename=" + filename);
        } else {
            // attachment
            resp.setHeader("Content-Disposition", "attachment;filename=" + filename);
        }
        FileInputStream fis = new FileInputStream(file);
        OutputStream os = resp.getOutputStream();
        int read;
        // Copies one byte per call until read returns -1 at end of file.
        while((read = fis.read()) != -1){
            os.write(read);
        }
        fis.close();
        
    }

    private File getVersionFile(String fileid, String versionid) throws IOException {
        File base = new File(Resource.getPhysicalPath("oldVersions/" + fileid)).getCanonicalFile();
        File file = new File(Resource.getPhysicalPath("oldVersions/" + fileid + "/" + versionid));
        // getCanonicalPath resolves .. segments and links. Requiring the base path plus a
        // separator as a prefix rejects a versionid that escapes the folder, such as ../6/2 under
        // fileid 5, and an empty one that resolves to the folder itself.
        if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Version not found.");
        if (!file.exists()) throw new IOException("Version not found.");
        return file;
    }

    private ResultSet getThisVersion(String versionid) throws SQLException {
        // Returns the result set already placed on the matching row; the caller owns and must
        // close its connection.
        Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement("select * from versions where versionid=?");
        s.setString(1, versionid);
        ResultSet rs = s.executeQuery();
        if (rs.next()) {
            return rs;
        } else {
            // When no row matches, the connection is closed here, since the caller gets no result
            // set to close it through.
            conn.close();
            throw new SQLException("Version not found.");
        }
    }
    
    private ResultSet getOldVersions(String fileid) throws SQLException {
        Connection conn = LoadDriver.getConnection();
        // There is no ORDER BY, so rows come in whatever order the database returns them.
        PreparedStatement s = conn.prepareStatement("select * from versions where fileid=?");
        s.setString(1, fileid);
        return s.executeQuery();
    }
    
    private void deleteVersion(String fileid, String versionid) throws SQLException, IOException {
        // Resolved first, so a missing or out-of-folder version throws IOException before any
        // connection is opened.
        File versionFile = getVersionFile(fileid,versionid);
        Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement("delete from versions where versionid=? and fileid=?");
        s.setString(1, versionid);
        s.setString(2, fileid);
        // With auto-commit off, the row delete stays uncommitted until the file delete call
        // returns. An exception rolls the row back and is replaced by a generic SQLException.
        conn.setAutoCommit(false);
        try {
            s.executeUpdate();
            versionFile.delete();
            conn.commit();
            conn.close();
        } catch (Exception e) {
            conn.rollback();
            conn.setAutoCommit(true);
            conn.close();
            throw new SQLException("Failed to delete version.");
        }
    }
    

}
