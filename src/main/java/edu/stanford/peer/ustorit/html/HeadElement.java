package edu.stanford.peer.ustorit.html;

public class HeadElement extends AbstractContainer {

/**
 * Creates a head with the default stylesheet link and script.
 */
HeadElement() {
	// Every head starts with the default stylesheet link and then the default script.
	super("HEAD");
	addElement(new LinkElement());
	addElement(new ScriptElement());
}
}
