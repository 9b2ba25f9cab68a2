/*
 * Sends messages through the write servlet and checks where they land: the receiver's inbox
 * directory under the UStoritRootDir root, the sender's sent list, or an SMTP connection. A
 * receiver is named by a quickname that the sender first adds to an address book. A message that
 * refers to a file is also checked against the file's read permissions. One test runs a small SMTP
 * listener on port 25 in a thread to capture what the application sends.
 */
package edu.stanford.peer.ustorit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.Socket;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The Mail Center, and the mail sent to read-only users. */
public class MailTest extends UstTest {

    /**
     * The inbox may not exist before the first message arrives; callers check exists() before
     * list() because list() gives null for a missing directory.
     */
    static File inbox(String uid) {
        return new File(context.getInitParameter("UStoritRootDir"), uid + "/MailCenter/inbox");
    }

    @Test
    public void aMessageReachesAUserWithoutHomeLockerAndIsKeptInSent() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        WriteServlet write = servlet(new WriteServlet());
        MessageServlet messages = servlet(new MessageServlet());
        SentServlet sent = servlet(new SentServlet());
        ViewServlet view = servlet(new ViewServlet());
        X509Certificate sender = newUser("Sid Sender", 100), receiver = newUser("Rae Receiver", 100);
        String senderId = uid(sender), receiverId = uid(receiver);
        // The sender files the receiver's uid under the quickname rae, which the write request
        // below names as its receiver.
        post(addresses, sender, "action", "Add Member", "CredType", "User", "uid", senderId,
                "CredName", "rae", "memberID", receiverId);

        // The subject and body hold & and < so the later pages can be checked for escaping;
        // copyToSentFolder asks for a copy in the sender's sent list.
        assertEquals("messages", post(write, sender, "action", "send message", "receiver", "rae",
                "subject", "Q&A", "message", "is 1 < 2 & 3?", "copyToSentFolder", "yes").getRedirectedUrl());

        assertTrue(get(messages, receiver).getContentAsString().contains("Q&amp;A"));
        assertTrue(get(sent, sender).getContentAsString().contains("Q&amp;A"));
        // The receiver is new, so the inbox holds this one message, and its file name is the
        // message name passed to the view servlet.
        String name = inbox(receiverId).list()[0];
        String read = get(view, receiver, "source", "inbox", "message", name).getContentAsString();
        assertTrue(read.contains("is 1 &lt; 2 &amp; 3?"));
        assertTrue(read.contains("Q&amp;A"));
        assertFalse(read.contains("Q&A"));
        // The delete request sends the name URL-encoded, while the view request above sent it as
        // is; the inbox must then be empty.
        assertEquals("messages", post(view, receiver, "action", "delete message", "source", "inbox",
                "message", URLEncoder.encode(name, "UTF-8")).getRedirectedUrl());
        assertEquals(0, inbox(receiverId).list().length);
    }

    @Test
    public void aReadOnlyUserGetsTheMessageByMailWithItsFirstLine() throws Exception {
        AddressBookServlet addresses = servlet(new AddressBookServlet());
        WriteServlet write = servlet(new WriteServlet());
        X509Certificate sender = newUser("Mia Mailer", 100);
        // The reader is only issued a certificate and is not made with newUser; the test expects a
        // message to such a user to go out by SMTP.
        X509Certificate reader = cert("Rob Readonly", unique("rob") + "@" + unique("noquota") + ".example", null, null, null);
        String senderId = uid(sender);
        post(addresses, sender, "action", "Add Member", "CredType", "User", "uid", senderId,
                "CredName", "rob", "memberID", uid(reader));
        final StringBuffer data = new StringBuffer();
        final ServerSocket server = new ServerSocket(25);
        Thread smtp = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.print("220 test\r\n");
                    out.flush();
                    String line;
                    boolean inData = false;
                    // Each command gets 250, DATA gets 354 and QUIT gets 221; the lines between
                    // DATA and the lone dot are gathered into data without replies.
                    while ((line = in.readLine()) != null) {
                        if (inData && line.equals(".")) {
                            inData = false;
                        } else if (inData) {
                            data.append(line).append("\n");
                            continue;
                        } else if (line.toUpperCase().startsWith("DATA")) {
                            inData = true;
                            out.print("354 go\r\n");
                            out.flush();
                            continue;
                        }
                        out.print((line.toUpperCase().startsWith("QUIT") ? "221" : "250") + " ok\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                }
            }
        };
        smtp.start();
        try {
            post(write, sender, "action", "send message", "receiver", "rob", "subject", "Hello",
                    "message", "First line\nSecond line");
            // Waits at most five seconds for the session to end; the finally block closes the
            // server socket even if the post fails, which frees the port and ends a pending accept
            // in the thread.
            smtp.join(5000);
        } finally {
            server.close();
        }
        // Headers and body are split by an empty line, and both body lines must follow the Subject
        // header in order.
        assertTrue(data.toString(), data.toString().contains("Subject: Hello\n\nFirst line\nSecond line"));
    }

    @Test
    public void mailAboutAFileGoesToItsOwnersGroupsFromItsReadersAlone() throws Exception {
        WriteServlet write = servlet(new WriteServlet());
        X509Certificate owner = newUser("Fio Fileowner", 1000), reader = newUser("Rex Reader", 100);
        X509Certificate stranger = newUser("Sam Stranger", 100);
        String ownerId = uid(owner), readerId = uid(reader), home = LockersTest.home(owner);
        // The reader is added under two quicknames, rex and pals, and only rex is then given read
        // permission on the file.
        post(servlet(new AddressBookServlet()), owner, "action", "Add Member", "CredType", "User", "uid", ownerId,
                "CredName", "rex", "memberID", readerId);
        post(servlet(new AddressBookServlet()), owner, "action", "Add Member", "CredType", "User", "uid", ownerId,
                "CredName", "pals", "memberID", readerId);
        LockersTest.upload(servlet(new UploadServlet()), owner, home, null, "memo.txt", "m");
        String fileid = query("select fileid from files where locker=" + home);
        post(servlet(new FilePermissionServlet()), owner, "action", "add", "fileid", fileid, "lockerid", home,
                "nameType", "DefinedRole", "definedRoles", "rex", "read_perm", "yes");
        // Index 3 holds the receiver, which is swapped between the two quicknames below.
        String[] mail = { "action", "send message", "receiver", "rex", "fileid", fileid, "file owner id", ownerId,
                "subject", "memo", "message", "see it" };

        // A sender who may not read the file is refused, and nothing reaches the reader.
        assertTrue(post(write, stranger, mail).getContentAsString().contains("You have no permission to read"));
        assertFalse(inbox(readerId).exists() && inbox(readerId).list().length > 0);
        mail[3] = "pals"; // a group of the owner that may not read the file
        // Sent to pals, which has no right on the file, the message must not be delivered either.
        post(write, reader, mail);
        assertFalse(inbox(readerId).exists() && inbox(readerId).list().length > 0);
        mail[3] = "rex";
        // Through rex the message is delivered, and the reader's inbox holds exactly one message.
        assertEquals("messages", post(write, reader, mail).getRedirectedUrl());
        assertEquals(1, inbox(readerId).list().length);
    }
}
