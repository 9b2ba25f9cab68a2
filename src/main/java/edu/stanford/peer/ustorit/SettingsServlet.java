/*
 * Serves the settings page, only to users who logged in with a certificate; both methods send
 * anyone else home. GET renders two forms side by side, both posting back to "settings": one sets
 * a new password, the other toggles the remote password-login privilege. POST tells the forms
 * apart by their hidden "action" field, applies the change through the user object or a direct
 * update of the users table, and answers with a success page that links back here. An unknown or
 * missing action raises CannotChangePasswordException instead of rendering a page.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.CannotChangePasswordException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.PassElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SettingsServlet extends AuthenticatedServlet {

  public void handlePost(HttpServletRequest request, 
                            HttpServletResponse response)
    throws SQLException, IOException, CannotChangePasswordException {

    UserInfo user = this.getUserInfo();
    if (!user.getUsingCert()) {
      response.sendRedirect("home");
      return;
    }
    String action=request.getParameter("action");
    // A browser submits a checkbox only when it is ticked, so the mere presence of "rlogin"
    // decides whether RLOGIN is granted or revoked.
    if (action!=null&&action.equalsIgnoreCase("profile")) {
        // get back checkbox
      boolean rlogin = request.getParameter("rlogin")!=null;
      if (rlogin) { user.setRemotePrivilege(UserInfo.RLOGIN, true); }
      else        { user.setRemotePrivilege(UserInfo.RLOGIN, false); }
    }

    // Adding a password
    else if (action!=null&&action.equalsIgnoreCase("addPass")) {
      // The form sends "addpass" in lower case; the case-insensitive comparison is what matches it
      // to "addPass".
      String pass = request.getParameter("password");
      // A missing or empty password skips the update, and the request still goes on to the success
      // page.
      if (pass!=null && pass.length()>0) {
        try {
        // users.pass receives the digest returned by CryptoFactory.getMD, not the text that was
        // typed.
        pass = CryptoFactory.getMD(pass);
        String uid = user.getUid();
        user.getCommonName();
        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement(
                                 "update users set pass=? where uid=?");
        s.setString(1, pass);
        s.setString(2, uid);
        int result = s.executeUpdate();
        c.close();
        // The update is keyed on uid and the row count is only logged: 1 counts as success, 0 or
        // more than 1 as errors. The success page follows in every case.
        if(result>1) {
          log("ERROR: multiple passwds changed");
        }
        else if (result==0)
          log("ERROR: 0 passwds changed");
        else
          log("SUCCESS: Passwd changed");
        } catch (SQLException e) {
          // The failure is logged with its cause and rethrown, so the caller gets the SQLException
          // and no success page is written.
          log("problem changing passwd", e);
          throw e;
        }
      }
    }
    else {
      // A null action also lands here, since both branches above require a non-null value.
      log("bad action:"+action);
      throw new CannotChangePasswordException(action);
    }

    HTMLFactory hf = HTMLFactory.getInstance();

    // create the title
    HTML h = hf.html("Success!");

    // create the head
    h.getHead();

    // create the body
    BodyElement body = h.getBody();

    // create the main table
    TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);

    // add the doc bar
    AuthenticatedServlet.addBarTable(hf,user,outerTable,AuthenticatedServlet.SET_POS);

    // create the right hand side table
    TableElement contentTable = AuthenticatedServlet.addContentTable(hf,outerTable);

       // table to show success
    TableElement reminderTable = hf.table("reminderTable");
    reminderTable.addAttribute("class","table20");
    reminderTable.addElement(AuthenticatedServlet.getReminderRow(hf,
    "Your settings have been saved. <br>Please click <a href='settings'><font size=\"+2\">here</font></a> to go back to the settings page."));

    Row row = hf.row();
    row.addElement(hf.cell().addElement(reminderTable));
    contentTable.addElement(row);

    AuthenticatedServlet.addCopyRight(hf, outerTable);

    // put the table into body
    body.addElement(outerTable);

    // output
    response.setContentType("text/html");

    h.output(response.getWriter());

  }

  public void handleGet(HttpServletRequest request, 
                           HttpServletResponse response)
    throws SQLException, IOException {

    UserInfo user = this.getUserInfo();
    if (!user.getUsingCert()) {
      response.sendRedirect("home");
      return;
    }

    HTMLFactory hf = HTMLFactory.getInstance();

    // create the title
    HTML h = hf.html("Settings Page");

    // create the head
    h.getHead();

    // create the body
    BodyElement body = h.getBody();

    // create the main table
    TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);

      // add the doc bar
    AuthenticatedServlet.addBarTable(hf,user,outerTable,AuthenticatedServlet.SET_POS);

    // create the right hand side table
    TableElement contentTable=AuthenticatedServlet.addContentTable(hf,outerTable);

      contentTable.addElement(this.sectionHeader(hf,
              "Remote Access Setup"));

      Row setupRow=hf.row();
      contentTable.addElement(setupRow);
      // start new table to collect settings of a group together
      TableElement setTable = hf.table("settingTable");
      setTable.addAttribute("class", "table50");
      setupRow.addElement(hf.cell().addElement(setTable));

      Row rowFor2Tables = hf.row();
      setTable.addElement(rowFor2Tables);

      // add change password option
      FormElement addPass = hf.form("settings", "post");
      addPass.addAttribute("name","addPass");
      // handlePost reads only "password"; the "password2" field is not read anywhere on the
      // server.
      addPass.addAttribute("onSubmit",
                               "return validateAddPassForm(this)");
      // This value routes the post to the password branch of handlePost; the other form's hidden
      // "profile" routes to the privilege branch.
      addPass.addElement(hf.hidden("action","addpass"));

      TableElement passTable = hf.table("passTable");
      Cell labelCell = hf.cell("v_label_big");
      passTable.addElement(hf.row().addElement(
             labelCell.addElement(hf.label("Set/Change Password"))));

      Row row = hf.row();

      PassElement pe = hf.pass("password");
      row.addElement(hf.cell().addElement(hf.label("Enter new password:")));
      row.addElement(hf.cell().addElement(pe));
      passTable.addElement(row);

      row = hf.row();
      row.addElement(hf.cell().addElement(hf.label("Confirm new password:")));

      pe = hf.pass("password2");
      row.addElement(hf.cell().addElement(pe));
      passTable.addElement(row);


      passTable.addElement(hf.row().addElement(
                                  hf.cell().addElement(hf.submit("Submit"))));
      addPass.addElement(passTable);

      rowFor2Tables.addElement(hf.cell().addElement(addPass));

      // add profile option
      FormElement profile = hf.form("settings", "post");
      profile.addAttribute("name","profile");
      profile.addElement(hf.hidden("action",
                                   "profile"));

      TableElement profileTable = hf.table("profileTable");
      profileTable.addElement(hf.row().addElement(
             hf.cell("v_label_big").addElement(hf.label("My Profile"))));
      // The checkbox starts ticked when the user already holds RLOGIN, so submitting the form
      // unchanged keeps the current setting.
      profileTable.addElement(
              hf.row().addElement(hf.cell().addElement(
              hf.checkbox("rlogin", "allow", "Allow Password Login",
                  getUserInfo().hasRemotePrivilege(UserInfo.RLOGIN)))));

      profileTable.addElement(hf.row().addElement(
                                  hf.cell().addElement(hf.submit("Submit"))));
      profile.addElement(profileTable);

      rowFor2Tables.addElement(hf.cell().addElement(profile));



    AuthenticatedServlet.addCopyRight(hf,outerTable);

    // put the table into body
    body.addElement(outerTable);

    // output
    response.setContentType("text/html");

    h.output(response.getWriter());

  }

}
