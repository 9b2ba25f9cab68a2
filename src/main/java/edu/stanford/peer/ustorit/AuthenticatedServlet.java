package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.SimpleEntity;
import edu.stanford.peer.rbtm.engine.CredentialManager;
import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.CannotCreateResourceException;
import edu.stanford.peer.ustorit.exception.CannotDeleteResourceException;
import edu.stanford.peer.ustorit.exception.DuplicateResourceException;
import edu.stanford.peer.ustorit.exception.MissingCertificateException;
import edu.stanford.peer.ustorit.exception.OutdatedFavoriteException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UStoritException;
import edu.stanford.peer.ustorit.exception.UploadFileException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.ButtonElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.ImageElement;
import edu.stanford.peer.ustorit.html.LabelElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.SubmitElement;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base class for UStoritServlets.  Its init() method gets the database
 * connection information and stores it in UStoritCFG; requests are
 * authenticated before being passed on to handleGet() or handlePost().
 */
public abstract class AuthenticatedServlet extends HttpServlet {

  /**
   * init() method, called by the servlet container before servicing any
   * requests.  This implementation checks to see that required parameters are
   * set (and throws a ServletException if not).  It then passes them to
   * UStoritCFG, which sets it to be globally accessible.
   */
  public void init() throws ServletException {
    // Each required parameter is checked before any UStoritCFG field is written, so a missing
    // value fails the whole init and leaves the shared configuration untouched.
    UstUtil.debugInfo("########## AuthenticatedServlet.init()  Starting .... ");
    ServletConfig config = getServletConfig();
    ServletContext context = config.getServletContext();
    String databaseHost = context.getInitParameter("DatabaseHost");

    if (databaseHost == null || databaseHost.length() == 0) {
      throw new ServletException("Configuration Error: " +"Database host name is missing.");
    }

    String databaseName = context.getInitParameter("DatabaseName");

    if (databaseName == null || databaseName.length() == 0) {
      throw new ServletException(
          "Configuration Error: Database name is missing.");
    }

    String databaseUserName = context.getInitParameter("DatabaseUserName");

    if (databaseUserName == null || databaseUserName.length() == 0) {
      throw new ServletException(
          "Configuration Error: Database user name is missing.");
    }

    // The password is the only parameter read without an emptiness check, so an absent value is
    // stored as null.
    String databaseUserPassword = context.getInitParameter("DatabaseUserPassword");

    String ustoritRootDir = context.getInitParameter("UStoritRootDir");

    if (ustoritRootDir == null || ustoritRootDir.length() == 0) {
      throw new ServletException(
      		"Configuration Error: UStorit root directory is missing.");
    }

    String adminEmail = context.getInitParameter("UStoritAdminEmail");
    
    if (adminEmail == null || adminEmail.length() == 0) {
        throw new ServletException(
      		"Configuration Error: UStorit admin email is missing.");
      }
    
    // Every field is written only while it is still null, so the first servlet to initialise sets
    // the shared values and later servlets in the same context keep them.
    if (UStoritCFG.DB_HOST == null) {
      UstUtil.debugInfo("dabataseHost = " +databaseHost);
      UStoritCFG.DB_HOST = databaseHost;
    }
    if (UStoritCFG.DB_NAME == null) {
      UstUtil.debugInfo("dabataseName = " +databaseName);
      UStoritCFG.DB_NAME = databaseName;
    }
    if (UStoritCFG.DB_USER_NAME == null) {
      UstUtil.debugInfo("dabataseUserName = " +databaseUserName);
      UStoritCFG.DB_USER_NAME = databaseUserName;
    }
    if (UStoritCFG.DB_USER_PASSWD == null) {
      // The password itself is never logged; only a fixed mask is printed.
      UstUtil.debugInfo("dabataseUserPassword = ********");
      UStoritCFG.DB_USER_PASSWD = databaseUserPassword;
    }
    if (UStoritCFG.UST_ROOT_DIR == null) {
      UstUtil.debugInfo("ustoritRootDir = " +ustoritRootDir);
      UStoritCFG.UST_ROOT_DIR = ustoritRootDir;
    }
    if (UStoritCFG.UST_ADMIN_EMAIL == null) {
        UstUtil.debugInfo("adminEmail = " +adminEmail);
        UStoritCFG.UST_ADMIN_EMAIL = adminEmail;
      }

    UstUtil.debugInfo("########## AuthenticatedServlet.init() .Ending ... ");
    return;
  }

  // the user of the request that this thread serves; one servlet serves many users at once
  private ThreadLocal user = new ThreadLocal();

  /**
   * doGet implementation that does some uStorit-specific pre-processing before
   * calling handleGet(), the method most subclasses will override.
   */
  public final void doGet(HttpServletRequest request,
                          HttpServletResponse response) throws IOException,
      ServletException {
    handleRequest(request, response, true);
  }

  /**
   * doPost implementation that does some uStorit-specific pre-processing before
   * calling handlePost(), the method most subclasses will override.
   */
  public final void doPost(HttpServletRequest request,
                           HttpServletResponse response) throws IOException,
      ServletException {
    handleRequest(request, response, false);
  }

  /**
   * Returns null until handleRequest has identified the user for the current request, and also
   * when authentication ended on the missing-certificate page.
   */
  public UserInfo getUserInfo() {
    return (UserInfo) user.get();
  }

  private final void handleRequest(HttpServletRequest request,
                                   HttpServletResponse response,
                                   boolean isGetRequest) throws IOException,
      ServletException {
    // hostname and servletPath are declared here but are not read later in this method.
    String hostname = null;
    String servletPath = null;

    // for the numberous exceptions that can be thrown while handling the
    // request, channel them to different handleException methods.
    user.set(null);
    // The inner try covers only authentication: any failure there shows the missing-certificate
    // page and returns before roles are loaded or a handler runs. The outer try maps exceptions
    // from the handlers.
    try {
      try {
        // A certificate from the SSL layer takes priority; the session cookie is consulted only
        // when no certificate is present.
        X509Certificate cert = getCertificate(request);
        if (cert==null) {
    	  Cookie [] cookies = request.getCookies();
    	  // A request without any cookies cannot carry a password session, so it is handled like a
    	  // missing certificate.
    	  if (cookies == null || cookies.length == 0) throw new MissingCertificateException();
    	  if (cookies != null) {
    		 Cookie session = null;
    		 // If several cookies share the session name, the last one in the array is used.
    		 for (int i = 0; i < cookies.length; i++)
    		   if (cookies[i].getName().equals("UStorItSessionName")) session = cookies[i];
    		 if (session == null) throw new MissingCertificateException();
    		 // A null result from decrypt means the cookie value could not be read, and the
    		 // request is refused like an absent certificate.
    		 String cookieval = CryptoFactory.decrypt(session.getValue());
    		 if (cookieval==null) {
    			throw new MissingCertificateException();
    		 }
    		// The decrypted value is split on "@"; the first eight characters of each part are
    		// skipped before the user id and the issue time in milliseconds are parsed. Unparsable
    		// numbers end up in the NumberFormatException handler below.
    		String [] cookiecontent = cookieval.split("@");
    		int uid = Integer.parseInt(cookiecontent[0].substring(8));
    		long cookieTime = Long.parseLong(cookiecontent[1].substring(8));
    		long diff = System.currentTimeMillis() - cookieTime;
    		// The session lasts one hour, measured in whole seconds: a 3,600,999 ms difference
    		// gives 3600 s and is still accepted, while 3,601,000 ms gives 3601 s and shows the
    		// login form instead.
    		if (diff/1000> 60*60) {
    		   // timed out
    		   session.setMaxAge(0);
    		   response.setContentType("text/html");
    		   PrintWriter out = response.getWriter();
    		   PasswordServlet.doSubmitForm(out, "Your session has timed out.  Please login again.");
    		   return;
    		}
    		user.set(UserFactory.getUser(uid));
    		// Marks a password session; the navigation bar uses this flag to add a logout link,
    		// and the file tree uses it to require remote privileges.
    		getUserInfo().setUsingCert(false);
    	  }
        } else {
        user.set(UserFactory.getUser(cert));
        }
      } catch (MissingCertificateException me) {
        handleMissingCertificate(request, response);
        return;
      } catch (NumberFormatException e) {
      	log("trouble, Dana", e);
        handleMissingCertificate(request, response);
        return;
      }
    
      // read in user's roles at the begining of request handling
      CredentialManager cm = CredUtils.getManager();
      // Roles are resolved once per request by a forward credential search from the user's uid.
      // They are stored on UserInfo before the handler runs, so handlers can read them without
      // querying again.
      getUserInfo().setRoles(cm.forwardSearch(new SimpleEntity(getUserInfo().getUid())).resultSet());
      UstUtil.debugInfo("User's roles are: " + getUserInfo().getRoles().toString());
    
      if (isGetRequest) {
        handleGet(request, response);
      } else {
        handlePost(request, response);
      }
    } catch (OutdatedFavoriteException ofe) {
      handleUserError(response, ofe);
    } catch (UploadFileException ufe) {
      handleUserError(response, ufe);
    } catch (DuplicateResourceException e) {
      handleUserError(response, e);
    } catch (CannotDeleteResourceException e) {
      handleUserError(response, e);
    } catch (CannotCreateResourceException e) {
      handleUserError(response, e);
    } catch (CannotAddCredentialException e) {
      handleUserError(response, e);
    } catch (AccessException e) {
      handleUserError(response, e);
    } catch (ResourceNotFoundException rnfe) {
      handleUStoritException(response, rnfe);
    } catch (UserNotFoundException e) {
      handleUStoritException(response, e);
    } catch (UStoritException e) {
      handleUStoritException(response, e);
    } catch (SQLException e) {
      handleDatabaseException(response, e);
    }
  }

  /**
   * Returns null when the request carries no certificate attribute, which handleRequest treats as
   * a signal to try the session cookie.
   */
  static X509Certificate getCertificate(HttpServletRequest request) throws
      MissingCertificateException {
    try {
      Object certificate = request.getAttribute("javax.servlet.request." +
                                                "X509Certificate");

      // Some containers supply the certificate as text; it is parsed into an X.509 object here.
      if (certificate instanceof String) {
        InputStream inStream = new StringBufferInputStream( (String) certificate);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        certificate = cf.generateCertificate(inStream);
      } else if (certificate instanceof X509Certificate[]) {
        // The standard servlet attribute is a certificate chain whose first element is the
        // client's own certificate.
        X509Certificate[] certs = (X509Certificate[]) certificate;
        certificate = certs[0];
      }

      return (X509Certificate) certificate;
    } catch (CertificateException ce) {
      throw new MissingCertificateException();
    }
  }

  /*
   *  html stuff
   */

  static final String tab = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"; //this will give u 8 spaces worth of a tab.
  static final String newline = "<BR>";
  static final String errorPageEnd = "</body></html>";



  /**
   * display error message page
   */
  public static void displayErrorMessagePage(HttpServletResponse response,
                                        UserInfo user, int navPos,
                                        String message,String backTo) throws IOException {

    // The message is inserted into the page as given, so callers must escape it; handleUserError
    // does so. The backTo argument is not used in building the page.
    HTMLFactory hf = HTMLFactory.getInstance();
    HTML h = hf.html("Error Page");
    BodyElement body = h.getBody();
    TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);
    AuthenticatedServlet.addBarTable(hf, user, outerTable, navPos);
    final TableElement contentTable = AuthenticatedServlet.addContentTable(
        hf, outerTable);

    // Continue to construct the table's contents
    contentTable.addElement(
        AuthenticatedServlet.sectionHeader(hf, "Oops! An error has ocurred."));

    TableElement errorMsgTable = hf.table("error");
    errorMsgTable.addAttribute("class", "table20");
    errorMsgTable.addElement(AuthenticatedServlet.getReminderRow(hf, message));

    contentTable.addElement(hf.row().addElement(
        hf.cell().addElement(errorMsgTable)));

    AuthenticatedServlet.addCopyRight(hf, outerTable);

    body.addElement(outerTable);

    response.setContentType("text/html");
    h.output(response.getWriter());
  }

  /**
   * Shows the escaped exception message, a mail link to the configured admin address and the stack
   * trace, framed by the usual navigation bar with no tab selected.
   */
  public static void displayExceptionPage(HttpServletResponse response,
      UserInfo user, Exception exception) throws IOException {
    HTMLFactory hf = HTMLFactory.getInstance();
    HTML h = hf.html("Error Page");
    BodyElement body = h.getBody();
    TableElement outerTable = getOuterTable(hf);
    addBarTable(hf, user, outerTable, OTHER);
    final TableElement contentTable = addContentTable(hf, outerTable);

    // Continue to construct the table's contents
    contentTable.addElement(sectionHeader(hf, "Oops! An error has ocurred."));

    TableElement errorMsgTable = hf.table("error");
    errorMsgTable.addElement(hf.row().addElement(
               hf.cell().addElement(hf.label("Error message:  <Strong>" +
                    MessageServlet.escapeHtml(exception.getMessage()) + "</Strong>"))));

    String emailToAdmin = "We would like you to <A href=\"mailto:" +
        UStoritCFG.UST_ADMIN_EMAIL + "\">" + "email us</a>" +
        " the information printed below, " +
        "so that we could fix the problem as soon as possible. " +
        "We appreciate your patience.";

    errorMsgTable.addElement(hf.row().addElement(
        hf.cell().addElement(hf.paragraph().insertText(emailToAdmin))));

    /* print stack trace in html */
    StackTraceElement[] stEles =exception.getStackTrace();
    StringBuffer stackTrace = new StringBuffer("<hr>\n<pre>\n");
    // The first frame is written as "method (class : line)". Later frames are indented by one tab
    // and get ".java" after the class name, e.g. "handleGet (edu.x.Foo.java : 42)".
    for(int i=0; i<stEles.length; i++) {
      StackTraceElement stEle = stEles[i];
      String methodName = stEle.getMethodName();
      String className = stEle.getClassName();
      int lineNumber = stEle.getLineNumber();
      if(i==0) {
        stackTrace.append(methodName).append(" (").append(className).
            append(" : ").append(lineNumber).append(")\n");
      } else {
        stackTrace.append(tab).append(methodName).append(" (").append(className).
            append(".java : ").append(lineNumber).append(")\n");
      }
    }
    stackTrace.append("</pre>\n<hr>\n");

    errorMsgTable.addElement(hf.row().addElement(
        hf.cell().addElement(hf.paragraph().insertText(
           stackTrace.toString()))));

    contentTable.addElement(
        hf.row().addElement(hf.cell().addElement(errorMsgTable)));

    addCopyRight(hf, outerTable);

    body.addElement(outerTable);
    response.setContentType("text/html");
    h.output(response.getWriter());
  }

  protected void handleDatabaseException(HttpServletResponse response,
                                         SQLException sqle) throws IOException {
    // Errors raised while building a page still show the current user's bar, because getUserInfo
    // was set earlier in this request.
    displayExceptionPage(response, getUserInfo(), sqle);
  }

  protected void handleUStoritException(HttpServletResponse response,
                                        UStoritException e) throws IOException {
    displayExceptionPage(response, getUserInfo(), e);
  }

  protected void handleUserError(HttpServletResponse response,
                                 UStoritException e) throws IOException {
    // The message is escaped here because displayErrorMessagePage inserts it without escaping.
    displayErrorMessagePage(response, getUserInfo(), OTHER, MessageServlet.escapeHtml(e.getMessage()),null);
  }

  /**
   * ensure that subclasses override this method, because they no longer have
   * access to the outer doGet method, so this is sort of like a virtual doGet.
   */
  protected abstract void handleGet(HttpServletRequest request,
                                    HttpServletResponse response) throws
      SQLException, IOException, UStoritException;

  /**
   * ensure that subclasses override this method, because they no longer have
   * access to the outer doPost method, so this is sort of like a virtual
   * doPost.
   */
  protected abstract void handlePost(HttpServletRequest request,
                                     HttpServletResponse response) throws
      SQLException, IOException, UStoritException;

  /**
   * handle the situation when no cert is returned
   */
  protected void handleMissingCertificate(HttpServletRequest request,
                                          HttpServletResponse response) throws
      IOException {
    // Written as raw HTML rather than with HTMLFactory, since no authenticated user exists to
    // build the navigation bar. It offers certificate installation, certificate access and a
    // password sign-in whose sessions expire after the one-hour limit enforced in handleRequest.
    response.setContentType("text/html");
    PrintWriter writer = response.getWriter();

    writer.println("<html><head><title>UStorit</title></head><body>");
    writer.println("<h2>Welcome to UStorit</h2>");
    writer.println("<BR><P>");
    writer.println("Hello, ");
    writer.println("<BR><P>");
    writer.println("The UStorit system cannot get any certificate " +
                   "information from your browser. ");
    writer.println("It is becuase either you have not installed a " +
                  "certificate or you are not using SSL protocol to access" +
                  " UStorit. ");
    writer.println("<BR><P>");

    writer.println("If you don't have a certificate, please go to " +
    		       "<A href=\"http://certs.example\">http://certs.example</A> " +
    		       "and follow the instruction to install a certificate to your browser. ");

    writer.println("If you have already installed a certificate, " +
    		       "please click <A href=\"https://certs.example"+
    		       ":8443/ustorit\">here</A> to use UStorit. ");

    writer.println("<br>");
	writer.println("Alternatively, if you have enabled your account " +
			"password, you can sign in <a href=\"https://login.example:9443/ustorit/password\"> " + 
			"here</a>.  You will have to relogin every hour.");

    writer.println("</body></html>");
  }

  /*
   *  html stuff as well
   */

  public static final int LOCKER_POS = 1;
  /**
   * Positions identify which navigation tab is highlighted; OTHER matches no tab, though the mail
   * and settings tabs can still be highlighted by the user's state.
   */
  public static final int FAVOR_POS = 2;
  public static final int CRED_POS = 3;
  public static final int EMAIL_POS = 4;
  public static final int MESSAGE_POS = 5;
  public static final int HELP_POS = 6;
  public static final int SET_POS = 7;
  public static final int ADDRESS_POS = 8;
  public static final int OTHER = 0;

  /**
   * helper method that print navigation bar
   */
  
  public static TableElement printNavigationBar(HTMLFactory hf, UserInfo user, int pos) {

    // The bar has two rows: the logo cell spans both with rowspan 2, the first row holds a blank
    // cell, and the second holds the navigation table.
    TableElement barTable = hf.table("logoAndNavTable");
    Row barRow1 = hf.row();

    Cell logoCell = hf.cell();
    logoCell.addAttribute("width", "15%");
    logoCell.addAttribute("rowspan", "2");
    ImageElement logo = hf.image("image/locker.jpg");
    logoCell.addElement(logo);
    barRow1.addElement(logoCell);

    barRow1.addElement(hf.cell().addElement(hf.label("&nbsp;")));
    barTable.addElement(barRow1);

    Row barRow2 = hf.row();
    barTable.addElement(barRow2);

    TableElement navTable = hf.table("navTable");
    navTable.addAttribute("class", "navigation");

    Cell navCell = hf.cell();
    barRow2.addElement(navCell.addElement(navTable));

    Row navRow = hf.row();

    Cell homelocker = hf.cell();
    homelocker.addAttribute("width", "15%"); 
    if (pos == AuthenticatedServlet.LOCKER_POS) {
      homelocker.addAttribute("class", "menuButtonSelect");
    } else {
      homelocker.addAttribute("class", "menuButton");
      homelocker.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      homelocker.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell favor = hf.cell();
    favor.addAttribute("width", "10%");
    if (pos == AuthenticatedServlet.FAVOR_POS) {
      favor.addAttribute("class", "menuButtonSelect");
    } else {
      favor.addAttribute("class", "menuButton");
      favor.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      favor.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell alias = hf.cell();
    alias.addAttribute("width", "10%");
    if (pos == AuthenticatedServlet.ADDRESS_POS) {
      alias.addAttribute("class", "menuButtonSelect");
    } else {
      alias.addAttribute("class", "menuButton");
      alias.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      alias.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell cred = hf.cell();
    cred.addAttribute("width", "10%");
    if (pos == AuthenticatedServlet.CRED_POS) {
      cred.addAttribute("class", "menuButtonSelect");
    } else {
      cred.addAttribute("class", "menuButton");
      cred.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      cred.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell email = hf.cell();
    email.addAttribute("width", "10%");
    if (pos == AuthenticatedServlet.EMAIL_POS) {
      email.addAttribute("class", "menuButtonSelect");
    } else {
      email.addAttribute("class", "menuButton");
      email.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      email.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell message = hf.cell();
    message.addAttribute("width", "10%");
    // Besides its own position, the mail tab is also highlighted for a non-read-only user with no
    // home locker (id 0).
    if ( (user != null) && !(user.getUserType() == UserInfo.READ_ONLY_USER) &&
        (pos == AuthenticatedServlet.MESSAGE_POS ||
         user.getHomeLockerId() == 0)) {
      message.addAttribute("class", "menuButtonSelect");
    } else {
      message.addAttribute("class", "menuButton");
      message.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      message.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell help = hf.cell();
    help.addAttribute("width", "10%");
    if (pos == AuthenticatedServlet.HELP_POS) {
      help.addAttribute("class", "menuButtonSelect");
    } else {
      help.addAttribute("class", "menuButton");
      help.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      help.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    Cell set = hf.cell();
    set.addAttribute("width", "10%");
    // Settings is also highlighted for every password-session user, whatever page is shown.
    if (pos == AuthenticatedServlet.SET_POS ||
        (user != null && !user.getUsingCert())) {
      set.addAttribute("class", "menuButtonSelect");
    } else {
      set.addAttribute("class", "menuButton");
      set.addAttribute("onMouseOver", "this.className='menuButtonOver';");
      set.addAttribute("onMouseOut", "this.className='menuButton';");
    }

    // With a null user both links stay empty, so those two cells render blank.
    String homeLockerLink = "";
    String messageLink = "";
    // Read-only users get plain text without links: their common name in the home cell and an
    // unlinked "Mail Center".
    if (user != null && user.getUserType() == UserInfo.READ_ONLY_USER) {
      homeLockerLink = MessageServlet.escapeHtml(user.getCommonName());
      messageLink = "Mail Center";
    }
    else if (user != null && user.getHomeLockerId() == 0) {
      homeLockerLink = "<A href=\"lockers?action=createHome\">" +
          "Create home locker</A>";
         messageLink =  "<A href=\"messages\">"+ "Mail Center</A>";
      }
    else if (user != null) {
      homeLockerLink = "<A href=\"lockers?lockerid=" + user.getHomeLockerId() +
		      "\">" + "Home locker</A>" + "<br>("+MessageServlet.escapeHtml(user.getCommonName())+")";

         messageLink =  "<A href=\"messages\">"+ "Mail Center</A>";
    }

    String favorLink = "<A href=\"favorites\">"+ "Go</A>";
    String addressLink = "<A href=\"addresses\">"+ "Address Book</A>";
    String credLink = "<A href=\"credentials\">"+ "Groups</A>";
    String emailLink = "<A href=\"emails\">" + "Email Manager</A>";
    String helpLink = "<A href=\"home\">" +"Home</A>";
    String setLink = "<A href=\"settings\">" + "Settings</A>";
    String logoutLink = "<a href=\"password\">Logout</a>";

    // Cells are appended in a different order from their construction: home, favourites,
    // addresses, groups, settings, email, mail, home page. Widths add up to 85%.
    navRow.addElement(
          homelocker.addElement(hf.label(homeLockerLink))).addElement(
          favor.addElement(hf.label(favorLink))).addElement(
          alias.addElement(hf.label(addressLink))).addElement(
          cred.addElement(hf.label(credLink))).addElement(
          set.addElement(hf.label(setLink))).addElement(
          email.addElement(hf.label(emailLink))).addElement(
          message.addElement(hf.label(messageLink))).addElement(
          help.addElement(hf.label(helpLink)));

    // Only password sessions get a logout cell, which brings the row's widths to 95%; certificate
    // users have no session to end.
    if (user != null && !user.getUsingCert()) {
	  Cell logout = hf.cell();
	  logout.addAttribute("width", "10%");
	  logout.addAttribute("class", "menuButton");
	  logout.addAttribute("onMouseOver", "this.className='menuButtonOver';");
	  logout.addAttribute("onMouseOut", "this.className='menuButton';");
	  navRow.addElement(logout.addElement(hf.label(logoutLink)));
    }

    navTable.addElement(navRow);

    return barTable;
  }

  // used by printTree
  static final String file_icon = "<img src=\"image/file.gif\" alt=\"File\">";
  static final String clickable_locker_icon = "<img src=\"image/folder.gif\" alt=\"Folder\">";
  static final String unclickable_locker_icon = "<img src=\"image/openfolder.gif\" alt=\"Folder\">";

  /**
   * helper method, print tree structure for editting and finding files
   */
  static TableElement printTree(HTMLFactory hf, UserInfo user,
                                Locker locker, UFile file, boolean pageType) throws
      SQLException, AccessException, UserNotFoundException,
      ResourceNotFoundException {

    boolean isFile = (file == null) ? false : true;

    TableElement treeTable = hf.table("treeTable");
    treeTable.addAttribute("class", "tree");

    Row row = hf.row();
    Cell pathCell = hf.cell();
    pathCell.addAttribute("class", "helpingTip");
    String page = "";
    String path = "";
    LabelElement label;
    if (isFile) {  //file operation page
      path = file.getPrintablePath();
      page = "File page";
      if (pageType) {
        page = "File permission page";
      }
      label = hf.label(page + ": " + MessageServlet.escapeHtml(path));
    } else { //locker operation page
      path = locker.getPrintablePath();
      page = "Locker page";
      if (pageType) {
        page = "Locker permission page";
      }
      label = hf.label(page + ": " + MessageServlet.escapeHtml(path));
    }
    pathCell.addElement(label);
    row.addElement(pathCell);
    treeTable.addElement(row);

    Row treerow = hf.row();
    treerow.addAttribute("class", "treeRow");

    String delimiter = "------";
    String bar = "|";
    StringBuffer output = new StringBuffer();

    // The path entries are locker ids as strings, so the current locker is found by comparing
    // against String.valueOf of its numeric id.
    ArrayList lockerPathInIDs = locker.getPathInIDs();
    for (int i=0; i<lockerPathInIDs.size(); i++) {

      String id = (String) lockerPathInIDs.get(i);
      Locker l = LockerFactory.getLocker(id);
      boolean isCurrent = false;
      // On a file page no locker is the current node, so every locker on the path stays clickable
      // and its permission link stays active.
      if (!isFile) {
        isCurrent = id.equals(String.valueOf(locker.getId()));
      }

      // A node at depth i gets i tabs, a "|" and a line break, then i tabs and "|------" before
      // its name. For i = 2 that is 16 non-breaking spaces before each of the two bar segments;
      // the first node has no connector.
      for (int j = 0; j < i; j++) {
        output.append(tab);
      }
      if (i > 0) {
        output.append(bar).append(newline);
      }
      for (int j = 0; j < i; j++) {
        output.append(tab);
      }
      if (i > 0) {
        output.append(bar).append(delimiter);
      }
      // The current locker's name is a link only on its permission page, and its permission marker
      // is a link only on its normal page, so the page being shown is never linked to itself.
      output.append(printTreeNode(l, null,  !isCurrent || pageType));
      // Permission links are shown only for lockers the user owns.
      if (user.equals(l.getOwner())) {
        output.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        output.append(printPermissionNode(l, null, !isCurrent  || !pageType));
      }
      output.append(newline);
    }

    if (isFile) {
      // The file is drawn one level below the deepest locker, using path size plus one tabs
      // because the loop runs up to and including the size.
      for (int j = 0; j <= lockerPathInIDs.size(); j++) {
        output.append(tab);
      }
      output.append(bar).append(newline);

      for (int j = 0; j <= lockerPathInIDs.size(); j++) {
              output.append(tab);
      }
      output.append(bar).append(delimiter);
      // The file name is a link only on the permission page and the permission marker only on the
      // normal page, following the same rule as for lockers.
      output.append(printTreeNode(locker, file, pageType));
      if (user.equals(file.getOwner())) {
        output.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        output.append(printPermissionNode(locker, file, !pageType));
      }
      output.append(newline);
    }

    Cell tree = hf.cell();
    tree.addAttribute("colspan", "2");
    treerow.addElement(
        tree.addElement(hf.label(output.toString())));

    // print operation links for the current file or locker
    String expand = null;
    String favor = null;
    String del = null;
    String message = null;
    String bulletin = null;
    String versions = null;

    // Permission pages get no operation links, so all six strings stay null and the operation cell
    // is empty.
    if (!pageType) {
      if (isFile) {
        favor = "<a href=\"javascript:addFileToFavorite('" + locker.getId()+"', '" +file.getId()
        + "')\">Add this file to Favorites</a>";
        message = "<a href=\"javascript:sendMessage('" + locker.getId()+"', '" +file.getId()
        + "')\">Send mail regarding this file</a>";
        
        bulletin = "<a href=\"javascript:fileBulletin('"+file.getId()+"')\">Bulletin board</a>";
        versions = "<a href=\"javascript:versions('" + locker.getId()+"', '" +file.getId() 
        + "')\">View old versions of this file</a>";

        // Password sessions need the remote read privilege on this file to see versions;
        // certificate users are not checked here.
        if (!user.getUsingCert() && !(user.hasRemoteFilePrivilege(file.getId()+"", UserInfo.RREAD, user.getUid()))) {
        	versions = "<font color=\"gray\">No permission to view versions</font>";
        }        
        
        // Deleting needs both the file's own delete permission and, for password sessions, the
        // remote delete privilege.
        if (file.canDelete(user) && (user.getUsingCert() || user.hasRemoteFilePrivilege(file.getId()+"", UserInfo.RDELETE, user.getUid()))) {
            del = "<a href=\"javascript:fileDeletionConfirmation('"+locker.getId()+ "', '" +file.getId() + "')\">Delete current file</a>";
        } else {
          del = "<font color=\"gray\">No permission to delete</font>";
        }
      } else {
        favor = "<a href=\"javascript:addLockerToFavorite('"+locker.getId()+"')\">Add this locker to Favorites</a>";
        bulletin = "<a href=\"javascript:lockerBulletin('"+locker.getId()+"')\">Bulletin board</a>";
        // A locker whose parent is the root locker is a home locker and is never deletable from
        // here.
        if (locker.getParentId() == Resource.ROOT_LOCKER_ID) {
          del = "<font color=\"gray\">Cannot delete home locker</font>";
        } else if (!locker.canDelete(user)) {
          del = "<font color=\"gray\">No permission to delete</font>";
        } else {
          ResultSet sublockers = locker.sublockers(), files = locker.files();
          // first() returns false on an empty result, so the delete link appears only when the
          // locker has neither sublockers nor files.
          if (!(sublockers.first() || files.first())) {
            del = "<a href=\"javascript:lockerDeletionConfirmation('"+
                    locker.getId()+"')\">Delete current locker</a>";
          } else {
            del = "<font color=\"gray\">Locker not empty, cannot delete</font>";
          }
          // Each result set's connection is closed after the emptiness check, releasing both
          // database connections taken by sublockers() and files().
          sublockers.getStatement().getConnection().close();
          files.getStatement().getConnection().close();
        }
        // Quota changes are offered only to the owner, and never on the user's home locker.
        if (user.equals(locker.getOwner())) {
          if (user.getHomeLockerId() != locker.getId()) {
            expand = "<a href=\"javascript:changLockerQuota('" +
                      locker.getId()+"')\">Change current locker quota</a>";
          } else {
            expand = "<font color=\"gray\">Home locker, cannot change quota</font>";
          }
        } else {
          expand = "<font color=\"gray\">Not owner, cannot change quota</font>";
        }
      }
    }
    Cell op = hf.cell();
    op.addAttribute("width", "30%");
    StringBuffer ops = new StringBuffer();
    // Links are listed in a fixed order, skipping null ones; on locker pages versions and message
    // stay null and are omitted.
    if (favor != null) {
      ops.append(favor).append(newline);
    }
    if (versions != null) {
        ops.append(versions).append(newline);
    }
    if (del != null) {
      ops.append(del).append(newline);
    }
    if (expand != null) {
      ops.append(expand).append(newline);
    }
    if (message != null) {
        ops.append(message).append(newline);
    }
    if (bulletin != null) {
    ops.append(bulletin).append(newline);
    }
    treerow.addElement(op.addElement(hf.label(ops.toString())));

    treeTable.addElement(treerow);
    treeTable.addElement(AuthenticatedServlet.getBlankRow(hf));

    return treeTable;
  }

  /**
   * helper method, print node for a locker & a file
   */
  private static String printTreeNode(Locker l, UFile f, boolean clickable) throws
      SQLException {

    StringBuffer s = new StringBuffer();
    int lid = l.getId();
    String lname = l.getName();

    if (f == null) {
      // A locker used as some user's home locker is shown under that user's name instead of its
      // own; if no user matches, the locker's own name is kept.
      Connection conn = LoadDriver.getConnection();
      PreparedStatement stmt = conn
          .prepareStatement("select * from users where homeLockerID=?");
      stmt.setInt(1, lid);
      ResultSet rs = stmt.executeQuery();
      if (rs.first()) {
        lname = rs.getString("uname");
      }
      conn.close();
      // The name is escaped only after the user-name lookup, so both sources are escaped the same
      // way.
      lname = MessageServlet.escapeHtml(lname);
      if (clickable) {
        s.append(clickable_locker_icon).
            append("<A href=\"lockers?lockerid=").append(lid).append("\">").
            append(lname).append("</A>");
      } else {
        s.append(unclickable_locker_icon).append(lname);
      }
    } else {
      int fid = f.getId();
      String fname = MessageServlet.escapeHtml(f.getName());
      if (clickable) {
        s.append(file_icon).append("<A href=\"files?fileid=").append(fid).
            append("&lockerid=").append(lid).append("\">").append(fname).append(
                "</A>");
      } else {
        s.append(file_icon).append(fname);
      }
    }

    return s.toString();
  }

  /**
   * helper method, print permission
   */
  private static String printPermissionNode(Locker l, UFile f, boolean clickable) {
    StringBuffer s = new StringBuffer();
    int lid = l.getId();

    if (f == null) {
      if (clickable) {
        s.append("<a href=\"lockerPermissions?lockerid=").append(lid).
            append(
                "\"><font size=\"-2\">[permissions]</font></a>");
      } else {
        s.append("<font color=\"blue\" size=\"-2\">[permissions]</font>");
      }
    } else {
      int fid = f.getId();
      if (clickable) {
        s.append("<a href=\"filePermissions?lockerid=").append(lid).
            append("&fileid=").
            append(fid).append("\"><font size=\"-2\">[permissions]</font></a>");
      } else {
        s.append("<font color=\"blue\" size=\"-2\">[permissions]</font>");
      }
    }
    return s.toString();
  }

  /*
   * html page boundaries methods
   */

  protected static TableElement getOuterTable(HTMLFactory hf) {
    final TableElement outerTable = hf.table("outerTable");
    outerTable.addAttribute("class", "outer");
    return outerTable;
  }

  /**
   * Must be called right after getOuterTable: the bar cell spans all three columns that
   * addContentTable creates.
   */
  protected static void addBarTable(HTMLFactory hf, UserInfo user,
                                    TableElement outerTable, int nabarpos) {

    Row top_row = hf.row();
    top_row.addAttribute("class", "top");
    Cell topCell = hf.cell();
    topCell.addAttribute("colspan", "3");
    final TableElement barTable = printNavigationBar(hf, user, nabarpos);
    topCell.addElement(barTable);
    top_row.addElement(topCell);

    outerTable.addElement(top_row);
  }

  protected static TableElement addContentTable(HTMLFactory hf,
                                                TableElement outerTable) {

    Row mid_row = hf.row();
    mid_row.addAttribute("class", "mid");

    Cell leftCell = hf.cell();
    leftCell.addAttribute("rowspan", "2");
    leftCell.addAttribute("class", "colorStrip");

    Cell rightCell = hf.cell();
    rightCell.addAttribute("rowspan", "2");
    rightCell.addAttribute("class", "colorStrip");

    Cell midCell = hf.cell();
    TableElement contentTable = hf.table("contentTable");
    midCell.addElement(contentTable);

    mid_row.addElement(leftCell).addElement(midCell).addElement(rightCell);

    outerTable.addElement(mid_row);

    return contentTable;
  }

  protected static Row sectionHeader(HTMLFactory hf, String label) {
    Row labelRow = hf.row();
    Cell labelCell = hf.cell();
    labelCell.addAttribute("class", "sectionHeader");
    labelCell.addElement(hf.label(label));
    labelRow.addElement(labelCell);
    return labelRow;
  }

  protected static void addCopyRight(HTMLFactory hf, TableElement outerTable) {

    Row buttom_row = hf.row();
    Cell copyrightCell = hf.cell();
    copyrightCell.addAttribute("class", "copyright");
    buttom_row.addElement(copyrightCell.addElement(hf.label("CopyRight")));
    outerTable.addElement(buttom_row);
  }

  /**
   * Both buttons submit under the parameter name "action", so the handler tells them apart by the
   * button text sent as its value. The blank first cell keeps the buttons in the second column.
   */
  protected static void add2ActionButtonsTableTo(HTMLFactory hf,
                                                 Row buttonRow,
                                                 String btnTxt1,
                                                 String btnTxt2) {

    final TableElement E_Dtable = hf.table("2actionSubmitButtonsTable");
    E_Dtable.addAttribute("class", "twoActionButtons");
    E_Dtable.addElement(hf.row().addElement(
        hf.cell().addElement(hf.submit("action", btnTxt1))).addElement(
            hf.cell().addElement(hf.submit("action", btnTxt2)))
        );
    buttonRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
    buttonRow.addElement(hf.cell().addElement(E_Dtable));
  }

  /**
   * Only the first button submits the form; the second is a plain button that runs the given
   * onclick script.
   */
  protected static void add1Action1CancelButtonsTableTo(HTMLFactory hf,
                                                 Row buttonRow,
                                                 String btnTxt1,
                                                 String btnTxt2,
                                                 String onClickCancelButton) {

    final TableElement E_Dtable = hf.table("1Action1CancelButtonsTable");
    E_Dtable.addAttribute("class","twoActionButtons");
    SubmitElement actionBtn = hf.submit("action", btnTxt1);
    ButtonElement cancelBtn = hf.button(btnTxt2, onClickCancelButton);
    E_Dtable.addElement(
        hf.row().addElement(
            hf.cell().addElement(actionBtn)).addElement(
                hf.cell().addElement(cancelBtn)));

    buttonRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
    buttonRow.addElement(hf.cell().addElement(E_Dtable));
  }

  /**
   * Spacer row with no cells; its height comes only from the style class.
   */
  protected static Row getBlankRow(HTMLFactory hf) {
    Row emptyRow = hf.row();
    emptyRow.addAttribute("class", "px20");
    return emptyRow;
  }

  /**
   * The reminder text is inserted as HTML without escaping.
   */
  protected static Row getReminderRow(HTMLFactory hf, String reminderMessage) {

    Row reminder = hf.row();
    Cell cell = hf.cell();
    cell.addAttribute("class", "reminder");
    reminder.addElement(cell.addElement(hf.label(reminderMessage)));
    return reminder;
  }
}
