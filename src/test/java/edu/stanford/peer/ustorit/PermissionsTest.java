/*
 * Grants, edits, inherits and revokes rights on lockers, files and group definitions, then checks
 * what a second user can read or change. Each test first calls crew, which fills the shared fields
 * with fresh users and the owner's home locker. It also makes the friend a member of the owner's
 * group crew, which holds a locker permission. Results are checked in the returned pages and by
 * querying the permission tables. The form helper replays a listing page's form the way a browser
 * would, so edits can be tested with exactly the fields a page shows.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** What a group may do with a locker, a file and a group's definition. */
public class PermissionsTest extends UstTest {
    /**
     * Set anew by crew at the start of every test, and read only after that call.
     */
    X509Certificate owner, friend;
    String ownerId, home;

    /** The owner's group crew, holding his quickname for the friend, gets the locker permission. */
    private String crew(String... perms) throws Exception {
        owner = newUser("Opal Owner", 1000);
        friend = newUser("Finn Friend", 100);
        ownerId = uid(owner);
        home = LockersTest.home(owner);
        // The eight fixed parameters come before the caller's name-value pairs: crew("read_perm",
        // "yes") yields ten entries ending in read_perm and yes.
        String[] params = new String[perms.length + 8];
        String[] fixed = { "action", "add", "lockerid", home, "nameType", "NewRole", "newRoles", "crew" };
        System.arraycopy(fixed, 0, params, 0, 8);
        System.arraycopy(perms, 0, params, 8, perms.length);
        // The friend is reached in three steps: the permission names the role crew on the home
        // locker, the owner files the friend's uid under the quickname finn, and finn is added as
        // a member of the owner's crew credential.
        post(servlet(new LockerPermissionServlet()), owner, params);
        post(servlet(new AddressBookServlet()), owner, "action", "Add Member", "CredType", "User",
                "uid", ownerId, "CredName", "finn", "memberID", uid(friend));
        post(servlet(new CredentialServlet()), owner, "action", "Add Member", "CredType", "Group",
                "Group", "finn", "CredID", CredUtils.getCredentialId(ownerId, "crew"), "CredName", "crew");
        // The permission's id is returned so that tests can edit or delete it.
        return query("select permid from locker_permissions where lockerid=" + home + " and rolename='crew'");
    }

    /**
     * True unless the locker page shows the read refusal; any other page, error or not, counts as
     * readable.
     */
    private boolean reads(String lockerid) throws Exception {
        return !get(servlet(new LockerServlet()), friend, "lockerid", lockerid).getContentAsString()
                .contains("You have no permission to read");
    }

    @Test
    public void lockerPermissionsAreGrantedEditedInheritedAndRevoked() throws Exception {
        LockerPermissionServlet permissions = servlet(new LockerPermissionServlet());
        LockerServlet lockers = servlet(new LockerServlet());
        // The friend may read, create sublockers and use a quota of 100.
        String permid = crew("read_perm", "yes", "sublocker_perm", "yes", "quota", "100");
        post(lockers, owner, "action", "Create", "lockerid", home, "lockername", "docs", "quota", "100");
        String docs = query("select lockerid from lockers where parent_locker=" + home + " and lockername='docs'");

        assertTrue(reads(home));
        // docs is given no permission of its own, so the friend reads it through the permission on
        // home.
        assertTrue(reads(docs));
        assertTrue(get(permissions, owner, "lockerid", home).getContentAsString().contains("crew"));
        // A sublocker of 150 exceeds the permission's quota of 100 and is refused, while one of 50
        // fits.
        assertTrue(post(lockers, friend, "action", "Create", "lockerid", home, "lockername", "big",
                "quota", "150").getContentAsString().contains("You have run out of your quota"));
        post(lockers, friend, "action", "Create", "lockerid", home, "lockername", "mine", "quota", "50");
        assertTrue(query("select lockerid from lockers where lockername='mine' and parent_locker=" + home) != null);

        // Edit fields are named with the permid appended; sublocker_perm is left out, so the edit
        // drops that right and keeps read and the quota.
        post(permissions, owner, "action", "Edit", "lockerid", home, "permid", permid, "read_perm" + permid, "yes",
                "quota" + permid, "100");
        assertTrue(post(lockers, friend, "action", "Create", "lockerid", home, "lockername", "more", "quota", "10")
                .getContentAsString().contains("no permission to create sublocker"));

        // On docs this action stops the home locker's permission from applying, so the friend
        // loses read access there.
        post(permissions, owner, "action", "update permission inheritance", "lockerid", docs);
        assertFalse(reads(docs));

        post(permissions, owner, "action", "delete", "lockerid", home, "permid", permid);
        assertFalse(reads(home));
    }

    @Test
    public void filePermissionsOverrideTheInheritedOnes() throws Exception {
        FilePermissionServlet permissions = servlet(new FilePermissionServlet());
        FileServlet files = servlet(new FileServlet());
        crew("read_perm", "yes");
        LockersTest.upload(servlet(new UploadServlet()), owner, home, null, "f.txt", "content");
        String fileid = query("select fileid from files where locker=" + home);
        String[] view = { "fileid", fileid, "lockerid", home, "action", "view" };

        assertTrue(get(files, friend, view).getContentAsString().equals("content"));
        // After inheritance is updated for the file, the locker's permission no longer reaches it
        // until a file permission is added for crew.
        post(permissions, owner, "action", "update permission inheritance", "fileid", fileid, "lockerid", home);
        assertTrue(get(files, friend, view).getContentAsString().contains("You have no permission to read"));

        post(permissions, owner, "action", "add", "fileid", fileid, "lockerid", home, "nameType",
                "DefinedRole", "definedRoles", "crew", "read_perm", "yes");
        assertTrue(get(files, friend, view).getContentAsString().equals("content"));
        assertTrue(get(permissions, owner, "fileid", fileid, "lockerid", home).getContentAsString().contains("crew"));

        String permid = query("select permid from file_permissions where fileid=" + fileid + " and rolename='crew'");
        // The file's own permission is deleted by its permid, and reading is refused again.
        post(permissions, owner, "action", "Delete", "fileid", fileid, "lockerid", home, "permid", permid);
        assertTrue(get(files, friend, view).getContentAsString().contains("You have no permission to read"));
    }

    @Test
    public void aGroupsDefinitionIsReadOnlyByThoseGivenTheRight() throws Exception {
        CredentialServlet credentials = servlet(new CredentialServlet());
        crew("read_perm", "yes");
        String[] browse = { "action", "credBrowser", "target", ownerId };

        // The friend's view of the owner's credentials shows crew only after finn is given read on
        // crew's definition.
        assertFalse(get(credentials, friend, browse).getContentAsString().contains("crew"));
        post(servlet(new GroupPermissionServlet()), owner, "action", "Add", "credid",
                CredUtils.getCredentialId(ownerId, "crew"), "nameType", "DefinedRole", "definedRoles", "finn",
                "read_perm", "yes");
        assertTrue(get(credentials, friend, browse).getContentAsString().contains("crew"));
    }

    @Test
    public void permissionsChangeThroughTheirOwnLockerOrFileByItsOwnerAlone() throws Exception {
        LockerPermissionServlet lockerPermissions = servlet(new LockerPermissionServlet());
        FilePermissionServlet filePermissions = servlet(new FilePermissionServlet());
        String permid = crew("read_perm", "yes");
        UploadServlet upload = servlet(new UploadServlet());
        LockersTest.upload(upload, owner, home, null, "one.txt", "1");
        LockersTest.upload(upload, owner, home, null, "two.txt", "2");
        String one = query("select fileid from files where locker=" + home + " and filename='one.txt'");
        String two = query("select fileid from files where locker=" + home + " and filename='two.txt'");

        // The friend, though in crew, may not delete, add or set privileges; the first and third
        // calls show the refusal, and the queries below show that the add left nothing.
        assertTrue(post(lockerPermissions, friend, "action", "delete", "lockerid", home, "permid", permid)
                .getContentAsString().contains("Permission denied."));
        post(lockerPermissions, friend, "action", "add", "lockerid", home, "nameType", "NewRole", "newRoles", "mine",
                "read_perm", "yes");
        assertTrue(post(filePermissions, friend, "action", "Set Privilege", "fileid", one, "lockerid", home,
                "raccess", "yes").getContentAsString().contains("Permission denied."));
        // group_concat joins every role name on home, so the single value crew means the friend's
        // role mine was not added.
        assertEquals("crew", query("select group_concat(rolename) from locker_permissions where lockerid=" + home));
        assertEquals("no", query("select raccess from files where fileid=" + one));

        post(servlet(new LockerServlet()), owner, "action", "Create", "lockerid", home, "lockername", "docs", "quota", "10");
        String docs = query("select lockerid from lockers where parent_locker=" + home + " and lockername='docs'");
        // Each call pairs a permid with the wrong object: home's permission is deleted through
        // docs and file one's permission through file two, and both rows must survive.
        post(lockerPermissions, owner, "action", "delete", "lockerid", docs, "permid", permid);
        post(filePermissions, owner, "action", "add", "fileid", one, "lockerid", home, "nameType", "DefinedRole",
                "definedRoles", "crew", "read_perm", "yes");
        String filePermid = query("select permid from file_permissions where fileid=" + one + " and rolename='crew'");
        post(filePermissions, owner, "action", "Delete", "fileid", two, "lockerid", home, "permid", filePermid);
        assertEquals(permid, query("select permid from locker_permissions where permid=" + permid));
        assertEquals(filePermid, query("select permid from file_permissions where permid=" + filePermid));
    }

    /** What a browser sends from the form that holds the marker: its hidden and text fields and
     *  checked boxes, then the given fields. */
    static String[] form(String page, String marker, String... more) {
        int at = page.indexOf(marker);
        // The form is cut from the last <FORM before the marker to the first </FORM> after it, so
        // the marker may sit anywhere inside the form.
        String form = page.substring(page.lastIndexOf("<FORM", at), page.indexOf("</FORM>", at));
        // The given fields come first, then the form's fields in page order.
        ArrayList sent = new ArrayList(Arrays.asList(more));
        // Attributes must come in the order type, name, optional value, then an optional checked;
        // for instance <INPUT type="checkbox" name="read_perm5" value="yes" checked> adds
        // read_perm5 and yes.
        Matcher m = Pattern.compile("<INPUT type=\"(hidden|text|checkbox)\" name=\"([^\"]*)\"( value=\"([^\"]*)\")?[^>]*?( checked)?>")
                .matcher(form);
        while (m.find()) {
            // An unchecked box is left out, as a browser leaves it out, and an input with no value
            // is sent with the empty string.
            if (m.group(1).equals("checkbox") && m.group(5) == null)
                continue;
            sent.add(m.group(2));
            sent.add(m.group(4) == null ? "" : m.group(4));
        }
        return (String[]) sent.toArray(new String[0]);
    }

    @Test
    public void editingAPermissionSendsItsOwnBoxesAndKeepsWhatItShows() throws Exception {
        LockerPermissionServlet lockerPermissions = servlet(new LockerPermissionServlet());
        FilePermissionServlet filePermissions = servlet(new FilePermissionServlet());
        GroupPermissionServlet groupPermissions = servlet(new GroupPermissionServlet());
        crew("read_perm", "yes");
        // A second role, crew & co, gets a quota of 50 and no read right; the ampersand in its
        // name lets the page be checked for escaping.
        post(lockerPermissions, owner, "action", "add", "lockerid", home, "nameType", "NewRole", "newRoles", "crew & co",
                "quota", "50");
        String crew2 = query("select permid from locker_permissions where lockerid=" + home + " and rolename='crew & co'");
        String page = get(lockerPermissions, owner, "lockerid", home).getContentAsString();
        assertTrue(page.contains("crew &amp; co") && !page.contains("crew & co"));
        // The whole list form is sent, including crew's checked read box, yet crew2 must keep no
        // read and quota 50, so an edit takes only the fields suffixed with its own permid.
        post(lockerPermissions, owner, form(page, "ListLockerPermissionsForm", "action", "Edit", "permid", crew2));
        assertEquals("no 50", query("select concat(read_perm, ' ', quota) from locker_permissions where permid=" + crew2));

        LockersTest.upload(servlet(new UploadServlet()), owner, home, null, "f.txt", "f");
        String fileid = query("select fileid from files where locker=" + home);
        // crew gets read on the file, and crew & co is added with no read value.
        for (String role : new String[] { "crew", "crew & co" })
            post(filePermissions, owner, "action", "add", "fileid", fileid, "lockerid", home, "nameType", "DefinedRole",
                    "definedRoles", role, "read_perm", role.equals("crew") ? "yes" : null);
        String fileCrew2 = query("select permid from file_permissions where fileid=" + fileid + " and rolename='crew & co'");
        page = get(filePermissions, owner, "fileid", fileid, "lockerid", home).getContentAsString();
        assertFalse(page.contains("crew & co"));
        post(filePermissions, owner, form(page, "ListFilePermissionsForm", "action", "Edit", "permid", fileCrew2));
        // The inheritance form is replayed from the same page; afterwards crew2 still has no read,
        // and the row for the role CredUtils.DAD holds raccess yes.
        post(filePermissions, owner, form(page, "update permission inheritance"));
        assertEquals("no", query("select read_perm from file_permissions where permid=" + fileCrew2));
        assertEquals("yes", query("select raccess from file_permissions where fileid=" + fileid + " and rolename='"
                + CredUtils.DAD + "'"));

        String credid = CredUtils.getCredentialId(ownerId, "crew");
        // finn gets read on crew's definition and crew & co does not; replaying the list form with
        // Edit for crew & co must leave its read at no.
        for (String receiver : new String[] { "finn", "crew & co" })
            post(groupPermissions, owner, "action", "Add", "credid", credid, "nameType", "DefinedRole", "definedRoles",
                    receiver, "read_perm", receiver.equals("finn") ? "yes" : "no");
        String groupCrew2 = query("select permid from credential_permissions where receiver='crew & co' and issuerid=" + ownerId);
        page = get(groupPermissions, owner, "credid", credid).getContentAsString();
        assertFalse(page.contains("crew & co"));
        post(groupPermissions, owner, form(page, "ListGroupPermissionsForm", "action", "Edit", "permid", groupCrew2));
        assertEquals("no", query("select read_perm from credential_permissions where permid=" + groupCrew2));
    }
}
