/*
 * Keeps role-based trust-management credentials in a "credentials" table and mirrors them in one
 * shared CredentialManager that answers membership searches. Each row holds an issuer uid, a left
 * role name and a right side made of an entity id and up to two role names; the SELF and EMPTY
 * markers stand for a missing role name. insertCredentialIntoManager turns a row into a
 * StaticCredential whose body is a SimpleEntity, Role or LinkedRole. getManager builds the manager
 * lazily, and addACredential writes both the table and an already loaded manager. Updates, deletes
 * and renames change the table and then rebuild the manager with loadManager. getLocalNames,
 * getGroups, getGroupDefinition, getGroupPermissions and loadCredentialById return their ResultSet
 * with its connection still open, leaving it to the caller to close it.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.EntityExpression;
import edu.stanford.peer.rbtm.credential.LinkedRole;
import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.rbtm.credential.SimpleEntity;
import edu.stanford.peer.rbtm.credential.StaticCredential;
import edu.stanford.peer.rbtm.engine.CredentialManager;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

class CredUtils
{

    /**
     * A row with SELF in both right role columns is a user's nickname entry; nonEmpty treats SELF
     * as no role name, so such a row becomes a SimpleEntity credential.
     */
    public static String SELF = "$$$_self_$$$"; // if it's self then in the
    // member database we store
    // it as $$$_self_$$$
    public static String DAD = "$$$_parent_$$$"; // a parent
    /**
     * EMPTY in right_rolename1 marks a group with no real member, which isEmptyGroup tests;
     * nonEmpty also treats it as no role name.
     */
    public static String EMPTY = "$$$_empty_$$$";
    
    /**
     * Stays null until getManager or a rebuild runs; only loadManager assigns it, and
     * managerLoaded reports whether it is set.
     */
    private static CredentialManager	manager = null;

    public static synchronized CredentialManager	getManager() throws SQLException, CannotAddCredentialException
    {
	// The first call loads every row from the table; later calls return the same manager until a
	// rebuild replaces it.
	if (manager==null)
	    loadManager();
	return manager;
    }
    
    // add a credential into the member database and the cms manager
    // possibly with exception that the name exists
    public static synchronized String addACredential(String uid, String leftRoleName,
	    String rightEntityId, String rightRoleName1, String rightRoleName2)
	    throws SQLException, CannotAddCredentialException
    {
	// need to first check if it's a user

	Connection conn = LoadDriver.getConnection();
	PreparedStatement s = null;
	ResultSet rs = null;
	// For a nickname, any existing row of this uid with the same left name blocks the insert,
	// whatever its right side. Example: uid "5" already owns a group "friends", so adding the
	// nickname "friends" is refused.
	if (isUser(rightRoleName1, rightRoleName2))
	{
	    s = conn
		    .prepareStatement("select * from credentials where left_rolename=? and uid=?");
	    s.setString(1, leftRoleName);
	    s.setString(2, uid);
	    rs = s.executeQuery();
	    if (rs.next())
	    {
		conn.close();
		throw new CannotAddCredentialException(
			"The nickname is already in use.");
	    }
	}	     
	// check duplicated group members, and any other credential the manager would refuse;
	if (!isUser(rightRoleName1, rightRoleName2))
	{
	    // For a group member, only a row equal in all four columns (left name, entity, both right
	    // role names) is refused; the same entity may still join under different role names.
	    s = conn
		    .prepareStatement("select left_rolename,right_entityid, right_rolename1, right_rolename2 from credentials where uid=?");
	    s.setString(1, uid);
	    rs = s.executeQuery();
	    while (rs.next())
	    {
	    	if (rs.getString("left_rolename").equals(leftRoleName) && rs.getString("right_entityid").equals(rightEntityId) 
	    			&& rs.getString("right_rolename1").equals(rightRoleName1) && rs.getString("right_rolename2").equals(rightRoleName2))
	    	{
	    			conn.close();
	    			throw new CannotAddCredentialException ("Cannot add duplicated group members.");
	    	}
	    }
	}
	// add in member database
	s = conn.prepareStatement("insert into credentials (uid, left_rolename, right_entityid, right_rolename1, right_rolename2) values (?, ?, ?, ?, ?)");
	s.setString(1, uid);
	s.setString(2, leftRoleName);
	s.setString(3, rightEntityId);
	s.setString(4, rightRoleName1);
	s.setString(5, rightRoleName2);
	s.executeUpdate();
	s = conn.prepareStatement("select last_insert_id()");
	rs = s.executeQuery();
	rs.next();
	String id = rs.getString("last_insert_id()");
	// The new credential goes into the manager only if it is already loaded; otherwise the next
	// full load picks the row up from the table.
	conn.close();
	// add into the cms manager
	if (managerLoaded())
	    insertCredentialIntoManager(manager, uid, leftRoleName, rightEntityId,
		    rightRoleName1, rightRoleName2);
	return id;
    }
    
    /**
     * Rewrites every column, credid included, then rebuilds the manager.
     */
    public static synchronized void updateCredential(String credId, String newCredId, String issuerId,
    		String left_rolename, String right_entityid, String right_rolename1, String right_rolename2) 
    		throws SQLException, CannotAddCredentialException
    {
    	 // The row is found by its old credId and all of its columns are replaced, including the
    	 // id itself.
    	 Connection conn = LoadDriver.getConnection();
    	 PreparedStatement s = conn.prepareStatement("update credentials set credid=?, uid=?, left_rolename=?, right_entityid=?, right_rolename1=?, right_rolename2=? where credid=? ");
    	 s.setString(1, newCredId);
    	 s.setString(2, issuerId);
    	 s.setString(3, left_rolename);
    	 s.setString(4, right_entityid);
    	 s.setString(5, right_rolename1);
    	 s.setString(6, right_rolename2);
    	 s.setString(7, credId);
    	 s.executeUpdate();	    	  	    
    	 conn.close();
    	 // loadManager starts from an empty CredentialManager, so this rebuild is how the old form
    	 // of the credential leaves the manager.
    	 loadManager();
    }


    // delete a credential from member database
    // rebuild the credential manger
    // possibly delete all the members
    public static synchronized void deleteACredential(String credid,
	    boolean deleteAll) throws SQLException, CannotAddCredentialException
    {
	// The row is read first, to learn the group name (left_rolename) and its issuer.
	Connection conn = LoadDriver.getConnection();
	PreparedStatement s = conn
		.prepareStatement("select * from credentials where credid=?");
	s.setString(1, credid);
	ResultSet creds = s.executeQuery();
	creds.first();
	String credName = creds.getString("left_rolename");
	String issuerId = creds.getString("uid");
	// deleteAll removes every member row of the group and all its credential_permissions, so the
	// group disappears completely.
	if (deleteAll)
	{
	    // delete all groups both cdentials and permission
	    PreparedStatement deleteCreds = conn
		    .prepareStatement("delete from credentials where left_rolename=? and uid=?");
	    deleteCreds.setString(1, credName);
	    deleteCreds.setString(2, issuerId);
	    deleteCreds.executeUpdate();
	    PreparedStatement deleteCredPerms = conn
		    .prepareStatement("delete from credential_permissions where rolename=? and issuerid=?");
	    deleteCredPerms.setString(1, credName);
	    deleteCredPerms.setString(2, issuerId);
	    deleteCredPerms.executeUpdate();

	} else
	{
	    // delete just one group member
	    int num = groupMemberNumber(issuerId, credName);
	    // The count is taken before the delete, so num of 1 means the row about to go is the last
	    // member and the group's permissions are removed with it. Example: 3 member rows give num
	    // 3, and only the one row is deleted.
	    if (num <= 1)
	    {
		// delete the last group member, have to delete permission
		PreparedStatement deleteCredPerms = conn
			.prepareStatement("delete from credential_permissions where rolename=? and issuerid=?");
		deleteCredPerms.setString(1, credName);
		deleteCredPerms.setString(2, issuerId);
		deleteCredPerms.executeUpdate();
	    }
	    PreparedStatement stmt = conn
		    .prepareStatement("delete from credentials where credid=?");
	    stmt.setString(1, credid);
	    stmt.executeUpdate();
	}
	conn.close();
	// Rebuild so the removed rows also leave the manager.
	loadManager();
    }

    // change the groups's name --> need the newGroup's name together with the
    // backendleftRolename change the left_rolename to the new name
    // may cause error: credential already exist
    public static synchronized void changeCredentialName(String credid,
	    String newName) throws SQLException, CannotAddCredentialException
    {
	// The name check matches newName across every issuer, so the rename fails if any user already
	// has a credential with that left name.
	Connection conn = LoadDriver.getConnection();
	PreparedStatement s = conn
		.prepareStatement("select * from credentials where left_rolename=?");
	s.setString(1, newName);
	ResultSet rs = s.executeQuery();
	if (rs.next())
	{
	    conn.close();
	    throw new CannotAddCredentialException(
		    "Cannot rename a credential to an existing name.");
	}

	PreparedStatement select = conn
		.prepareStatement("select * from credentials where credid=?");
	select.setString(1, credid);
	ResultSet creds = select.executeQuery();
	creds.first();
	String credName = creds.getString("left_rolename");
	String issuerId = creds.getString("uid");

	// Every row of this issuer sharing the old left_rolename is renamed, so all member rows of a
	// group move together; so do the rows holding it as a member and the permissions given to it
	// or on its definition, which name it.
	PreparedStatement update = conn
		.prepareStatement("update credentials set left_rolename=? where left_rolename=? and uid=?");
	update.setString(1, newName);
	update.setString(2, credName);
	update.setString(3, issuerId);
	update.executeUpdate();
	// Each statement binds the new name, the old name and the issuer, in that order; the first one
	// renames rows where this issuer's group appears on the right side as a member.
	String[] references = {
		"update credentials set right_rolename1=? where right_rolename1=? and right_entityid=?",
		"update locker_permissions set rolename=? where rolename=? and entityid=?",
		"update file_permissions set rolename=? where rolename=? and entityid=?",
		"update credential_permissions set rolename=? where rolename=? and issuerid=?",
		"update credential_permissions set receiver=? where receiver=? and issuerid=?" };
	for (int i = 0; i < references.length; i++)
	{
	    update = conn.prepareStatement(references[i]);
	    update.setString(1, newName);
	    update.setString(2, credName);
	    update.setString(3, issuerId);
	    update.executeUpdate();
	}
	// lockers and files load anew the permissions they hold under the old name
	String[] holders = { "select lockerid from locker_permissions where rolename=? and entityid=?",
		"select fileid from file_permissions where rolename=? and entityid=?" };
	// This runs after the updates, so it searches by the new name. Index 0 holds the locker query
	// and index 1 the file query, which is why i selects resetLockerCache or resetFileCache.
	for (int i = 0; i < holders.length; i++)
	{
	    select = conn.prepareStatement(holders[i]);
	    select.setString(1, newName);
	    select.setString(2, issuerId);
	    ResultSet ids = select.executeQuery();
	    while (ids.next())
		if (i == 0)
		    LockerFactory.resetLockerCache(ids.getString(1));
		else
		    LockerFactory.resetFileCache(ids.getString(1));
	}
	conn.close();
	// Rebuild so the manager sees the group only under its new name.
	loadManager();
    }

    // getLocalNames for a user;
    public static ResultSet getLocalNames(String uid) throws SQLException
    {
	Connection c = LoadDriver.getConnection();
	// Only uid is a bound parameter; SELF is a fixed constant joined into the SQL. The rows
	// returned, sorted by left_rolename, are the user's nicknames.
	PreparedStatement s = c.prepareStatement(new StringBuffer()
		.append("select * from credentials where uid=? and ")
		.append("right_rolename1='").append(CredUtils.SELF).append(
			"' ").append("and right_rolename2='").append(
			CredUtils.SELF).append("' ")
		.append("order by left_rolename").toString());
	s.setString(1, uid);
	ResultSet localNames = s.executeQuery();
	return localNames;
    }

    // getAllGroups the user has issued
    public static ResultSet getGroups(String uid) throws SQLException
    {
	Connection c = LoadDriver.getConnection();
	// The complement of getLocalNames: a row counts as a group unless both right role names are
	// SELF, so SELF in only one column still lists it.
	PreparedStatement s = c.prepareStatement(new StringBuffer()
		.append("select * from credentials where uid=? ")
		.append("and not(right_rolename1='").append(CredUtils.SELF)
		.append("' ").append("and right_rolename2='").append(
			CredUtils.SELF).append("') ").append(
			"order by left_rolename").toString());
	s.setString(1, uid);
	ResultSet groups = s.executeQuery();
	return groups;
    }

    // get user list of the group;
    public static Set getUsersOfGroup(String issuerId, String rolename)
	    throws SQLException, CannotAddCredentialException
    {
	// backwardSearch on the role issuerId.rolename gives the entities that are its members;
	// getManager may first load the manager from the table.
	return getManager().backwardSearch(new Role(issuerId, rolename)).resultSet();
    }

    // groupName = rolename
    public static ResultSet getGroupDefinition(String issuerId,
	    String rolename) throws SQLException
    {
	Connection conn = LoadDriver.getConnection();
	PreparedStatement stmt = conn
		.prepareStatement("select * from credentials where left_rolename=? and uid=?");
	stmt.setString(1, rolename);
	stmt.setString(2, issuerId);
	ResultSet creds = stmt.executeQuery();
	return creds;
    }

    /**
     * Counts by stepping through the rows and returns 0 for an unknown group; it opens and closes
     * its own connection.
     */
    public static int groupMemberNumber(String issuerId, String groupName)
	    throws SQLException
    {
	Connection conn = LoadDriver.getConnection();
	PreparedStatement s = conn
		.prepareStatement("select * from credentials where uid=? and left_rolename=?");
	s.setString(1, issuerId);
	s.setString(2, groupName);
	ResultSet rs = s.executeQuery();
	int num = 0;
	while (rs.next())
	    num++;
	conn.close();
	return num;
    }

    public static ResultSet getGroupPermissions(String credid)
	    throws SQLException
    {
	// here the credid is a credential id
	Connection conn = LoadDriver.getConnection();
	// Joins the row with this credid to the group it belongs to, matching issuerid to uid and
	// rolename to left_rolename, so the result lists the group's permissions.
	PreparedStatement s = conn
		.prepareStatement("select * from credential_permissions, credentials where credid=? and issuerid=uid and rolename=left_rolename");
	s.setString(1, credid);
	return s.executeQuery();
    }

    public static ResultSet loadCredentialById(String credid)
	    throws SQLException
    {
	Connection conn = LoadDriver.getConnection();
	PreparedStatement s = conn
		.prepareStatement("select * from credentials where credid=? ");
	s.setString(1, credid);
	return s.executeQuery();
    }

    public static String getCredentialId(String issuerId, String credName)
	    throws SQLException, ResourceNotFoundException
    {
	Connection conn = LoadDriver.getConnection();
	// A group with several member rows has several credids; the id of the first row returned is
	// used.
	PreparedStatement s = conn
		.prepareStatement("select credid from credentials where uid=? and left_rolename=?");
	s.setString(1, issuerId);
	s.setString(2, credName);
	ResultSet rs = s.executeQuery();
	if (!rs.next())
	{
	    conn.close();
	    throw new ResourceNotFoundException("Group not found");
	}
	String credid = rs.getString("credid");
	conn.close();
	return credid;
    }

    static boolean managerLoaded()
    {
	return CredUtils.manager != null;
    }

    // loads all credentials from the database and places them into the manager
    private static CredentialManager loadManager() throws SQLException, CannotAddCredentialException
    {
	// Replaces any previous manager once the new one holds every credential, so no search sees
	// it half filled. Only synchronized methods call this.
	CredentialManager filled = new CredentialManager();
	// Every row is read; a row the manager refuses is logged and skipped, so the load goes on with
	// the remaining rows.
	Connection c = LoadDriver.getConnection();
	PreparedStatement s = c
		.prepareStatement("select * from credentials");
	ResultSet rs = s.executeQuery();
	while (rs.next())
	{
	    String issuerId = rs.getString("uid");
	    String leftRoleName = rs.getString("left_rolename");
	    String rightEntityId = rs.getString("right_entityid");
	    String rightRoleName1 = rs.getString("right_rolename1");
	    String rightRoleName2 = rs.getString("right_rolename2");
	    
	    // a row equal to another one adds nothing the manager does not hold already
	    try
	    {
		insertCredentialIntoManager(filled, issuerId, leftRoleName, rightEntityId,
			rightRoleName1, rightRoleName2);
	    } catch (CannotAddCredentialException e)
	    {
		UstUtil.debugInfo("Duplicated credential row skipped: " + e.getMessage());
	    }
	}
	c.close();
	// Assigned only after the loop, which is what keeps searches from ever seeing a partly filled
	// manager.
	manager = filled;
	return manager;
    }

    // help procedure to convert database rows into credentials in the manager
    private static void insertCredentialIntoManager(CredentialManager manager, String issuerId,
	    String leftRoleName, String rightEntityId, String rightRoleName1,
	    String rightRoleName2) throws CannotAddCredentialException
    {
	Role headRole = new Role(issuerId, leftRoleName);
	EntityExpression body;
	// right_rolename2 is tested first. Examples: ("u1", "friends", "u2", SELF, SELF) gives
	// SimpleEntity u2; ("u1", "friends", "u2", "team", EMPTY) gives Role u2.team; ("u1",
	// "friends", "u2", "a", "b") gives LinkedRole u2.a.b.
	if (nonEmpty(rightRoleName2))
	{
	    body = new LinkedRole(rightEntityId, rightRoleName1, rightRoleName2);
	} else if (nonEmpty(rightRoleName1))
	{
	    body = new Role(rightEntityId, rightRoleName1);
	} else
	    body = new SimpleEntity(rightEntityId);
	StaticCredential cred = new StaticCredential(headRole, body);
	// When addCredential returns false the credential was not added; the exception is caught in
	// loadManager and propagates from addACredential.
	if (!manager.addCredential(cred))
	    throw new CannotAddCredentialException(
		    "Cannot add duplicated credential to the credential manager.");
	return;
    }

    private static boolean nonEmpty(String roleName)
    {
	// False for null, "", SELF and EMPTY; true for any other role name.
	return roleName != null && !roleName.equals("")
		&& !roleName.equals(CredUtils.SELF)
		&& !roleName.equals(CredUtils.EMPTY);
    }

    private static boolean isUser(String rightRoleName1, String rightRoleName2)
    {
	// Both columns must equal SELF, ignoring case, for the row to be a nickname entry.
	return rightRoleName1.equalsIgnoreCase(CredUtils.SELF)
		&& rightRoleName2.equalsIgnoreCase(CredUtils.SELF);
    }

    public static boolean isEmptyGroup(String credid) throws SQLException
    {
	// Returns true when the row's right_rolename1 is EMPTY, ignoring case; an unknown credid
	// throws an SQLException instead of returning false.
	Connection conn = LoadDriver.getConnection();
	PreparedStatement stmt = conn
		.prepareStatement("select right_rolename1 from credentials where credid=?");
	stmt.setString(1, credid);
	ResultSet rs = stmt.executeQuery();
	if (rs.next())
	{
	    String right_rolename1 = rs.getString("right_rolename1");
	    conn.close();
	    return right_rolename1.equalsIgnoreCase(CredUtils.EMPTY);
	}
	conn.close();
	throw new SQLException("Cannot find group.");
    }
    
    
}
