/*
 * Collects, for one file, the roles allowed to read, delete and upload it from its rows in
 * file_permissions, and then answers each check by asking ResourcePermission.isMember whether the
 * user belongs to any role in the matching set. Each row names a role by issuer id and role name
 * and marks the three permissions separately. A row whose role name equals CredUtils.DAD sets the
 * matching inherited flag instead of adding a role. The role sets and flags are inherited from
 * ResourcePermission and are filled entirely in the constructor. The three can methods only read
 * them.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FilePermission extends ResourcePermission {

	  public FilePermission(UFile file) throws SQLException {
	    Connection c = LoadDriver.getConnection();
	    PreparedStatement s = c.prepareStatement("select * from file_permissions where fileid=?");
	    s.setInt(1, file.getId());
	    ResultSet rs = s.executeQuery();
	    try {
	      while (rs.next()) {
	        String issuerid = rs.getString("entityid");
	        String roleName = rs.getString("rolename");
	        Role role = new Role(issuerid, roleName);
	        // Only the exact string yes grants a permission; any other value leaves it off.
	        boolean read = rs.getString("read_perm").equals("yes");
	        boolean delete = rs.getString("delete_perm").equals("yes");
	        boolean upload = rs.getString("upload_perm").equals("yes");

	        // One row can grant any mix of the three permissions, so each is tested on its own
	        // rather than as a chain of else branches.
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
	      }
	    } finally {
	      // Closing happens in finally, so the connection is released even when reading a row
	      // throws.
	      c.close();
	    }

	    // The owner's SELF role goes in after the loop, so all three sets hold it even when the
	    // file has no rows.
	    Role self = new Role(file.getOwner().getUid(), CredUtils.SELF);
	    readRoles.add(self);
	    deleteRoles.add(self);
	    uploadRoles.add(self);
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
}
