/*
 * Loads a locker's rows from the locker_permissions table into role sets and a role-to-quota map,
 * then answers per-user questions about reading, uploading, deleting, creating sublockers and
 * write quota. The constructor does all the database work once, and each later check is an
 * in-memory membership test against the sets filled there. Rows whose role name is CredUtils.DAD
 * turn on the inherited flags instead of joining the read, delete or upload sets. The owner's SELF
 * role is added afterwards with every right and the locker's own quota.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class LockerPermission extends ResourcePermission {

	  private Locker locker;

	  /**
	   * Roles allowed to create sublockers, and a map from Role to Integer quota; only quotas
	   * above zero are stored, so a missing key means zero.
	   */
	  private HashSet sublockerRoles = new HashSet();
	  private HashMap quotaRoles = new HashMap();

	  public LockerPermission(Locker locker) throws SQLException {
	    this.locker = locker;
	    int lockerID = locker.getId();
	    Connection c = LoadDriver.getConnection();
	    PreparedStatement s = c.prepareStatement("select * from locker_permissions where lockerid=?");
	    s.setInt(1, lockerID);
	    ResultSet rs = s.executeQuery();
	    try {
	      while (rs.next()) {
	        String issuerid = rs.getString("entityid");
	        String roleName = rs.getString("rolename");
	        Role role = new Role(issuerid, roleName);
	        // A flag counts as set only when the column holds exactly yes in lower case; any other
	        // text counts as no.
	        boolean read = rs.getString("read_perm").equals("yes");
	        boolean delete = rs.getString("delete_perm").equals("yes");
	        boolean sublocker = rs.getString("sublocker_perm").equals("yes");
	        int quota = rs.getInt("quota");
	        boolean upload = rs.getString("upload_perm").equals("yes");
	      
	        if (read) {
		  if (roleName.equals(CredUtils.DAD))
		    inheritedRead = true;
		  else
		    readRoles.add(role);
	        }
	      
	        if(delete) {
		  if (roleName.equals(CredUtils.DAD))
		    inheritedDelete = true;
		  else
		    deleteRoles.add(role);
	        }

	        if(upload) {
		  if (roleName.equals(CredUtils.DAD))
		    inheritedUpload = true;
		  else
		    uploadRoles.add(role);
	        }

	        // Unlike the three checks above, DAD rows get no special handling here, so they enter
	        // the sublocker set and quota map like any other role.
	        if (sublocker)
		  sublockerRoles.add(role);

	        if (quota > 0)
		  quotaRoles.put(role, new Integer(quota));
	      }
	    } finally {
	      c.close();
	    }
	    
	    // This runs after the table rows are read, so the owner's quota entry replaces any stored
	    // one for the same SELF role, and the owner keeps every right whatever the table says.
	    UserInfo owner = locker.getOwner();
	    
	    Role self = new Role(owner.getUid(), CredUtils.SELF);
	    readRoles.add(self);
	    deleteRoles.add(self);
	    uploadRoles.add(self);
	    sublockerRoles.add(self);
	    quotaRoles.put(self, new Integer(locker.getQuota()));
	  }

	  public boolean canRead(UserInfo user)
	    throws SQLException, ResourceNotFoundException, UserNotFoundException {
	    return ResourcePermission.isMember(user, readRoles);
	  }
	  public boolean canUpload(UserInfo user) 
	    throws SQLException, ResourceNotFoundException, UserNotFoundException {
	    return ResourcePermission.isMember(user, uploadRoles);
	  }

	  public boolean canDelete(UserInfo user) 
	    throws SQLException, ResourceNotFoundException, UserNotFoundException {
	    return ResourcePermission.isMember(user, deleteRoles);
	  }

	  public boolean canCreateSubLocker(UserInfo user)  {
	    return ResourcePermission.isMember(user, sublockerRoles);
	  }

	  /**
	   * Returns the highest quota among the user's own SELF role and every role they hold, or 0
	   * when none has an entry; for example, with SELF absent, one role at 50 and another at 20,
	   * the result is 50.
	   */
	  int getUserQuota(UserInfo user) {
	    int quota = 0;
	    Role self = new Role(user.getUid(), CredUtils.SELF);
	    int newQuota = getRoleQuota(self);
	    if (newQuota > quota)
	      quota = newQuota;

	    if (user.getRoles() != null) {
	      Iterator roleIt = user.getRoles().iterator();
	      // Iterate through their roles
	      while (roleIt.hasNext()) {
		// Update the quota if necessary
		newQuota = getRoleQuota(roleIt.next());
		if (newQuota > quota)
		  quota = newQuota;
	      } 
	    }

	    return quota;
	  }

	  /**
	   * Takes Object because the role iterator yields untyped values; a role with no entry maps to
	   * 0.
	   */
	  private int getRoleQuota(Object role) {
	    Integer quota = (Integer)quotaRoles.get(role);
	    return (quota == null) ? 0 : quota.intValue();
	  } 

}
