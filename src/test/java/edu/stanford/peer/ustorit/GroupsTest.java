/*
 * Tests groups built from CredUtils credentials and the servlets that edit them. A credential
 * reads as uid.left <- right, where the right side is an entity itself (SELF), one of its roles,
 * or a linked role entity.role1.role2. This is the column order of the credentials table used in
 * the raw insert below. Some tests check membership as getUsersOfGroup and the manager's
 * forwardSearch compute it, through chains, linked groups and a cycle. Others check that group
 * edits change locker access on the next request, that the address book finds users and keeps
 * quicknames, that a repeated credential is refused, and that one user cannot change another's
 * credentials. The rest check that renames carry through to permissions and that names and group
 * names come back html-escaped.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.rbtm.credential.SimpleEntity;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Quicknames, groups and who is in them, as the trust engine decides. */
public class GroupsTest extends UstTest {

    /**
     * Builds the expected set of SimpleEntity values; assertEquals against getUsersOfGroup then
     * needs entities with the same id to compare equal.
     */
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

        // team holds b only through pal: team <- a.pal and pal <- b.
        assertEquals(entities(b), CredUtils.getUsersOfGroup(a, "team"));
        // linked is a.cq.club: cq holds c, c.club holds c.friend, and c.friend holds d, so the
        // only user is d.
        assertEquals(entities(d), CredUtils.getUsersOfGroup(a, "linked"));
        // x reaches b through y <- a.pal; the x and y cycle adds no one, and the search must still
        // end.
        assertEquals(entities(b), CredUtils.getUsersOfGroup(a, "x"));
        // An undefined group gives an empty set rather than null.
        assertEquals(Collections.EMPTY_SET, CredUtils.getUsersOfGroup(a, "nothing"));
        // The forward search from b lists every role b is in: pal directly, team and y through
        // pal, and x through y. cq, linked and the c roles are absent because b is in none of c's
        // roles.
        Set bRoles = CredUtils.getManager().forwardSearch(new SimpleEntity(b)).resultSet();
        assertEquals(new HashSet(java.util.Arrays.asList(new Role(a, "pal"), new Role(a, "team"),
                new Role(a, "x"), new Role(a, "y"))), bRoles);
        // the rows load the same way when the manager is rebuilt from the table
        CredUtils.changeCredentialName(CredUtils.getCredentialId(a, "team"), unique("crew"));
        // linked does not depend on team, so after the rename it must still resolve to d.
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
        // The home locker id is read from the users table once createHome has run.
        String home = query("select homeLockerID from users where uid=" + ownerId);
        String group = unique("share");

        // Read on the home locker goes to a new role with a unique name, which has no members yet.
        post(permissions, owner, "action", "add", "lockerid", home, "nameType", "NewRole",
                "newRoles", group, "read_perm", "yes");
        // fred becomes a quickname in the owner's address book holding the friend; the permission
        // role itself is still empty.
        post(addresses, owner, "action", "Add Member", "CredType", "User", "uid", ownerId,
                "CredName", "fred", "memberID", friendId);
        // With the role empty, the friend is refused.
        assertTrue(get(lockers, friend, "lockerid", home).getContentAsString().contains("no permission to read"));

        // The group's credential id is looked up by owner and name, so the member can be added
        // through CredentialServlet.
        String credid = CredUtils.getCredentialId(ownerId, group);
        // Adding the fred quickname as a member must give the friend read access on the very next
        // request.
        post(credentials, owner, "action", "Add Member", "CredType", "Group", "Group", "fred",
                "CredID", credid, "CredName", group);
        assertFalse(get(lockers, friend, "lockerid", home).getContentAsString().contains("no permission"));

        // The member is removed by credential id; the friend must then be refused again.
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

        // A name search returns the match and its uid as an option value, which the next post adds
        // under the quickname sammy.
        String found = post(addresses, me, "action", "Search", "Criteria", "Name", "FirstName", "Sam",
                "LastName", last, "CredName", "sammy", "CredType", "User", "uid", myId).getContentAsString();
        assertTrue(found.contains("Sam " + last));
        assertTrue(found.contains("value=\"" + otherId + "\""));

        post(addresses, me, "action", "Add Member", "CredType", "User", "uid", myId, "CredName", "sammy",
                "memberID", otherId);
        // The quickname shows in the book and, as one of the searcher's groups, holds exactly the
        // other user.
        assertTrue(get(addresses, me).getContentAsString().contains("sammy"));
        assertEquals(entities(otherId), CredUtils.getUsersOfGroup(myId, "sammy"));
    }

    @Test
    public void aCredentialIsHeldOnceAndARepeatedRowSpoilsNoRebuild() throws Exception {
        servlet(new HomeServlet());
        String a = uid(newUser("Cal Cred", 100)), b = uid(newUser("Dan Dup", 100));
        CredUtils.getManager();
        // a.pals <- b.friend, twice
        CredUtils.addACredential(a, "pals", b, "friend", CredUtils.SELF);
        // An identical second credential must throw CannotAddCredentialException and store
        // nothing, which the count of one confirms.
        try {
            CredUtils.addACredential(a, "pals", b, "friend", CredUtils.SELF);
            fail();
        } catch (CannotAddCredentialException e) {
        }
        assertEquals("1", query("select count(*) from credentials where uid=" + a));

        // The raw insert copies a's row without going through CredUtils, so the table now holds a
        // duplicate.
        sql("insert into credentials (uid, left_rolename, right_entityid, right_rolename1, right_rolename2) "
                + "select uid, left_rolename, right_entityid, right_rolename1, right_rolename2 from credentials where uid=" + a);
        // A credential added and renamed after the duplicate must still work, and its group must
        // resolve to b.
        CredUtils.addACredential(a, "later", b, CredUtils.SELF, CredUtils.SELF);
        String renamed = unique("later");
        CredUtils.changeCredentialName(CredUtils.getCredentialId(a, "later"), renamed);
        assertEquals(entities(b), CredUtils.getUsersOfGroup(a, renamed));
    }

    @Test
    public void anotherUsersAddressesAndGroupsStayHis() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        CredentialServlet credentials = servlet(new CredentialServlet());
        X509Certificate owner = newUser("Owen Owner", 100), other = newUser("Otto Other", 100);
        String ownerId = uid(owner), otherId = uid(other);
        // The owner gets a quickname otto and an empty group club; the other user then tries to
        // change both.
        post(addresses, owner, "action", "Add Member", "CredType", "User", "uid", ownerId, "CredName", "otto",
                "memberID", otherId);
        post(credentials, owner, "action", "Add Empty Group", "GroupName", "club");
        String otto = CredUtils.getCredentialId(ownerId, "otto"), club = CredUtils.getCredentialId(ownerId, "club");
        // the other user's own group of two members
        for (String quickname : new String[] { "o1", "o2" })
            post(addresses, other, "action", "Add Member", "CredType", "User", "uid", otherId, "CredName", quickname,
                    "memberID", ownerId);
        // The other user's group mine gets his quicknames o1 and o2 as members; both hold the
        // owner.
        post(credentials, other, "action", "Add Empty Group", "GroupName", "mine");
        String mine = CredUtils.getCredentialId(otherId, "mine");
        post(credentials, other, "action", "Add Member", "CredType", "Group", "Group", "o1", "Group", "o2",
                "CredID", mine, "CredName", "mine");

        // Renaming the owner's otto as the other user is answered with Permission denied.
        assertTrue(post(addresses, other, "action", "Save", "id", otto, "CredName", "x").getContentAsString()
                .contains("Permission denied."));
        // Each post from here to the delete of club aims at one of the owner's credentials:
        // deleting otto, renaming club, adding to club, dropping otto from mine, and deleting
        // club.
        post(addresses, other, "action", "Delete", "credid", otto);
        post(credentials, other, "action", "Save", "credid", club, "CredName", "y");
        post(credentials, other, "action", "Add Member", "CredType", "Group", "Group", "o1", "CredID", club,
                "CredName", "club");
        post(credentials, other, "action", "Delete Member", "credid", mine, "credName", "mine", "membercredid", otto);
        post(credentials, other, "action", "Delete", "credid", club);
        // The owner's rows are unchanged: otto then club in credid order, with neither renamed nor
        // removed.
        assertEquals("otto club", query("select group_concat(left_rolename order by credid separator ' ') "
                + "from credentials where uid=" + ownerId));
        // club still has CredUtils.EMPTY as its first right role, so the other user's Add Member
        // left it empty.
        assertEquals(CredUtils.EMPTY, query("select right_rolename1 from credentials where credid=" + club));

        // an address goes to the book of whoever adds it, whatever uid the form holds
        post(addresses, other, "action", "Add Member", "CredType", "User", "uid", ownerId, "CredName", "owen",
                "memberID", ownerId);
        assertEquals(otherId, query("select uid from credentials where left_rolename='owen' and right_entityid=" + ownerId));
    }

    @Test
    public void renamingAGroupTakesItsMembersAndPermissionsAlong() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        CredentialServlet credentials = servlet(new CredentialServlet());
        X509Certificate owner = newUser("Rita Renamer", 1000), friend = newUser("Bert Bystander", 100);
        // The group name is unique per run, and the friend makes a group of the same name so the
        // rename can be told apart by whose row keeps the old name.
        String ownerId = uid(owner), friendId = uid(friend), home = LockersTest.home(owner), name = unique("crew");
        post(addresses, owner, "action", "Add Member", "CredType", "User", "uid", ownerId, "CredName", "bert",
                "memberID", friendId);
        post(credentials, owner, "action", "Add Empty Group", "GroupName", name);
        post(credentials, friend, "action", "Add Empty Group", "GroupName", name);
        String crew = CredUtils.getCredentialId(ownerId, name);
        post(credentials, owner, "action", "Add Member", "CredType", "Group", "Group", "bert", "CredID", crew,
                "CredName", name);
        // Read on the home locker goes to the owner's group by name.
        post(servlet(new LockerPermissionServlet()), owner, "action", "add", "lockerid", home, "nameType",
                "DefinedRole", "definedRoles", name, "read_perm", "yes");
        get(servlet(new LockerServlet()), friend, "lockerid", home);

        String renamed = unique("team");
        // The group is renamed first, then the bert quickname inside it.
        post(credentials, owner, "action", "Save", "credid", crew, "CredName", renamed);
        post(addresses, owner, "action", "Save", "id", CredUtils.getCredentialId(ownerId, "bert"), "CredName",
                unique("bertie"));

        // After the rename, only the friend's group still has the old name, so the owner's row was
        // renamed and the friend's was not.
        assertEquals(friendId, query("select uid from credentials where left_rolename='" + name + "'"));
        // The locker permission row follows the group to its new name.
        assertEquals(renamed, query("select rolename from locker_permissions where lockerid=" + home));
        // The friend must still read the locker through the renamed group and the renamed
        // quickname.
        assertFalse(get(servlet(new LockerServlet()), friend, "lockerid", home).getContentAsString()
                .contains("no permission"));
    }

    @Test
    public void namesAndGroupNamesShowAsWritten() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        CredentialServlet credentials = servlet(new CredentialServlet());
        String last = unique("Jones");
        X509Certificate me = newUser("Meg Mine", 100);
        // The other user's name and organisation both hold &, so escaping can be checked in the
        // search, the book and the browser.
        X509Certificate other = cert("Tom & " + last, unique("tom") + "@" + unique("tomdom") + ".example", "R&D",
                "Town", "WA");
        String myId = uid(me), otherId = uid(other);

        // The last name is searched with its & included.
        String found = post(addresses, me, "action", "Search", "Criteria", "Name", "FirstName", "Tom", "LastName",
                "& " + last, "CredName", "tom", "CredType", "User").getContentAsString();
        assertTrue(found.contains("Tom &amp; " + last));
        assertTrue(found.contains("R&amp;D"));
        post(addresses, me, "action", "Add Member", "CredType", "User", "uid", myId, "CredName", "tom", "memberID",
                otherId);
        String book = get(addresses, me).getContentAsString();
        // The book links to the user by his escaped name, and no raw "Tom & " may remain.
        assertTrue(book.contains("Browse Tom &amp; " + last));
        assertFalse(book.contains("Tom & "));

        // the other user lets me read his group Q&A, whose members include a linked group
        post(addresses, other, "action", "Add Member", "CredType", "User", "uid", otherId, "CredName", "meg",
                "memberID", myId);
        // The group name Q&A holds an & to test escaping.
        post(credentials, other, "action", "Add Empty Group", "GroupName", "Q&A");
        String qa = CredUtils.getCredentialId(otherId, "Q&A");
        post(credentials, other, "action", "Add Member", "CredType", "Group", "Group", "meg", "CredID", qa,
                "CredName", "Q&A");
        // A linked group member is given as a quickname and a role name; the browser shows it as
        // meg's R&amp;D team.
        post(credentials, other, "action", "Add Member", "CredType", "LinkedGroup", "LinkedGroup", "meg",
                "DefinedRole2", "R&D team", "CredID", qa, "CredName", "Q&A");
        // Read on the Q&A group goes to the role meg, which holds me.
        post(servlet(new GroupPermissionServlet()), other, "action", "Add", "credid", qa, "nameType", "DefinedRole",
                "definedRoles", "meg", "read_perm", "yes");
        // credBrowser with target lists the target user's groups as this viewer sees them.
        String browsed = get(credentials, me, "action", "credBrowser", "target", otherId).getContentAsString();
        assertTrue(browsed.contains("Q&amp;A"));
        assertTrue(browsed.contains("meg's R&amp;D team"));
        // Neither raw Q&A nor raw R&D may appear anywhere in the page.
        assertFalse(browsed.contains("Q&A") || browsed.contains("R&D"));
    }
}
