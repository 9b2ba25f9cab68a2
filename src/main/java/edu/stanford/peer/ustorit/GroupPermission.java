/*
 * Decides who may read or delete a group. At construction it loads, in one query, the roles
 * granted read access in credential_permissions for the group's issuer and role name. It then adds
 * the issuer's SELF role to both the read and delete sets. The checks are answered by the
 * inherited isMember against these sets, and upload is never allowed.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.Role;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

public class GroupPermission extends ResourcePermission {
	private Group group;
	private HashSet readRoles = new HashSet();
	private HashSet deleteRoles = new HashSet();


	public GroupPermission(Group group) throws SQLException {
		this.group = group;
		String issuerid = group.getIssuerId();
		String groupname = group.getName();

		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("select * from credential_permissions where issuerid=? and rolename=?");
		s.setString(1, issuerid);
		s.setString(2, groupname);
		ResultSet rs = s.executeQuery();

		// Each row names a receiving role under the same issuer; only rows whose read_perm is
		// exactly yes grant read, and no row grants delete.
		while (rs.next()) {
			String receivingGroup = rs.getString("receiver");
			Role receivingRole = new Role(issuerid, receivingGroup);
			String read_perm = rs.getString("read_perm");
			boolean read = read_perm.equals("yes");
			if (read) {
				readRoles.add(receivingRole);
			}
		}
		conn.close();
		Role credOwner = new Role(issuerid, CredUtils.SELF);
		readRoles.add(credOwner);
		deleteRoles.add(credOwner);
		
	}

	public boolean canRead(UserInfo user) {
		return isMember(user, this.readRoles);
	}

	public boolean canDelete(UserInfo user) {
		return isMember(user, this.deleteRoles);
	}

	public boolean canUpload(UserInfo user) {
		return false;
	}
}
