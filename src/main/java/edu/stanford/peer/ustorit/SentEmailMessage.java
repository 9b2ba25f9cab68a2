/*
 * A sent mail message that adds to EmailMessage a list of recipient user ids, built by copying
 * from an iterator or by taking an ArrayList as is.
 */
package edu.stanford.peer.ustorit;

import java.util.ArrayList;
import java.util.Iterator;

public class SentEmailMessage extends EmailMessage {
	/** recipient user ids */
	private ArrayList to;

	public SentEmailMessage(String from, Iterator toUsersIterator, String time,
			String fileid, String subject, String content) {
		super(from, time, fileid, subject, content);
		to = new ArrayList();

		while (toUsersIterator.hasNext()) {
			String oneOfTheToUsers = (String) toUsersIterator.next();
			to.add(oneOfTheToUsers);
		}
	}

	public SentEmailMessage(String from, ArrayList toUsers, String time,
			String fileid, String subject, String content) {
		super(from, time, fileid, subject, content);
		// The caller's list is kept itself, not copied, so later changes to it show through getTo.
		to = toUsers;
	}

	public ArrayList getTo() {
		return to;
	}
}
