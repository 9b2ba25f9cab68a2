package edu.stanford.peer.ustorit.html;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Implements methods that involve manipulating the inside part of
 *  a container.
 *
 */
public class AbstractContainer extends AbstractElement implements Container {
    /**
     * Created on the first addElement, so a container with no children keeps null here and prints
     * no children.
     */
    protected List elements = null;
/**
 * Creates a container with the given element name.
 */
AbstractContainer(String eltName) {
	super(eltName);
}
/**
 * Add an element to a container
 *
 * @return this container
 */
public Container addElement(HTMLElement element) {
	// Children are printed in the order they were added.
	if(elements == null) elements = new ArrayList();
	elements.add(element);
	return this;
}
/**
 * Output the container element
 *
 **/
public void output(PrintWriter w, int level) {
	String indent = getIndentString(level);
	w.print(indent+"<"+eltName+" ");
	if(attributes != null) {
		Iterator it = attributes.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next().toString();
			String value = (String)attributes.get(key);
			// A null value prints the name alone, as for "selected" or "multiple".
			if(value != null) {
				w.print(" "+key+"=\""+escape(value)+"\"");
				continue;
			}
			w.print(" "+key);
		}
	}
	w.println(">");
	if(elements != null) {
		Iterator it = elements.iterator();
		while(it.hasNext()) {
			HTMLElement elt = (HTMLElement)it.next();
			// Children are indented one level deeper than this tag.
			elt.output(w, level+1);
		}
	}
	// An element named "?" is printed without a closing tag.
	if(!eltName.equals("?"))
		w.println(indent+"</"+eltName+">");
}
}
