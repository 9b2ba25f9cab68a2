/*
 * Email message record that adds a recipient field to what EmailMessage already holds.
 */
package edu.stanford.peer.ustorit;

public class InboxEmailMessage extends EmailMessage
{
    private String to;
    
    public InboxEmailMessage(String from, String to,
            String time, String fileid, String subject, String content) {
        super(from, time, fileid, subject, content);
        this.to = to;
    }
    
    public String getTo() {
        return to;
    }
}
