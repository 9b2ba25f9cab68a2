// Stand-in for the role-based trust engine's credential package, which no registry serves:
// the common type of the bodies of RT0 credentials (an entity, a role or a linked role).
package edu.stanford.peer.rbtm.credential;

public interface EntityExpression {
}
