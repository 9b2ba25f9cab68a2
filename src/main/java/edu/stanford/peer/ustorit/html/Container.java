package edu.stanford.peer.ustorit.html;

/**
 * The Container interface
 *
 */
public interface Container extends HTMLElement {

	/**
	 * Add an element to a container
	 *
	 * @return this container
	 */
	Container addElement(HTMLElement elt);
}
