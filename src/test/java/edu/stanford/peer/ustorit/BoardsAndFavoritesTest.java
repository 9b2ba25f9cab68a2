/*
 * Exercises the bulletin board and favorites servlets through UstTest's get and post helpers, as
 * users made for each test, and checks the html and redirects that come back. The board test
 * uploads a file, posts a thread and a reply on that file's board, and checks they stay off the
 * locker's board; it then posts twice to the locker board from new servlet instances. The
 * favorites tests add, list, open, rename and delete links, search another user's resources by
 * name, and open one by id. The last test checks that names, paths and quotes come back
 * html-escaped.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

/** Bulletin boards and favorites. */
public class BoardsAndFavoritesTest extends UstTest {

    @Test
    public void aBoardListsNewPostsAndReplies() throws Exception {
        BulletinServlet bulletin = servlet(new BulletinServlet());
        X509Certificate owner = newUser("Pat Poster", 1000);
        String home = LockersTest.home(owner);
        LockersTest.upload(servlet(new UploadServlet()), owner, home, null, "a.txt", "a");
        String fileid = query("select fileid from files where locker=" + home);

        // The board heading names the file, which shows the fileid parameter reached the right
        // upload.
        assertTrue(get(bulletin, owner, "action", "list", "fileid", fileid).getContentAsString()
                .contains("Bulletin Board Postings for a.txt: "));
        // The new-post page is recognised by its validatePostForm hook.
        assertTrue(get(bulletin, owner, "action", "newpost", "fileid", fileid).getContentAsString()
                .contains("validatePostForm"));
        // Creating a thread answers with a redirect to that file's board, not with a page.
        assertEquals("bulletin?action=list&fileid=" + fileid, post(bulletin, owner, "action", "post",
                "fileid", fileid, "create", "yes", "subject", "Q&A time", "message", "first").getRedirectedUrl());
        get(bulletin, owner, "action", "list", "fileid", fileid);
        // create=no with thread 1 posts a reply into an existing thread rather than starting a new
        // one.
        post(bulletin, owner, "action", "post", "fileid", fileid, "create", "no", "thread", "1",
                "subject", "Re: Q&A time", "message", "second");

        String board = get(bulletin, owner, "action", "list", "fileid", fileid).getContentAsString();
        // The & in each subject comes back as &amp;, so the assertions look for the escaped text.
        assertTrue(board.contains("Q&amp;A time"));
        assertTrue(board.contains("Re: Q&amp;A time"));
        // The locker's own board is a separate board, so the file's posts must not appear there.
        assertFalse(get(bulletin, owner, "action", "list", "lockerid", home).getContentAsString().contains("Q&amp;A"));

        // posts made after a restart, with no board listed first, take the next ids
        for (String subject : new String[] { "Before", "After" })
            post(servlet(new BulletinServlet()), owner, "action", "post", "lockerid", home, "create", "yes",
                    "subject", subject, "message", subject);
        // Each post used its own new servlet instance; both subjects must still show on the locker
        // board.
        String lockerBoard = get(bulletin, owner, "action", "list", "lockerid", home).getContentAsString();
        assertTrue(lockerBoard.contains("Before") && lockerBoard.contains("After"));
    }

    @Test
    public void favoritesAreAddedOpenedRenamedAndDeleted() throws Exception {
        FavoriteServlet favorites = servlet(new FavoriteServlet());
        X509Certificate owner = newUser("Fran Favorite", 1000);
        String home = LockersTest.home(owner);
        LockersTest.upload(servlet(new UploadServlet()), owner, home, null, "fav.txt", "f");
        String fileid = query("select fileid from files where locker=" + home);
        // Favorites address resources by path: a slash, the owner's uid and a slash for the
        // locker, with a file name appended for a file.
        String lockerPath = "/" + uid(owner) + "/";

        get(favorites, owner, "action", "add", "lockerid", home, "name", "My home");
        get(favorites, owner, "action", "add", "fileid", fileid, "name", "My file");
        // Adding the same locker again under another name is refused with a message instead of
        // making a second entry.
        assertTrue(get(favorites, owner, "action", "add", "lockerid", home, "name", "Again")
                .getContentAsString().contains("This link has been added before."));
        String list = get(favorites, owner).getContentAsString();
        assertTrue(list.contains("My home"));
        // The file favorite carries a rename link built from its full path.
        assertTrue(list.contains("javascript:renameFavor('" + lockerPath + "fav.txt')"));

        // A path ending in a slash resolves to the locker page; a path with a file name resolves
        // to the file page, whose url holds both fileid and lockerid.
        assertEquals("lockers?lockerid=" + home, get(favorites, owner, "action", "searchByPath", "path", lockerPath).getRedirectedUrl());
        assertEquals("files?fileid=" + fileid + "&lockerid=" + home,
                get(favorites, owner, "action", "searchByPath", "path", lockerPath + "fav.txt").getRedirectedUrl());
        get(favorites, owner, "action", "rename", "resourcePath", lockerPath, "name", "Renamed home");
        assertTrue(get(favorites, owner).getContentAsString().contains("Renamed home"));
        // Delete takes the same resourcePath that rename used.
        post(favorites, owner, "action", "delete", "resourcePath", lockerPath);
        assertFalse(get(favorites, owner).getContentAsString().contains("Renamed home"));
    }

    @Test
    public void otherUsersResourcesAreFoundByNameAndOpened() throws Exception {
        FavoriteServlet favorites = servlet(new FavoriteServlet());
        String last = unique("Findable");
        X509Certificate owner = newUser("Olive " + last, 1000), visitor = newUser("Vic Visitor", 100);
        String home = LockersTest.home(owner);

        String found = post(favorites, visitor, "action", "searchByName", "Type", "Name",
                "FirstName", "Olive", "LastName", last).getContentAsString();
        // A visitor with no permissions still finds the user by name but is told that none of the
        // resources are visible.
        assertTrue(found.contains("You do not have permission to see any of Olive " + last + "'s resources."));
        // The owner is offered his home locker as the option value locker:<id>, and Go with that
        // value redirects to the locker.
        assertTrue(post(favorites, owner, "action", "searchByName", "Type", "Name", "FirstName", "Olive",
                "LastName", last).getContentAsString().contains("value=\"locker:" + home + "\""));
        assertEquals("lockers?lockerid=" + home, post(favorites, owner, "action", "Go", "id", "locker:" + home).getRedirectedUrl());
    }

    @Test
    public void favoritePathsAndUserNamesShowAsWritten() throws Exception {
        FavoriteServlet favorites = servlet(new FavoriteServlet());
        String last = unique("Smith");
        // The & in the name tests escaping. The extra user whose name adds Jr must also match the
        // name search and come back escaped.
        X509Certificate owner = newUser("Ann & " + last, 1000), visitor = newUser("Val Visitor", 100);
        uid(newUser("Ann & " + last + " Jr", 100));
        String home = LockersTest.home(owner);
        // The locker name holds a quote and a literal %20, so both encodings can be checked in the
        // list.
        post(servlet(new LockerServlet()), owner, "action", "Create", "lockerid", home, "lockername", "Bob's%20", "quota", "10");
        get(favorites, owner, "action", "add", "lockerid",
                query("select lockerid from lockers where parent_locker=" + home), "name", "Bob's");

        String list = get(favorites, owner).getContentAsString();
        // Inside the javascript link the path is url-encoded (% becomes %25) and the quote is
        // backslash-escaped and then html-encoded as &#39;.
        assertTrue(list.contains("javascript:renameFavor('/" + uid(owner) + "/Bob\\&#39;s%2520/')"));
        // The visible link text shows the owner's name instead of the uid, html-escaped, with %20
        // kept as written.
        assertTrue(list.contains(">/Ann &amp; " + last + "/Bob&#39;s%20/</A>"));
        String found = post(favorites, visitor, "action", "searchByName", "Type", "Name", "FirstName", "Ann",
                "LastName", "& " + last).getContentAsString();
        assertTrue(found.contains("Ann &amp; " + last + " Jr"));
        // Both matching users must appear only in escaped form, so no raw "Ann & " may remain
        // anywhere.
        assertFalse(found.contains("Ann & "));
    }
}
