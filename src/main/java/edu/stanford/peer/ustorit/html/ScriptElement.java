package edu.stanford.peer.ustorit.html;

public class ScriptElement extends AbstractContainer {
/**
* Creates a script element referencing the default script.
*/
ScriptElement() {
// References the default script file by a relative path.
super("SCRIPT");
addAttribute("language", "JavaScript");
addAttribute("type", "text/JavaScript");
addAttribute("src", "script/default.js");
}
/**
* Creates a script element referencing the given source.
*  @param src java.lang.String
*/
ScriptElement(String src) {
super("SCRIPT");
addAttribute("language", "JavaScript");
addAttribute("type", "text/JavaScript");
addAttribute("src", src);
}
}
