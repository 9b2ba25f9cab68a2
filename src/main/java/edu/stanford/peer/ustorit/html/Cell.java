package edu.stanford.peer.ustorit.html;

/**
 * Table cell, optionally with a style class.
 */
public class Cell extends AbstractContainer {
/**
 * Creates a table cell.
 */
Cell() {
	super("TD");
}
/**
 * Creates a table cell.
 *
 * @param styleClass the style class of the cell
 */
Cell(String styleClass) {
	this();
	addAttribute("class", styleClass);
}
}
