package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.rbtm.credential.SimpleEntity;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 10 and 11 and the trust engine: quicknames, groups and who is in them. */
public class GroupsTest extends UstTest {

    private static Set entities(String... ids) {
        Set s = new HashSet();
        for (String id : ids) s.add(new SimpleEntity(id));
        return s;
    }

    @Test
    public void groupsOfQuicknamesAndLinkedGroupsHoldTheirMembers() throws Exception {
        HomeServlet home = servlet(new HomeServlet());
        String a = uid(newUser("Ann", 100)), b = uid(newUser("Ben", 100));
        String c = uid(newUser("Cid", 100)), d = uid(newUser("Dee", 100));
        CredUtils.getManager();
        // a.pal <- b; a.team <- a.pal
        CredUtils.addACredential(a, "pal", b, CredUtils.SELF, CredUtils.SELF);
        CredUtils.addACredential(a, "team", a, "pal", CredUtils.SELF);
        // c.friend <- d; c.club <- c.friend; a.cq <- c; a.linked <- a.cq.club
        CredUtils.addACredential(c, "friend", d, CredUtils.SELF, CredUtils.SELF);
        CredUtils.addACredential(c, "club", c, "friend", CredUtils.SELF);
        CredUtils.addACredential(a, "cq", c, CredUtils.SELF, CredUtils.SELF);
        CredUtils.addACredential(a, "linked", a, "cq", "club");
        // a cycle: a.x <- a.y, a.y <- a.x, a.y <- a.pal
        CredUtils.addACredential(a, "x", a, "y", CredUtils.SELF);
        CredUtils.addACredential(a, "y", a, "x", CredUtils.SELF);
        CredUtils.addACredential(a, "y", a, "pal", CredUtils.SELF);

        assertEquals(entities(b), CredUtils.getUsersOfGroup(a, "team"));
        assertEquals(entities(d), CredUtils.getUsersOfGroup(a, "linked"));
        assertEquals(entities(b), CredUtils.getUsersOfGroup(a, "x"));
        assertEquals(Collections.EMPTY_SET, CredUtils.getUsersOfGroup(a, "nothing"));
        Set bRoles = CredUtils.getManager().forwardSearch(new SimpleEntity(b)).resultSet();
        assertEquals(new HashSet(java.util.Arrays.asList(new Role(a, "pal"), new Role(a, "team"),
                new Role(a, "x"), new Role(a, "y"))), bRoles);
        // the rows load the same way when the manager is rebuilt from the table
        CredUtils.changeCredentialName(CredUtils.getCredentialId(a, "team"), unique("crew"));
        assertEquals(entities(d), CredUtils.getUsersOfGroup(a, "linked"));
    }

    @Test
    public void aGroupsFirstMemberGetsItsPermissionsAtOnceAndTheLastOneLosesThem() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        CredentialServlet credentials = servlet(new CredentialServlet());
        LockerPermissionServlet permissions = servlet(new LockerPermissionServlet());
        LockerServlet lockers = servlet(new LockerServlet());
        X509Certificate owner = newUser("Olga Owner", 1000), friend = newUser("Fred Friend", 100);
        String ownerId = uid(owner), friendId = uid(friend);
        get(lockers, owner, "action", "createHome");
        String home = query("select homeLockerID from users where uid=" + ownerId);
        String group = unique("share");

        post(permissions, owner, "action", "add", "lockerid", home, "nameType", "NewRole",
                "newRoles", group, "read_perm", "yes");
        post(addresses, owner, "action", "Add Member", "CredType", "User", "uid", ownerId,
                "CredName", "fred", "memberID", friendId);
        assertTrue(get(lockers, friend, "lockerid", home).getContentAsString().contains("no permission to read"));

        String credid = CredUtils.getCredentialId(ownerId, group);
        post(credentials, owner, "action", "Add Member", "CredType", "Group", "Group", "fred",
                "CredID", credid, "CredName", group);
        assertFalse(get(lockers, friend, "lockerid", home).getContentAsString().contains("no permission"));

        post(credentials, owner, "action", "Delete Member", "credid", credid, "credName", group,
                "membercredid", credid);
        assertTrue(get(lockers, friend, "lockerid", home).getContentAsString().contains("no permission to read"));
    }

    @Test
    public void addressBookFindsUsersAndKeepsQuicknames() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        String last = unique("Searchable");
        X509Certificate me = newUser("Me Myself", 100);
        X509Certificate other = cert("Sam " + last, unique("sam") + "@" + unique("samdom") + ".example",
                unique("SamOrg"), "Samtown", "WA");
        String otherId = uid(other), myId = uid(me);

        String found = post(addresses, me, "action", "Search", "Criteria", "Name", "FirstName", "Sam",
                "LastName", last, "CredName", "sammy", "CredType", "User", "uid", myId).getContentAsString();
        assertTrue(found.contains("Sam " + last));
        assertTrue(found.contains("value=\"" + otherId + "\""));

        post(addresses, me, "action", "Add Member", "CredType", "User", "uid", myId, "CredName", "sammy",
                "memberID", otherId);
        assertTrue(get(addresses, me).getContentAsString().contains("sammy"));
        assertEquals(entities(otherId), CredUtils.getUsersOfGroup(myId, "sammy"));
    }
}
