/*
 * Drives the site's servlets in process with mock requests, signing users in either by client
 * certificate or by the password servlet's session cookie, then checks the pages returned and the
 * rows left in the database. Each servlet is built through the shared helper, which initialises it
 * from one context pointing at the test database, and rows stay apart because names and addresses
 * come from unique(). The tests cover quota rules chosen by address and by domain, the
 * administrator's block and recover actions, the password sign-in with its cookie and logout, and
 * one servlet instance serving two users at once.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Certificate and password sign-in, settings, the administrator. */
public class SignInTest extends UstTest {

    @Test
    public void firstCertificateVisitCreatesTheUserWithTheExactRulesQuota() throws Exception {
        HomeServlet home = servlet(new HomeServlet());
        String domain = unique("acme") + ".example";
        String email = unique("alice") + "@" + domain;
        // Both the domain and the exact address get a rule, and the checks below expect the
        // address's 300 to win over the domain's 100.
        sql("insert into rules values ('" + domain + "', 100), ('" + email + "', 300)");

        String page = get(home, cert("Alice Smith", email, "Acme, Inc.", "Paris", "TX")).getContentAsString();

        assertTrue(page.contains("<Strong>Hello, Alice Smith!</Strong>"));
        // concat_ws joins the six columns with '|', so one comparison checks the name, the quota,
        // the usertype 'full' and the organization, city and state taken from the certificate.
        assertEquals("Alice Smith|300|full|Acme, Inc.|Paris|TX", query("select concat_ws('|', uname, "
                + "homeLockerQuota, usertype, organization, city, state) from users where activeEmail='" + email + "'"));
    }

    @Test
    public void domainRulesTakeTheLargestSuffixMinusOneDeniesAndNoneIsReadOnly() throws Exception {
        HomeServlet home = servlet(new HomeServlet());
        String top = unique("t") + ".example";
        // Three rules on nested suffixes: top gives 70, b.top gives 20 and c.top gives -1.
        sql("insert into rules values ('" + top + "', 70), ('b." + top + "', 20), ('c." + top + "', -1)");

        String largest = "x@a.b." + top, denied = "y@c." + top, none = unique("z") + "@nowhere.example";
        get(home, cert("Largest", largest, null, null, null));
        String deniedPage = get(home, cert("Denied", denied, null, null, null)).getContentAsString();
        get(home, cert("Nobody", none, null, null, null));

        assertEquals("70 full", query("select concat(homeLockerQuota, ' ', usertype) from users where activeEmail='" + largest + "'"));
        assertTrue(deniedPage.contains("Access denied."));
        assertNull(query("select uid from users where activeEmail='" + denied + "'"));
        assertEquals("0 readonly", query("select concat(homeLockerQuota, ' ', usertype) from users where activeEmail='" + none + "'"));
    }

    @Test
    public void administratorBlocksAndRecoversAUser() throws Exception {
        AdminServlet admin = servlet(new AdminServlet());
        HomeServlet home = servlet(new HomeServlet());
        X509Certificate adminCert = cert("Administrator", ADMIN, null, null, null);
        // The ampersand in the name lets the checks below see that the admin page and the home
        // page both escape it as &amp;.
        X509Certificate bob = newUser("Bob & Block", 100);
        String bobId = uid(bob);

        // Bob was signed in just above, yet the administrator's uid is still expected to be 1.
        assertEquals("1", uid(adminCert));
        String users = get(admin, adminCert).getContentAsString();
        assertTrue(users.contains("Existing Users"));
        assertTrue(users.contains("Bob &amp; Block") && !users.contains("Bob & Block"));
        // Bob's own certificate on the admin servlet is refused.
        assertTrue(get(admin, bob).getContentAsString().contains("You are not the admin."));

        // A Block post redirects back to 'admin'. Afterwards Bob's home page shows the blocked
        // message until a Recover post brings his greeting back.
        assertEquals("admin", post(admin, adminCert, "action", "Block", "userid", bobId).getRedirectedUrl());
        assertTrue(get(home, bob).getContentAsString().contains("You are blocked by Admin"));
        post(admin, adminCert, "action", "Recover", "userid", bobId);
        assertTrue(get(home, bob).getContentAsString().contains("Hello, Bob &amp; Block!"));
    }

    @Test
    public void passwordSignInNeedsAPasswordAndRemoteLoginSetInSettings() throws Exception {
        SettingsServlet settings = servlet(new SettingsServlet());
        PasswordServlet password = servlet(new PasswordServlet());
        HomeServlet home = servlet(new HomeServlet());
        String name = unique("Carol");
        X509Certificate carol = cert(name, unique("carol") + "@example.org", "Carol Org", null, null);
        // Name, organization given as domain, and password: this one array is reused for the
        // refused attempt and for the successful sign-in below.
        String[] login = { "name", name, "domain", "Carol Org", "pass", "secret" };

        post(settings, carol, "action", "addpass", "password", "secret", "password2", "secret");
        // The password is set but remote login is not yet allowed in the profile, so the same
        // credentials are turned away.
        assertTrue(post(password, null, login).getContentAsString().contains("Remote login not allowed"));

        post(settings, carol, "action", "profile", "rlogin", "allow");
        assertTrue(post(password, null, "name", name, "domain", "Carol Org", "pass", "wrong")
                .getContentAsString().contains("Login failed"));
        MockHttpServletResponse signedIn = post(password, null, login);
        assertEquals("home", signedIn.getRedirectedUrl());
        Cookie cookie = signedIn.getCookie("UStorItSessionName");
        assertNotNull(cookie);
        assertTrue(getWithCookie(home, cookie).getContentAsString().contains("Hello, " + name + "!"));

        // A cookie value that names no session yields the no-certificate message rather than some
        // user.
        assertTrue(getWithCookie(home, new Cookie("UStorItSessionName", "0123abcd"))
                .getContentAsString().contains("cannot get any certificate"));
        MockHttpServletRequest logout = request("GET", null);
        logout.setCookies(cookie);
        // A GET to the password servlet carrying the session cookie logs out: the response resends
        // the cookie with max age 0.
        assertEquals(0, send(password, logout).getCookie("UStorItSessionName").getMaxAge());
    }

    @Test
    public void aPasswordTypedBeforeTheOrganizationStaysWithItsBrowser() throws Exception {
        SettingsServlet settings = servlet(new SettingsServlet());
        PasswordServlet password = servlet(new PasswordServlet());
        String name = unique("Dora");
        X509Certificate dora = cert(name, unique("dora") + "@example.org", "Dora Org", null, null);
        post(settings, dora, "action", "addpass", "password", "secret", "password2", "secret");
        post(settings, dora, "action", "profile", "rlogin", "allow");

        // This post has no domain, so the answer is a form listing the user's organization as an
        // option. The password typed here is kept in this request's session.
        MockHttpServletRequest first = request("POST", null, "name", name, "pass", "secret");
        assertTrue(send(password, first).getContentAsString().contains("<option>Dora Org"));
        // A separate request with name and domain but no password of its own is refused.
        assertTrue(post(password, null, "name", name, "domain", "Dora Org").getContentAsString()
                .contains("Password field required."));
        MockHttpServletRequest second = request("POST", null, "name", name, "domain", "Dora Org");
        // Sharing the first request's session models the same browser coming back, so this request
        // signs in without repeating the password.
        second.setSession(first.getSession());
        Cookie cookie = send(password, second).getCookie("UStorItSessionName");

        // the container's own session cookie comes first
        MockHttpServletRequest r = request("GET", null);
        // The home servlet has to find UStorItSessionName by its name, not by its position among
        // the cookies.
        r.setCookies(new Cookie("JSESSIONID", "abc"), cookie);
        assertTrue(send(servlet(new HomeServlet()), r).getContentAsString().contains("Hello, " + name + "!"));

        // A settings post authenticated only by the session cookie asks for a new password. It
        // still redirects home, but the stored pass value is expected to stay the same.
        String pass = query("select pass from users where uname='" + name + "'");
        MockHttpServletRequest change = request("POST", null, "action", "addpass", "password", "other");
        change.setCookies(cookie);
        assertEquals("home", send(settings, change).getRedirectedUrl());
        assertEquals(pass, query("select pass from users where uname='" + name + "'"));
    }

    /** A page that, when asked to, waits until let go and then notes whom it serves. */
    static class Probe extends AuthenticatedServlet {
        /**
         * waiting opens once a held request is inside handleGet; go is opened by the test to let
         * that request finish.
         */
        CountDownLatch waiting = new CountDownLatch(1), go = new CountDownLatch(1);
        String served;

        protected void handleGet(HttpServletRequest request, HttpServletResponse response) {
            // Requests without the wait parameter return at once, so another user's request can
            // pass through the same instance while one is held.
            if (request.getParameter("wait") == null)
                return;
            waiting.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
            }
            // Read only after the other request has run, so it shows whether getUserInfo still
            // returns this request's own user.
            served = getUserInfo().getUid();
        }

        protected void handlePost(HttpServletRequest request, HttpServletResponse response) {
        }
    }

    @Test
    public void twoRequestsAtOnceAreEachServedAsTheirOwnUser() throws Exception {
        final Probe probe = servlet(new Probe());
        final X509Certificate first = newUser("Fred First", 100);
        // Runs the first user's request on its own thread. Its exceptions are dropped, so a
        // failure there shows only as a wrong or null served value.
        Thread waiting = new Thread() {
            public void run() {
                try {
                    get(probe, first, "wait", "yes");
                } catch (Exception e) {
                }
            }
        };
        waiting.start();
        // Blocks until the first request is held inside handleGet, so the second request below
        // overlaps it.
        probe.waiting.await();
        get(probe, newUser("Sue Second", 100));
        probe.go.countDown();
        waiting.join();
        // The held request must report Fred's uid, not that of Sue, who was served in the
        // meantime.
        assertEquals(uid(first), probe.served);
    }
}
