/*
 * Holds one bulletin message: the package-private constructor stores the id, thread, writer,
 * subject, content and time as strings, and each getter returns one of them as stored.
 */
package edu.stanford.peer.ustorit;

public class BulletinMessage
{
	private String id, thread, writer, subject, content;
	private String time;

	BulletinMessage(String id, String thread, String writer,
			String subject, String content, String time)
	{
		this.id = id;
		this.thread = thread;
		this.writer = writer;
		this.subject = subject;
		this.content = content;
		this.time = time;
	}
	
	public String getTime()
	{
		return time;
	}

	public String getContent()
	{
		return content;
	}

	public String getId()
	{
		return id;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getThread()
	{
		return thread;
	}

	public String getWriter()
	{
		return writer;
	}
	
}
