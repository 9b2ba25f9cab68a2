package edu.stanford.peer.ustorit.html;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Implements the methods shared by the html elements: the element name,
 *  the attributes and an optional text content.
 *
 */
public class AbstractElement implements HTMLElement {
	/**
	 * The tag name, as printed.
	 */
	protected String eltName;
	/**
	 * Attributes in the order they were added; a null value prints the name alone.
	 */
	protected Map attributes = new LinkedHashMap();
	/**
	 * Text printed inside the element, or null.
	 */
	protected PCData contents = null;
/**
 * Creates an element with the given element name.
 */
AbstractElement(String eltName) {
	this.eltName = eltName;
}
/**
 * Add attributes to an element
 *
 * @return this element
 */
public HTMLElement addAttribute(String attName, String attValue) {
	attributes.put(attName, attValue);
	return this;
}
/**
 * Returns the value of an attribute
 */
public String getAttributeValue(String attName) {
	return (String)attributes.get(attName);
}
/**
 * Returns two spaces for each level of indentation.
 */
protected String getIndentString(int level) {
	StringBuffer sb = new StringBuffer();
	for(int i = 0; i < level; i++) sb.append("  ");
	return sb.toString();
}
/**
 * Generate HTML for an element
 */
public void output(PrintWriter w) {
	output(w, 0);
	w.flush();
}
/**
 * Generate HTML for an element; INPUT, IMG and LINK have no end tag, and
 * an element without text closes on the same line.
 */
public void output(PrintWriter w, int level) {
	String indent = getIndentString(level);
	w.print(indent+"<"+eltName);
	Iterator it = attributes.keySet().iterator();
	while(it.hasNext()) {
		String key = (String)it.next();
		String value = (String)attributes.get(key);
		w.print(" "+key);
		if(value != null) w.print("=\""+escape(value)+"\"");
	}
	w.print(">");
	if(contents != null) {
		w.println();
		contents.output(w, level+1);
		w.print(indent);
	}
	if(!eltName.equals("INPUT") && !eltName.equals("IMG") && !eltName.equals("LINK"))
		w.print("</"+eltName+">");
	w.println();
}
/**
 * Encodes the characters that are special in html attribute values.
 */
static String escape(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for(int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch(c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
		}
	}
	return sb.toString();
}
}
