/*
 * Holds, for one resource, the role sets that grant read, upload and delete, plus flags saying
 * whether each right may fall back to the parent locker. Subclasses give the three can* checks.
 * isMember is the shared test of whether a user holds any role in a set. Resource.canRead,
 * canUpload and canDelete read the inherited flags to climb to the parent locker when the direct
 * check fails.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>ResourcePermission represents permission on a resource</p>
 *
 */
public abstract class ResourcePermission { 
    
    HashSet readRoles      = new HashSet();
    HashSet uploadRoles    = new HashSet();
    HashSet deleteRoles    = new HashSet();
    
    /**
     * All three flags start false, so nothing is inherited unless a subclass or loader sets them.
     */
    boolean inheritedRead     = false;
    boolean inheritedDelete   = false;
    boolean inheritedUpload   = false;
    
    public abstract boolean canRead(UserInfo user) throws SQLException, ResourceNotFoundException, UserNotFoundException;
    
    public abstract boolean canDelete(UserInfo user) throws SQLException, ResourceNotFoundException, UserNotFoundException;
    
    public abstract boolean canUpload(UserInfo user) throws SQLException, ResourceNotFoundException, UserNotFoundException;
    
    /**
     * Checks the user's own self role, built from the uid and CredUtils.SELF, first, then each
     * role from getRoles. It returns at the first hit, and an empty set always gives false. Both
     * checks rely on the Role objects' equality in contains.
     */
    static boolean isMember(UserInfo user, Set roles)
    {
        // check for self role
        Role self = new Role(user.getUid(), CredUtils.SELF);
        if (roles.contains(self))
            return true;
        
        // check for other roles
        Iterator roleIt = user.getRoles().iterator();
        while (roleIt.hasNext())
        {
            if (roles.contains(roleIt.next()))
                return true;
        }
        return false;
    }
    
    public boolean inheritedUpload()
    {
        return inheritedUpload;
    }
    
    public boolean inheritedRead()
    {
        return inheritedRead;
    }

    public boolean inheritedDelete()
    {
        return inheritedDelete;
    }
}
