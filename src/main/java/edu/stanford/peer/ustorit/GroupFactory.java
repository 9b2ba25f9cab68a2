/*
 * Caches Group objects in a static map keyed by id string and shared by all callers, so each group
 * is read from the database only until it is reset.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;

import java.sql.SQLException;
import java.util.HashMap;

public class GroupFactory {
	private static HashMap groups = new HashMap();
	
	/**
	 * Converts the number to its string form so both overloads share the same cache keys.
	 */
	public static Group getGroup(final int groupid) throws SQLException, ResourceNotFoundException {
		return GroupFactory.getGroup(String.valueOf(groupid));
	}
	
	public static Group getGroup(final String groupid) throws SQLException, ResourceNotFoundException {
		Group g = (Group)GroupFactory.groups.get(groupid);
		if(g == null) {
			g = new Group(groupid);
			groups.put(groupid, g);
		}
		
		return g;	
	}
	
	/**
	 * Storing null makes the next getGroup miss the cache and load a fresh Group.
	 */
	public static void resetGroup(final String groupid) {
		if(GroupFactory.groups.get(groupid)!=null) 
			GroupFactory.groups.put(groupid, null);
	}
}
