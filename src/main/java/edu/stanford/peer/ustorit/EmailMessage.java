/*
 * Holds one message as five strings fixed at construction (sender, time, file id, subject and
 * body); the getters hand them back unchanged, and nothing here can alter them afterwards.
 */
package edu.stanford.peer.ustorit;

/**
 * A message of the MailCenter, as written to and read from its xml file.
 */
public class EmailMessage
{
    private String from;
    private String time;
    private String fileid;
    private String subject;
    private String content;

    /**
     * Each argument is stored exactly as given, null included, with no checks or trimming.
     */
    public EmailMessage(String from, String time, String fileid,
            String subject, String content) {
        this.from = from;
        this.time = time;
        this.fileid = fileid;
        this.subject = subject;
        this.content = content;
    }

    public String getFrom() {
        return from;
    }

    public String getTime() {
        return time;
    }

    public String getFileid() {
        return fileid;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }
}
