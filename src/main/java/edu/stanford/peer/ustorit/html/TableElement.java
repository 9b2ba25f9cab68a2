/*
 * Builds a TABLE with style class table100, named by the caller or, with no name, "unknown".
 */
package edu.stanford.peer.ustorit.html;

public class TableElement extends AbstractContainer {
/**
 * Creates a named table.
 */
TableElement(String tableName) {
	super("TABLE");
	addAttribute("class", "table100");
	addAttribute("name", tableName);
}
TableElement() {
	super("TABLE");
	addAttribute("class", "table100");
	addAttribute("name", "unknown");
}
}
