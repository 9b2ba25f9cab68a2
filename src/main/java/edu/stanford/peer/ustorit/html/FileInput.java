/*
 * Builds an INPUT element of type file, named by the caller.
 */
package edu.stanford.peer.ustorit.html;

public class FileInput extends AbstractElement {
   public FileInput (String name) {
      super ("INPUT");
      addAttribute ("type", "file");
      addAttribute ("name", name);
   }
}
