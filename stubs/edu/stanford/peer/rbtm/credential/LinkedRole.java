// Stand-in for the role-based trust engine's credential package, which no registry serves:
// the linked role A.r1.r2, whose members are those of X.r2 for every member X of A.r1.
package edu.stanford.peer.rbtm.credential;

public class LinkedRole implements EntityExpression {
    String entity;
    String roleName1;
    String roleName2;

    public LinkedRole(String entity, String roleName1, String roleName2) {
        this.entity = entity;
        this.roleName1 = roleName1;
        this.roleName2 = roleName2;
    }

    public Role getBase() {
        return new Role(entity, roleName1);
    }

    public String getLinkedRoleName() {
        return roleName2;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LinkedRole))
            return false;
        LinkedRole r = (LinkedRole) o;
        return entity.equals(r.entity) && roleName1.equals(r.roleName1)
                && roleName2.equals(r.roleName2);
    }

    public int hashCode() {
        return (entity.hashCode() * 31 + roleName1.hashCode()) * 31 + roleName2.hashCode();
    }

    public String toString() {
        return entity + "." + roleName1 + "." + roleName2;
    }
}
