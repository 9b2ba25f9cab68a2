/*
 * Holds a group's id, issuing user id and role name, either loaded from a credential row by id or
 * given directly with the id looked up, and caches its permission object until reset.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Group {

	private String id;
	private String issuerId;
	private String name;
	private GroupPermission perms;

	/**
	 * Reads issuer and name from the credential with this id; the connection behind the result set
	 * is closed on both paths, before ResourceNotFoundException is thrown when no row matches.
	 */
	public Group(String id) throws SQLException, ResourceNotFoundException {
		this.id = id;
		ResultSet cred = CredUtils.loadCredentialById(id);
		if (cred.next()) {
			this.issuerId = cred.getString("uid");
			this.name = cred.getString("left_rolename");
			cred.getStatement().getConnection().close();
		} else {
			cred.getStatement().getConnection().close();
			throw new ResourceNotFoundException("Group not found.");
		}
	}

	public Group(String issuerId, String name) throws SQLException,
			ResourceNotFoundException {
		this.issuerId = issuerId;
		this.name = name;
		this.id = CredUtils.getCredentialId(this.issuerId, this.name);
	}

	/**
	 * Builds the GroupPermission on first call, which queries the database; later calls reuse it
	 * until resetPermission clears it.
	 */
	public ResourcePermission getPermission() throws SQLException {
		if (this.perms == null) {
			this.perms = new GroupPermission(this);
		}
		return this.perms;
	}

	public void resetPermission() {
		this.perms = null;
	}

	public String getId() {
		return id;
	}

	public String getIssuerId() {
		return issuerId;
	}

	public String getName() {
		return this.name;
	}
}
