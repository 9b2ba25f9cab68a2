/*
 * Exercises lockers, files and file versions through their servlets, and checks the results in the
 * returned pages and, through SQL queries, in the lockers, files, versions and users tables. Each
 * test makes fresh users and a home locker with home, then creates children or uploads into it. It
 * reads back ids by querying for the only matching row. The static helpers upload and home are
 * also called from the mail and permission tests, so their request shape is shared.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Lockers, files and their versions. */
public class LockersTest extends UstTest {

    /** A multipart upload with the fields before the file, as the upload forms send it. */
    static MockHttpServletResponse upload(javax.servlet.http.HttpServlet s, X509Certificate cert,
            String lockerid, String fileid, String name, String text) throws Exception {
        // The body is built by hand with the boundary XyZ: each part is a boundary line, its
        // headers, a blank line, the value and CRLF, and the closing boundary ends with two extra
        // dashes.
        StringBuffer b = new StringBuffer();
        b.append("--XyZ\r\nContent-Disposition: form-data; name=\"lockerid\"\r\n\r\n").append(lockerid).append("\r\n");
        // Only a new-version upload names the file it replaces; a first upload passes null and
        // sends no fileid part.
        if (fileid != null)
            b.append("--XyZ\r\nContent-Disposition: form-data; name=\"fileid\"\r\n\r\n").append(fileid).append("\r\n");
        b.append("--XyZ\r\nContent-Disposition: form-data; name=\"browsedfile\"; filename=\"").append(name)
                .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(text).append("\r\n--XyZ--\r\n");
        MockHttpServletRequest r = request("POST", cert);
        // The boundary named here must match the one written into the body, or the parts cannot be
        // split apart.
        r.setContentType("multipart/form-data; boundary=XyZ");
        r.setContent(b.toString().getBytes(StandardCharsets.UTF_8));
        return send(s, r);
    }

    /**
     * Asks the locker servlet to create the user's home locker, then returns the locker's id as
     * read from the users table, as a string ready to paste into later queries and request
     * parameters.
     */
    static String home(X509Certificate cert) throws Exception {
        get(servlet(new LockerServlet()), cert, "action", "createHome");
        return query("select homeLockerID from users where uid=" + uid(cert));
    }

    @Test
    public void lockersAreCreatedShownResizedAndDeleted() throws Exception {
        LockerServlet lockers = servlet(new LockerServlet());
        X509Certificate owner = newUser("Lucy Locker", 1000);
        String home = home(owner);

        // Creating a sublocker redirects back to the parent's locker page; the new locker is then
        // found as the home's only child.
        assertEquals("lockers?lockerid=" + home, post(lockers, owner, "action", "Create", "lockerid", home,
                "lockername", "docs", "quota", "300").getRedirectedUrl());
        String docs = query("select lockerid from lockers where parent_locker=" + home);
        String page = get(lockers, owner, "lockerid", home).getContentAsString();
        assertTrue(page.contains("Locker page: /Lucy Locker/"));
        assertTrue(page.contains("<A href=lockers?lockerid=" + docs + ">docs</A>"));
        // The child gets the requested 300 as its maximum quota, and the same 300 is added to the
        // parent's actual size, so a sublocker's quota counts as space used in its parent.
        assertEquals("300", query("select max_quota from lockers where lockerid=" + docs));
        assertEquals("300", query("select actual_size from lockers where lockerid=" + home));

        // With 300 already given to docs, a further request for 800 is expected to be refused.
        assertTrue(post(lockers, owner, "action", "Create", "lockerid", home, "lockername", "big", "quota", "800")
                .getContentAsString().contains("You have run out of your quota"));

        get(lockers, owner, "lockerid", docs, "action", "expand", "addSize", "-100");
        // The expand request just before, with addSize -100, shrank the quota: 300 - 100 leaves
        // 200.
        assertEquals("200", query("select max_quota from lockers where lockerid=" + docs));
        // A further -200 would bring 200 down to 0, and the page must report that reduction as
        // refused.
        assertTrue(get(lockers, owner, "lockerid", docs, "action", "expand", "addSize", "-200")
                .getContentAsString().contains("You cannot reduce size of locker"));

        // Deleting a locker redirects to its parent and removes its row; query gives null when no
        // row matches.
        assertEquals("lockers?lockerid=" + home, get(lockers, owner, "lockerid", docs, "action", "delete").getRedirectedUrl());
        assertNull(query("select lockerid from lockers where lockerid=" + docs));
    }

    @Test
    public void aLockerPathAndBoardNameTheOwnerWhateverHisUid() throws Exception {
        LockerServlet lockers = servlet(new LockerServlet());
        BulletinServlet bulletin = servlet(new BulletinServlet());
        X509Certificate owner = newUser("Ten Plus", 1000);
        // New users are made until one has a uid of at least 10, so the checks below run with a
        // uid of two or more digits and must still show the owner's name in the path and the board
        // title.
        while (Integer.parseInt(uid(owner)) < 10)
            owner = newUser("Ten Plus", 1000);
        String home = home(owner);
        post(lockers, owner, "action", "Create", "lockerid", home, "lockername", "docs", "quota", "100");
        String docs = query("select lockerid from lockers where parent_locker=" + home);

        assertTrue(get(lockers, owner, "lockerid", docs).getContentAsString().contains("Locker page: /Ten Plus/docs/"));
        assertTrue(get(bulletin, owner, "action", "list", "lockerid", home).getContentAsString()
                .contains("Bulletin Board Postings for Ten Plus: "));
    }

    @Test
    public void filesAreUploadedDownloadedVersionedAndDeleted() throws Exception {
        UploadServlet uploadFile = servlet(new UploadServlet());
        UploadNewVersionServlet uploadVersion = servlet(new UploadNewVersionServlet());
        VersionsServlet versions = servlet(new VersionsServlet());
        FileServlet files = servlet(new FileServlet());
        X509Certificate owner = newUser("Fay Files", 1000);
        String home = home(owner);

        // A first upload redirects to the locker page; since home holds a single file, the query
        // below finds its id.
        assertEquals("lockers?lockerid=" + home, upload(uploadFile, owner, home, null, "notes.txt", "first").getRedirectedUrl());
        String fileid = query("select fileid from files where locker=" + home);
        // A second first-time upload with the same name into the same locker is refused rather
        // than overwriting.
        assertTrue(upload(uploadFile, owner, home, null, "notes.txt", "again").getContentAsString().contains("already exists"));
        assertTrue(get(files, owner, "fileid", fileid, "lockerid", home).getContentAsString().contains("File page: /Fay Files/notes.txt"));
        // The view action returns the stored content alone, with no page around it.
        assertEquals("first", get(files, owner, "fileid", fileid, "lockerid", home, "action", "view").getContentAsString());

        // A new version replaces the current content, while the previous content stays reachable
        // as the file's single row in versions.
        upload(uploadVersion, owner, home, fileid, "notes.txt", "second");
        assertEquals("second", get(files, owner, "fileid", fileid, "lockerid", home, "action", "view").getContentAsString());
        String versionid = query("select versionid from versions where fileid=" + fileid);
        assertTrue(get(versions, owner, "action", "list", "fileid", fileid, "lockerid", home).getContentAsString().contains("notes.txt"));
        assertEquals("first", post(versions, owner, "action", "view", "fileid", fileid, "versionid", versionid).getContentAsString());
        post(versions, owner, "action", "delete", "fileid", fileid, "lockerid", home, "versionid", versionid);
        // Deleting that version removed its only row, so the query returns null.
        assertNull(query("select versionid from versions where fileid=" + fileid));

        get(files, owner, "fileid", fileid, "lockerid", home, "action", "delete");
        // The delete request just before removed the file's row and its entry on the locker page.
        assertNull(query("select fileid from files where fileid=" + fileid));
        assertFalse(get(servlet(new LockerServlet()), owner, "lockerid", home).getContentAsString().contains("notes.txt"));
    }

    @Test
    public void aFileAndItsVersionsAreChangedOrSeenByThoseAllowedAlone() throws Exception {
        UploadServlet uploadFile = servlet(new UploadServlet());
        UploadNewVersionServlet uploadVersion = servlet(new UploadNewVersionServlet());
        VersionsServlet versions = servlet(new VersionsServlet());
        FileServlet files = servlet(new FileServlet());
        X509Certificate owner = newUser("Vera Versions", 1000), stranger = newUser("Stan Stranger", 1000);
        String home = home(owner);
        // The stranger is given a home locker of his own, yet each action below on the owner's
        // file must still fail.
        home(stranger);
        upload(uploadFile, owner, home, null, "plan.txt", "one");
        upload(uploadFile, owner, home, null, "other.txt", "kept");
        String fileid = query("select fileid from files where locker=" + home + " and filename='plan.txt'");
        String other = query("select fileid from files where locker=" + home + " and filename='other.txt'");
        upload(uploadVersion, owner, home, fileid, "plan.txt", "two");
        String versionid = query("select versionid from versions where fileid=" + fileid);

        assertTrue(upload(uploadVersion, stranger, home, fileid, "plan.txt", "three").getContentAsString()
                .contains("You have no permission to upload"));
        assertTrue(get(versions, stranger, "action", "list", "fileid", fileid, "lockerid", home).getContentAsString()
                .contains("You have no permission to read"));
        assertTrue(post(versions, stranger, "action", "view", "fileid", fileid, "versionid", versionid)
                .getContentAsString().contains("You have no permission to read"));
        // The delete request gives no message to check, so the assertion looks at the table: the
        // version row must still be there.
        post(versions, stranger, "action", "delete", "fileid", fileid, "lockerid", home, "versionid", versionid);
        assertEquals(versionid, query("select versionid from versions where fileid=" + fileid));
        // The stranger's refused upload must not have changed the current content.
        assertEquals("two", get(files, owner, "fileid", fileid, "lockerid", home, "action", "view").getContentAsString());

        // a new version may not take the name of another file of the locker
        assertTrue(upload(uploadVersion, owner, home, fileid, "other.txt", "three").getContentAsString()
                .contains("already exists"));
        // The refused rename must leave other.txt's content untouched.
        assertEquals("kept", get(files, owner, "fileid", other, "lockerid", home, "action", "view").getContentAsString());
    }

    @Test
    public void namesOfLockersFilesAndOwnersShowAsWritten() throws Exception {
        LockerServlet lockers = servlet(new LockerServlet());
        X509Certificate owner = newUser("Tom & Jerry", 1000);
        String home = home(owner);
        // Every name in this test carries an ampersand, and each page must print it as &amp; in
        // paths and headings.
        post(lockers, owner, "action", "Create", "lockerid", home, "lockername", "R&D", "quota", "100");
        String rd = query("select lockerid from lockers where parent_locker=" + home);
        upload(servlet(new UploadServlet()), owner, rd, null, "Q&A.txt", "x");
        String fileid = query("select fileid from files where locker=" + rd);
        // A second version is uploaded so the versions page has an old version to list.
        upload(servlet(new UploadNewVersionServlet()), owner, rd, fileid, "Q&A.txt", "y");

        String lockerPage = get(lockers, owner, "lockerid", rd).getContentAsString();
        String filePage = get(servlet(new FileServlet()), owner, "fileid", fileid, "lockerid", rd).getContentAsString();
        String versionsPage = get(servlet(new VersionsServlet()), owner, "action", "list", "fileid", fileid, "lockerid", rd)
                .getContentAsString();
        assertTrue(lockerPage.contains("Locker page: /Tom &amp; Jerry/R&amp;D/"));
        assertTrue(filePage.contains("File page: /Tom &amp; Jerry/R&amp;D/Q&amp;A.txt"));
        assertTrue(versionsPage.contains("Old Versions of Q&amp;A.txt:"));
        // None of the three pages may hold any of the names unescaped.
        for (String page : new String[] { lockerPage, filePage, versionsPage })
            assertFalse(page.contains("R&D") || page.contains("Q&A") || page.contains("Tom & Jerry"));
    }
}
