// Stand-in for the role-based trust engine's credential package, which no registry serves:
// the role A.r, named by the entity A that defines it.
package edu.stanford.peer.rbtm.credential;

public class Role implements EntityExpression {
    String entity;
    String roleName;

    public Role(String entity, String roleName) {
        this.entity = entity;
        this.roleName = roleName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Role))
            return false;
        Role r = (Role) o;
        return entity.equals(r.entity) && roleName.equals(r.roleName);
    }

    public int hashCode() {
        return entity.hashCode() * 31 + roleName.hashCode();
    }

    public String toString() {
        return entity + "." + roleName;
    }
}
