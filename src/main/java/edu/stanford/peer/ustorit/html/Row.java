package edu.stanford.peer.ustorit.html;

/**
 * Table row element.
 */
public class Row extends AbstractContainer {
/**
 * Creates a table row.
 */
Row() {
	super("TR");
}
}
