// Stand-in for the role-based trust engine, which no registry serves: it holds RT0 credentials
// and answers which roles an entity belongs to (forward) and which entities a role holds
// (backward), computing role membership as the least fixpoint over the credentials, anew after
// a credential is added.
package edu.stanford.peer.rbtm.engine;

import edu.stanford.peer.rbtm.credential.EntityExpression;
import edu.stanford.peer.rbtm.credential.LinkedRole;
import edu.stanford.peer.rbtm.credential.Role;
import edu.stanford.peer.rbtm.credential.SimpleEntity;
import edu.stanford.peer.rbtm.credential.StaticCredential;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CredentialManager {
    private Set credentials = new HashSet();
    private Map members = null;

    /** The answer of a search. */
    public static class Result {
        private Set result;

        Result(Set result) {
            this.result = result;
        }

        public Set resultSet() {
            return result;
        }
    }

    /** Returns false when an equal credential is held already. */
    public synchronized boolean addCredential(StaticCredential cred) {
        if (!credentials.add(cred))
            return false;
        members = null;
        return true;
    }

    /** The roles that hold every entity of the expression. */
    public synchronized Result forwardSearch(EntityExpression expr) {
        Map members = members();
        Set entities = expand(members, expr);
        Set roles = new HashSet();
        Iterator it = members.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (!entities.isEmpty() && ((Set) e.getValue()).containsAll(entities))
                roles.add(e.getKey());
        }
        return new Result(roles);
    }

    /** The entities that are members of the expression. */
    public synchronized Result backwardSearch(EntityExpression expr) {
        return new Result(expand(members(), expr));
    }

    /** Role to its members, grown until no credential adds one; cycles end there. Kept until a
     *  credential is added, since every request searches. */
    private Map members() {
        if (members != null)
            return members;
        members = new HashMap();
        boolean changed = true;
        while (changed) {
            changed = false;
            Iterator it = credentials.iterator();
            while (it.hasNext()) {
                StaticCredential c = (StaticCredential) it.next();
                if (get(members, c.getHead()).addAll(expand(members, c.getBody())))
                    changed = true;
            }
        }
        return members;
    }

    private static Set get(Map members, Role role) {
        Set s = (Set) members.get(role);
        if (s == null) {
            s = new HashSet();
            members.put(role, s);
        }
        return s;
    }

    private static Set expand(Map members, EntityExpression expr) {
        Set result = new HashSet();
        if (expr instanceof SimpleEntity) {
            result.add(expr);
        } else if (expr instanceof Role) {
            result.addAll(get(members, (Role) expr));
        } else if (expr instanceof LinkedRole) {
            LinkedRole lr = (LinkedRole) expr;
            Iterator it = new HashSet(get(members, lr.getBase())).iterator();
            while (it.hasNext()) {
                SimpleEntity x = (SimpleEntity) it.next();
                result.addAll(get(members, new Role(x.getName(), lr.getLinkedRoleName())));
            }
        }
        return result;
    }
}
