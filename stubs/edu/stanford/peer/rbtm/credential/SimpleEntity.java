// Stand-in for the role-based trust engine's credential package, which no registry serves:
// an entity (here a user id), whose only member is itself.
package edu.stanford.peer.rbtm.credential;

public class SimpleEntity implements EntityExpression {
    private String name;

    public SimpleEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof SimpleEntity && name.equals(((SimpleEntity) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
