// Stand-in for the role-based trust engine's credential package, which no registry serves:
// the RT0 credential head <- body: every member of the body is a member of the head role.
package edu.stanford.peer.rbtm.credential;

public class StaticCredential {
    private Role head;
    private EntityExpression body;

    public StaticCredential(Role head, EntityExpression body) {
        this.head = head;
        this.body = body;
    }

    public Role getHead() {
        return head;
    }

    public EntityExpression getBody() {
        return body;
    }

    public boolean equals(Object o) {
        if (!(o instanceof StaticCredential))
            return false;
        StaticCredential c = (StaticCredential) o;
        return head.equals(c.head) && body.equals(c.body);
    }

    public int hashCode() {
        return head.hashCode() * 31 + body.hashCode();
    }

    public String toString() {
        return head + " <- " + body;
    }
}
