/*
 * Serves a login form and checks a user's name, organization and password against the users table.
 * A GET tells the browser to delete every cookie it sent, then shows a blank form. A POST with a
 * blank organization looks up every organization recorded for the name and shows the form again
 * with those organizations in a drop-down. Any password given at that step is kept in the HTTP
 * session so the second submit can leave it out. A POST with an organization compares a digest of
 * the password with the stored value. On a match where remote login is allowed, it sets an
 * encrypted session cookie and redirects to home. All pages are drawn by doSubmitForm2.
 */
package edu.stanford.peer.ustorit;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordServlet extends HttpServlet {
    /**
     * Opened lazily on the first POST that gets past the name check, then reused by every later
     * POST to this servlet instance.
     */
    private Connection con = null;
    private String err = null;

    public void doGet(HttpServletRequest request, 
                      HttpServletResponse response)
        throws IOException, ServletException {

	String name=null;
	String domain=null;

	Cookie[] cookies = request.getCookies();
	if ((cookies != null) && (cookies.length > 0)) {
	    for (int i=0; i<cookies.length; ++i) {
		// A cookie with the same name, an empty value and max age 0 tells the browser to delete
		// it, so a GET drops any cookie-based login.
		Cookie overwrite = new Cookie(cookies[i].getName(), "");
		overwrite.setMaxAge(0);
		response.addCookie(overwrite);
	    }
	}
	
	response.setContentType("text/html");
	PrintWriter out = response.getWriter();
        doSubmitForm(out,null);
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException {

	try {
	    String name=null;
	    String domain=null;
	    String pass=null;
	    
	    name = request.getParameter("name");
	    domain = request.getParameter("domain");
	    pass = request.getParameter("pass");

	    response.setContentType("text/html");

	    // A missing name returns the form before any database work is done.
	    if (name == null || name.equals("")) {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		doSubmitForm(out, "Name field required.");
		return;
	    }

	    if (con == null)
		con = LoadDriver.getConnection();

	    // A blank organization starts the two-step flow: list the user's organizations and let
	    // them pick one, with nothing checked yet.
	    if (domain == null || domain.equals("")) {
		// lookup each possible domain
		PreparedStatement ps = con.prepareStatement("select organization from users where uname=?");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		ArrayList domains = new ArrayList();
		if (rs.next()) { // one or more results
		    do {
			String org = rs.getString("organization");
			// A null or empty organization is shown as "none", the same word the login query later
			// turns into "organization IS NULL".
			if (org == null || org.equals("")) 
			    org = "none";
			else
			    org = org.trim();
			domains.add(org);
		    } while (rs.next());
		    ps.close();

		    response.setContentType("text/html");
		    PrintWriter out = response.getWriter();
		    // Passing hasPass true hides the password field on the second form, because the
		    // password now waits in the session.
		    if (pass != null && !pass.equals("")) {
			// kept for this browser alone until it picks its organization
			request.getSession().setAttribute("passwd", pass);
			doSubmitForm2(out, null, domains, name, true);
		    } else {
			doSubmitForm2(out, null, domains, name, false);
		    }
		    return;
		} else {
		    ps.close();
		    // display error
		    response.setContentType("text/html");
		    PrintWriter out = response.getWriter();
		    doSubmitForm(out, "No record of that name found.  Please try again.");
		    return;
		}
	    }

	    // On the second step no password is resubmitted, so the one stored in the session is used,
	    // then removed so it serves only one attempt.
	    if (pass == null ||pass.equals("")) {
		String passwd = (String) request.getSession().getAttribute("passwd");
		if (passwd == null) { // error display
		    response.setContentType("text/html");
		    PrintWriter out = response.getWriter();
		    doSubmitForm(out, "Password field required.");
		    return;
		} else { 
		    pass = new String(passwd);
		    request.getSession().removeAttribute("passwd");
		}
	    }
	    // The users table is matched against this digest, never against the raw password.
	    pass = CryptoFactory.getMD(pass);

	    // The statement is finished either with " IS NULL" for "none" (any case) or with "=?", so
	    // a third parameter is bound only in the second case.
	    String stmt = "SELECT uid,rlogin FROM users WHERE uname=? AND pass=? AND organization";
	    boolean noDomain = false;
	    if (domain.equalsIgnoreCase("none")) {
		stmt += " IS NULL";
		noDomain=true;
	    } else
		stmt += "=?";

	    PreparedStatement ps = con.prepareStatement(stmt);
	    ps.setString(1, name);
	    ps.setString(2, pass);
	    if (!noDomain)
		ps.setString(3, domain);

	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) {
		int uid = rs.getInt("uid");
		// Only the exact trimmed value "no" blocks login; any other value lets it through.
		String rlogin = rs.getString("rlogin").trim();
		ps.close();
		if (rlogin.equals("no")) {
		    response.setContentType("text/html");
		    PrintWriter out = response.getWriter();
		    doSubmitForm(out, "Remote login not allowed on this account.");
		    return;
		} 

		long curr = System.currentTimeMillis();
		// Each padding is the first 8 characters of a digest: padding1 hashes uid then time,
		// padding2 hashes time then uid. For uid 42 at time 1000 they hash "421000" and "100042",
		// and the cookie encrypts padding1 + "42@" + padding2 + "1000".
		String padding1 = CryptoFactory.getMD(String.valueOf(uid)+String.valueOf(curr));
		padding1 = padding1.substring(0,8);
		String padding2 = CryptoFactory.getMD(String.valueOf(curr)+String.valueOf(uid));
		padding2 = padding2.substring(0,8);
		Cookie c = new Cookie("UStorItSessionName", 
				      CryptoFactory.encrypt(padding1+uid+"@"+padding2+curr));
		// cookie is valid until browser exits
		c.setMaxAge(-1);
		// The secure flag lets the browser return the cookie only over HTTPS, and version 0
		// selects the original Netscape cookie format.
		c.setSecure(true);
		c.setVersion(0);
		response.addCookie(c);

		// redirect to main page
		response.sendRedirect("home");
	    } else {
		ps.close();
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		doSubmitForm(out, "Login failed.  Please try again.");
	    }
	} catch (Exception e) {
	    // Any failure, SQL errors included, goes only to the servlet log, and this handler writes
	    // no page for it.
	    log("password trouble", e);
	}
    }

    public static void doSubmitForm(PrintWriter out, String extraText) {
	// Draws the first-step form, with a free-text organization box and a password field.
	doSubmitForm2(out, extraText, null, null, false);
    }

    /**
     * When domains is non-null, the organization box becomes a select with one option per entry. A
     * non-null name pre-fills the name box, and hasPass true leaves out the password row.
     */
    private static void doSubmitForm2(PrintWriter out, String extraText,
				      ArrayList domains, String name, boolean hasPass) {
        out.println("<html>");
        out.println("<head>");
	String title = "UStorIt Password Authentication";
        out.println("<title>" + title + "</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<p><form action=password method=post>");

	out.println("Welcome to the UStorIt Password Authentication page.  After login, you will have access to your account.  Each session will be limited to one hour.  After that, you will have to log in again.  Your browser must have cookies enabled.<br>");

	// A null or empty extraText shows no error line.
	if (extraText != null && !extraText.equals(""))
	    out.println("<font color=red><b>ERROR: " + extraText + "</b></font><br>");

	out.println("<center><h4>Please enter your common name, organization, and password to continue.</h4><br>");
	// The hint about a blank or "none" organization only makes sense on the free-text form, so it
	// is skipped when a list is shown.
	if (domains == null)
	    out.println("If you cannot remember your Organization, you may leave that field blank for now. If you do not have one, enter \"none\".<br>");

	out.println("<center><table><tr><td>Name (ex: \"<i>Frank Zappa</i>\"):</td>");
	out.print("<td><input type=text name=name ");
	if (name != null) 
	    out.print("value=\"" + escapeHtml(name) + "\"");
	out.println(" size=20></td></tr>");

	out.println("<tr><td>Organization (ex: \"<i>Rykodisc</i>\"):</td>");
	if (domains != null) {
	    out.println("<td><select name=domain>");
	    for (int i=0; i<domains.size(); ++i)
		out.println("<option>" + escapeHtml((String) domains.get(i)));
	    out.println("</select></td>");
	} else {
	    out.println("<td><input type=text name=domain size=20></td>");
	}
	out.println("</tr>");

	if (!hasPass) {
	    out.println("<tr><td>Password:</td>");
	    out.println("<td><input type=password name=pass size=20></td></tr>");
	}

	out.println("</table>");
        out.println("<input type=submit name=\"Submit\">");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
    }

    // escapes text so it can be placed inside HTML content or attribute values
    private static String escapeHtml(String text) {
	// Replaces the five HTML-special characters, so Tom & "Jerry" becomes Tom &amp;
	// &quot;Jerry&quot;. Callers pass only non-null text: the name is checked before any form
	// shows it, and null organizations were replaced by "none".
	StringBuffer sb = new StringBuffer();
	for (int i=0; i<text.length(); ++i) {
	    char ch = text.charAt(i);
	    switch (ch) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(ch);
	    }
	}
	return sb.toString();
    }
}
