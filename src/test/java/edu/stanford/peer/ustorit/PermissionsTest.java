package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

/** Job 9: what a group may do with a locker, a file and a group's definition. */
public class PermissionsTest extends UstTest {
    X509Certificate owner, friend;
    String ownerId, home;

    /** The owner's group crew, holding his quickname for the friend, gets the locker permission. */
    private String crew(String... perms) throws Exception {
        owner = newUser("Opal Owner", 1000);
        friend = newUser("Finn Friend", 100);
        ownerId = uid(owner);
        home = LockersTest.home(owner);
        String[] params = new String[perms.length + 8];
        String[] fixed = { "action", "add", "lockerid", home, "nameType", "NewRole", "newRoles", "crew" };
        System.arraycopy(fixed, 0, params, 0, 8);
        System.arraycopy(perms, 0, params, 8, perms.length);
        post(servlet(new LockerPermissionServlet()), owner, params);
        post(servlet(new AddressBookServlet()), owner, "action", "Add Member", "CredType", "User",
                "uid", ownerId, "CredName", "finn", "memberID", uid(friend));
        post(servlet(new CredentialServlet()), owner, "action", "Add Member", "CredType", "Group",
                "Group", "finn", "CredID", CredUtils.getCredentialId(ownerId, "crew"), "CredName", "crew");
        return query("select permid from locker_permissions where lockerid=" + home + " and rolename='crew'");
    }

    private boolean reads(String lockerid) throws Exception {
        return !get(servlet(new LockerServlet()), friend, "lockerid", lockerid).getContentAsString()
                .contains("You have no permission to read");
    }

    @Test
    public void lockerPermissionsAreGrantedEditedInheritedAndRevoked() throws Exception {
        LockerPermissionServlet permissions = servlet(new LockerPermissionServlet());
        LockerServlet lockers = servlet(new LockerServlet());
        String permid = crew("read_perm", "yes", "sublocker_perm", "yes", "quota", "100");
        post(lockers, owner, "action", "Create", "lockerid", home, "lockername", "docs", "quota", "100");
        String docs = query("select lockerid from lockers where parent_locker=" + home + " and lockername='docs'");

        assertTrue(reads(home));
        assertTrue(reads(docs));
        assertTrue(get(permissions, owner, "lockerid", home).getContentAsString().contains("crew"));
        assertTrue(post(lockers, friend, "action", "Create", "lockerid", home, "lockername", "big",
                "quota", "150").getContentAsString().contains("You have run out of your quota"));
        post(lockers, friend, "action", "Create", "lockerid", home, "lockername", "mine", "quota", "50");
        assertTrue(query("select lockerid from lockers where lockername='mine' and parent_locker=" + home) != null);

        post(permissions, owner, "action", "Edit", "lockerid", home, "permid", permid, "read_perm", "yes", "quota", "100");
        assertTrue(post(lockers, friend, "action", "Create", "lockerid", home, "lockername", "more", "quota", "10")
                .getContentAsString().contains("no permission to create sublocker"));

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
        post(permissions, owner, "action", "update permission inheritance", "fileid", fileid, "lockerid", home);
        assertTrue(get(files, friend, view).getContentAsString().contains("You have no permission to read"));

        post(permissions, owner, "action", "add", "fileid", fileid, "lockerid", home, "nameType",
                "DefinedRole", "definedRoles", "crew", "read_perm", "yes");
        assertTrue(get(files, friend, view).getContentAsString().equals("content"));
        assertTrue(get(permissions, owner, "fileid", fileid, "lockerid", home).getContentAsString().contains("crew"));

        String permid = query("select permid from file_permissions where fileid=" + fileid + " and rolename='crew'");
        post(permissions, owner, "action", "Delete", "fileid", fileid, "lockerid", home, "permid", permid);
        assertTrue(get(files, friend, view).getContentAsString().contains("You have no permission to read"));
    }

    @Test
    public void aGroupsDefinitionIsReadOnlyByThoseGivenTheRight() throws Exception {
        CredentialServlet credentials = servlet(new CredentialServlet());
        crew("read_perm", "yes");
        String[] browse = { "action", "credBrowser", "target", ownerId };

        assertFalse(get(credentials, friend, browse).getContentAsString().contains("crew"));
        post(servlet(new GroupPermissionServlet()), owner, "action", "Add", "credid",
                CredUtils.getCredentialId(ownerId, "crew"), "nameType", "DefinedRole", "definedRoles", "finn",
                "read_perm", "yes");
        assertTrue(get(credentials, friend, browse).getContentAsString().contains("crew"));
    }
}
