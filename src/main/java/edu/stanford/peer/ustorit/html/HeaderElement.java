/*
 * Builds a heading whose tag name is H followed by the level, holding the given text as plain-text
 * contents.
 */
package edu.stanford.peer.ustorit.html;

public class HeaderElement extends AbstractElement {
	int level;
/**
 *
 * @param level header level, 1 to 6
 * @param contents header text
 */
HeaderElement(int level, String contents) {
	super("H"+level);
	if(contents == null) {
		throw new IllegalArgumentException("Header requires non-null string");
	}
	// The tag name is built before this check, so a level of 0 or 7 still throws here.
	if(level < 1 || level > 6) {
		throw new IllegalArgumentException("Header requires sensible level");
	}

	this.contents = new PCData(contents);
	this.level = level;
}
}
