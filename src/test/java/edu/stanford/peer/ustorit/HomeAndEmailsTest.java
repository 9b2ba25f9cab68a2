/*
 * Drives the settings, home and email-manager servlets with requests carrying test certificates,
 * and checks the HTML they return as plain text. Fixed labels and markup must appear exactly as
 * written, and inputs must carry no closing tag. Any name taken from a certificate or from another
 * user must be HTML-escaped. The email tests tie a second address to an account, so a certificate
 * holding that address maps to the account's uid until the address is deleted.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

/** The home page, the Email Manager, and how pages print labels and inputs. */
public class HomeAndEmailsTest extends UstTest {

    @Test
    public void pagesPrintLabelsAsGivenAndInputsAsHtml() throws Exception {
        String page = get(servlet(new SettingsServlet()), newUser("Hal Html", 100)).getContentAsString();

        assertTrue(page.contains("<A href=\"emails\">Email Manager</A>"));
        // Inputs are printed as open tags followed by a newline, and the assertion below demands
        // that no closing input tag appears anywhere on the page.
        assertTrue(page.contains("<INPUT type=\"hidden\" name=\"action\" value=\"addpass\">\n"));
        assertTrue(page.contains("<INPUT type=\"checkbox\" name=\"rlogin\" value=\"allow\">\nAllow Password Login"));
        assertFalse(page.contains("</INPUT>"));
        // The title text sits on its own line and the closing tag is indented by four spaces, so
        // this match depends on that exact layout.
        assertTrue(page.contains("<TITLE>\nSettings Page\n    </TITLE>"));
        assertTrue(page.contains("<LINK rel=\"stylesheet\" href=\"style/default.css\" type=\"text/css\">\n"));
    }

    @Test
    public void homeWelcomesTellsOfNewMailAndLinksTheAdministrator() throws Exception {
        HomeServlet home = servlet(new HomeServlet());
        X509Certificate user = newUser("Hugo Home", 100);
        // The MailCenter directory and the marker file named by UserInfo.NEW are made under the
        // user's directory in the UStoritRootDir root, so the first visit is expected to report
        // new mail.
        new java.io.File(context.getInitParameter("UStoritRootDir"), uid(user) + "/MailCenter").mkdirs();
        new java.io.File(context.getInitParameter("UStoritRootDir"), uid(user) + UserInfo.NEW).createNewFile();

        String page = get(home, user).getContentAsString();
        assertTrue(page.contains("Hello, Hugo Home!"));
        assertTrue(page.contains("You have new mail."));
        assertFalse(page.contains("<a href=\"admin\">"));
        // A second visit must no longer report new mail, so reading the home page is expected to
        // clear the notice.
        assertFalse(get(home, user).getContentAsString().contains("You have new mail."));
        assertTrue(get(home, cert("Administrator", ADMIN, null, null, null)).getContentAsString()
                .contains("Go to the <a href=\"admin\">Administration Page</a>."));
    }

    @Test
    public void anAddedAddressSignsInAsTheSameUserUntilDeleted() throws Exception {
        EmailServlet emails = servlet(new EmailServlet());
        X509Certificate first = newUser("Eve Emails", 100);
        String uid = uid(first);
        String second = unique("eve.other") + "@example.net";

        assertEquals("emails", post(emails, first, "action", "Add", "email", second).getRedirectedUrl());
        String page = get(emails, first).getContentAsString();
        assertTrue(page.contains("value=\"" + second + "\""));
        assertTrue(page.contains("value=\"" + UserFactory.getUser(first).getCurrentEmail() + "\""));
        // A certificate with the same name and the added address must map to the first
        // certificate's uid.
        X509Certificate other = cert("Eve Emails", second, null, null, null);
        assertEquals(uid, uid(other));

        post(emails, first, "action", "Delete", "email", second);
        assertFalse(get(emails, first).getContentAsString().contains(second));
        // Once the address is deleted, a certificate holding it must get a different uid.
        assertFalse(uid.equals(uid(cert("Eve Other", second, null, null, null))));
    }

    @Test
    public void theNamesOfWhoeverSharesTheAccountShowAsWritten() throws Exception {
        X509Certificate owner = newUser("Ann & Bob", 100);
        LockersTest.home(owner);
        String shared = unique("zed") + "@example.net";
        post(servlet(new EmailServlet()), owner, "action", "Add", "email", shared);

        // The visitor signs in through the shared address; the visitor's own name and the account
        // owner's name must both come out escaped, with no raw ampersand left.
        String page = get(servlet(new HomeServlet()), cert("Zed <Z>", shared, null, null, null)).getContentAsString();
        assertTrue(page.contains("Hello, Zed &lt;Z&gt;!"));
        assertTrue(page.contains("that person's name is <STRONG>Ann &amp; Bob</STRONG>"));
        assertTrue(page.contains("(Ann &amp; Bob)"));
        assertFalse(page.contains("Ann & Bob"));
    }
}
