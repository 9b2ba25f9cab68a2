/*
 * Serves a bulletin board attached either to a file or to a locker, kept as a small XML file whose
 * Posts root carries a count attribute that numbers the posts. handlePost adds a post by copying
 * the board line by line into a temporary file. It inserts the new Post block right after the
 * root's opening tag and then swaps the copy in, so newer posts come first. handleGet parses the
 * board with DOM, splits posts into thread starters and replies grouped by thread, and renders a
 * new-post form, a reply form or the thread listing. Both handlers keep per-request values in
 * instance fields, which is why they are synchronized.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.ImageElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;
import edu.stanford.peer.ustorit.html.TextElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * One instance handles both kinds of board. The selected board kind, the parsed document and the
 * grouped messages live in fields, so the handlers are synchronized to keep one request's values
 * from mixing with another's.
 */
public class BulletinServlet extends AuthenticatedServlet
{
	/**
	 * Board kind for the current request, set from whichever of fileid or lockerid is present,
	 * with fileid checked first. It keeps the previous request's value when neither is given, and
	 * later steps read it to choose headers, hidden fields and redirect URLs.
	 */
	private int type;
	private static final int file_bulletin = 1;
	private static final int locker_bulletin = 2;

	/**
	 * Root element name and its attribute. handlePost finds the root by matching a line that
	 * starts with exactly <Posts count=, so the stored file must keep that spelling and single
	 * space.
	 */
	static final String POSTS = "Posts";
	static final String COUNT = "count";

	/**
	 * Tag names of a post and its children; handlePost writes them as shown and handleGet matches
	 * them case-insensitively.
	 */
	private static final String POST = "Post";
		private static final String ID = "Id";
		private static final String THREAD= "Thread";
		private static final String WRITER = "Writer";
		private static final String SUBJECT = "Subject";
		private static final String CONTENT = "Content";
		private static final String TIME = "Time";

	/**
	 * Thread starters keyed by post id, and lists of replies keyed by the id of the thread they
	 * answer; handleGet rebuilds both on every call.
	 */
	private HashMap newPostedMessages;
	private HashMap replyMessages;

 	/**
 	 * Parsed board from the most recent handleGet; handlePost only logs whether it is null.
 	 */
 	private Document document;
	/**
	 * Reference node for insertBefore in reWriteBulletin; when it is null, the DOM inserts the new
	 * post as the root's last child.
	 */
	private Element firstPostElement;

	public BulletinServlet()
	{
	}

	// synchronized, as the board being served is kept in the fields above
	public synchronized void handlePost(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException, AccessException, CannotAddCredentialException, UserNotFoundException, ResourceNotFoundException
	{
		// The signed-in user's uid becomes the Writer of a new post.
		UserInfo user = getUserInfo();
		String action = request.getParameter("action");
		String fileid = request.getParameter("fileid");
		String lockerid = request.getParameter("lockerid");

		Locker locker = null;
		UFile file = null;

		File bulletin = null;
		File newBulletin = null;
		// fileid wins when both ids are sent. Each branch picks the board file and a temporary
		// output file that the rewrite below fills before replacing the board.
		if( fileid != null )
		{
			file = LockerFactory.getFile(fileid);
			bulletin = file.getBulletinBoard();
			newBulletin = file.getTempBulletinOutputFile();
			type = file_bulletin;
		}
		else if( lockerid != null )
		{
			locker = LockerFactory.getLocker(lockerid);
			bulletin = locker.getBulletinBoard();
			newBulletin = locker.getTempBulletinOutputFile();
			type = locker_bulletin;
		}

		// A missing or empty action just redirects; any action other than post writes nothing to
		// the response.
		if( action == null || action.length() == 0 )
		{
			response.sendRedirect("sent");
		}
		else if( action.equalsIgnoreCase("post") )
		{
			//Start collecting different contents
			String message = request.getParameter("message");
			String subject = request.getParameter("subject");
			// Time is stored as a display string built here, so the listing shows it as written
			// without re-parsing it.
			Timestamp create_date = new java.sql.Timestamp(System.currentTimeMillis());
			String time = UstUtil.getLongDisplayDate(create_date);
			String writer = user.getUid();

			// the new post follows the count that this board holds on its first line
			BufferedReader head = new BufferedReader(new FileReader(bulletin));
			// Only the first line is read for the count. Example: a first line <Posts count="7">
			// gives the text between its first and last double quote, "7", so count becomes 8 and
			// the new post id is "8". A first line without a quoted integer throws
			// NumberFormatException before anything is written.
			String postsLine = head.readLine();
			head.close();
			int count = Integer.parseInt(postsLine.substring(postsLine.indexOf('"') + 1, postsLine.lastIndexOf('"'))) + 1;
			String postid = String.valueOf(count);
			String create = request.getParameter("create");
			String thread = null;
			// The create parameter must be sent. With yes, the post starts a thread whose id
			// equals its own id, which is how handleGet recognises a starter; any other value
			// takes the thread id from the request and marks a reply.
			if( create.equalsIgnoreCase("yes") )
			{
				thread = String.valueOf(postid);
			}
			else
			{
				thread = request.getParameter("thread");
			}

			//End collecting different contents

			if( document == null )
				UstUtil.debugInfo("document is null");
			UstUtil.debugInfo("postid = " + postid);
			UstUtil.debugInfo("thread = " + thread);
			UstUtil.debugInfo("writer = " + writer);
			UstUtil.debugInfo("subject = " + subject);
			UstUtil.debugInfo("content = " + message);
			UstUtil.debugInfo("time = " + time);
			UstUtil.debugInfo("count = " + count);

			// The board is copied into the temporary file instead of being edited in place, so the
			// original stays whole until the copy is complete.
			BufferedReader in = new BufferedReader(new FileReader(bulletin));
			BufferedWriter out = new BufferedWriter(new FileWriter(newBulletin));

			String line = null;
			while( (line = in.readLine()) != null )
			{
				//Search for element POSTS
				UstUtil.debugInfo("&&&& " + line);

				// The root's opening line is replaced by a tag with the new count, followed
				// directly by the new Post, so the newest post is first in document order. Every
				// other line is copied unchanged with a newline. Thread, subject and message pass
				// through escapeXml so characters such as < and & stay text.
				if( line.trim().startsWith("<"+POSTS+" "+COUNT+"=") )
				{
					line = "<" + POSTS + " " + COUNT + "=\"" + count + "\">\n";
					out.write(line);
					out.write("\t<" + POST + ">\n");
					out.write("\t\t<"+ID+">"+postid+"</"+ID+">\n");
					out.write("\t\t<"+THREAD+">"+escapeXml(thread)+"</"+THREAD+">\n");
					out.write("\t\t<"+WRITER+">"+writer+"</"+WRITER+">\n");
					out.write("\t\t<"+SUBJECT+">"+escapeXml(subject)+"</"+SUBJECT+">\n");
					out.write("\t\t<"+CONTENT+">"+escapeXml(message)+"\n\t\t</"+CONTENT+">\n");
					out.write("\t\t<"+TIME+">"+time+"</"+TIME+">\n");
					out.write("\t</" + POST + ">\n");
					out.flush();
				}
				else
				{
					out.write(line);
					out.write("\n");
					out.flush();
				}
			}

			// Both streams are closed before the swap so the files can be deleted and renamed.
			in.close();
			out.close();

			//Replace the old bulletin file with the new one
			bulletin.delete();
			newBulletin.renameTo(bulletin);
			newBulletin.delete();

			//Redirect to the list bulletin messages page
			if( type == file_bulletin )
			{
				response.sendRedirect("bulletin?action=list&fileid="+fileid);
			}
			else
			{
				response.sendRedirect("bulletin?action=list&lockerid="+lockerid);
			}
		}
	}

	public synchronized void handleGet(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException, AccessException, ResourceNotFoundException, UserNotFoundException
	{
		// The page is built as an element tree through HTMLFactory and written out in one step at
		// the end.
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Bulletin Board Page");
		h.getHead();
		BodyElement body = h.getBody();
		UserInfo user = getUserInfo();

		File bulletin = null;
		String fileid = request.getParameter("fileid");
		String lockerid = request.getParameter("lockerid");

		Locker locker = null;
		UFile file = null;

		// Same board selection as handlePost, without a temporary file.
		if( fileid != null )
		{
			file = LockerFactory.getFile(fileid);
			bulletin = file.getBulletinBoard();
			type = file_bulletin;
		}
		else if( lockerid != null )
		{
			locker = LockerFactory.getLocker(lockerid);
			bulletin = locker.getBulletinBoard();
			type = locker_bulletin;
		}

		// Fresh maps for each request, so groups from a previously shown board do not appear in
		// this listing.
		newPostedMessages = new HashMap();
		replyMessages = new HashMap();

		NodeList posts = null;
		try
		{
			DocumentBuilderFactory bf = DocumentBuilderFactory.newInstance();
			//Do not resolve external entities from the bulletin file
			bf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			bf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = bf.newDocumentBuilder();
			document = builder.parse(bulletin);

			Element postsEle = document.getDocumentElement();
			String count = postsEle.getAttribute(COUNT);
			UstUtil.debugInfo("count = " + count);

			// getElementsByTagName returns Post elements anywhere under the root, in document
			// order, which is newest first as handlePost writes them.
			posts = postsEle.getElementsByTagName(POST);
			for( int i = 0; i < posts.getLength(); i++ )
			{
				Element post = (Element)posts.item(i);

				//Get required fields for BulletinMessage object
				String postid = null;
				String thread = null;
				String writerid = null;
				String subject = null;
				String content = null;
				String time = null;

				BulletinMessage msg = null;

				// Only element children count, so whitespace text between tags is skipped. Each
				// child element must hold text, since getFirstChild() on an empty element returns
				// null.
				NodeList children = post.getChildNodes();
				for( int j = 0; j < children.getLength(); j++ )
				{
					Node node = children.item(j);

					if( node.getNodeType() == Node.ELEMENT_NODE )
					{
						Element child = (Element)node;
						String childTag = child.getTagName();
						if( childTag.equalsIgnoreCase(ID) )
						{
							postid = child.getFirstChild().getNodeValue();
							UstUtil.debugInfo("Postid = " + postid);
						}
						else if( childTag.equalsIgnoreCase(THREAD) )
						{
							thread = child.getFirstChild().getNodeValue();
							UstUtil.debugInfo("thread = " + thread);
						}
						else if( childTag.equalsIgnoreCase(WRITER) )
						{
							writerid = child.getFirstChild().getNodeValue();
						}
						else if( childTag.equalsIgnoreCase(SUBJECT) )
						{
							subject = child.getFirstChild().getNodeValue();
							UstUtil.debugInfo("subject = "+subject);
						}
						else if( childTag.equalsIgnoreCase(CONTENT) )
						{
							content = child.getFirstChild().getNodeValue();
							UstUtil.debugInfo("content = "+content);
						}
						else if( childTag.equalsIgnoreCase(TIME) )
						{
							time = child.getFirstChild().getNodeValue();
						}

						// The message is rebuilt after each child element, so after the loop it
						// holds every field that was found; a Post with no element children leaves
						// msg null.
						msg = new BulletinMessage(postid, thread, writerid, subject, content, time);
					}
				}

				//Add the message to a proper position
				if( postid.equals(thread) )
				{
					newPostedMessages.put(postid, msg);
				}
				else
				{
					// Replies to one thread keep document order, so the newer ones come first.
					ArrayList replies = (ArrayList)replyMessages.get(thread);
					if( replies == null )
						replies = new ArrayList();
					replies.add(msg);
					replyMessages.put(thread, replies);
				}
			}
		}
		catch( ParserConfigurationException e )
		{
			e.printStackTrace();
		}
		catch( SAXException se )
		{
			se.printStackTrace();
		}

		//Add common elements
		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, OTHER);
		TableElement contentTable = addContentTable(hf, outerTable);

		//Get what action we are doing
		String action = request.getParameter("action");
		ImageElement newPostImg = hf.image("image/post.gif");
		ImageElement replyPostImg = hf.image("image/reply_post.gif");
		String replyImg = "<img src=\"image/reply.gif\" alt=\"Reply a Post\">";
		TextElement text = null;
		Row row = null;

		String labelCell = "v_label";

		// newpost: a form that posts back to this servlet with create=yes so handlePost starts a
		// new thread. The board id travels in a hidden field so the post reaches the same board.
		if( action != null && action.equalsIgnoreCase("newpost") )
		{
			if( type == file_bulletin )
			{
				// Board names are HTML-escaped before they go into the section header.
				contentTable.addElement(sectionHeader(hf, "Post A Message Regarding "+MessageServlet.escapeHtml(file.getName())+": "));
			}
			else
			{
				contentTable.addElement(sectionHeader(hf, "Post A Message Regarding "+MessageServlet.escapeHtml(locker.getDisplayName())+": "));
			}

			FormElement postMessageForm = hf.form("bulletin", "post");
			postMessageForm.addAttribute("name", "PostMessageForm");
			postMessageForm.addAttribute("onSubmit", "return validatePostForm(this)");
			postMessageForm.addElement(hf.hidden("create", "yes"));
			if( type == file_bulletin )
			{
				postMessageForm.addElement(hf.hidden("fileid", fileid));
			}
			else
			{
				postMessageForm.addElement(hf.hidden("lockerid", lockerid));
			}

			TableElement newpostTable = hf.table("newPostTable");
			postMessageForm.addElement(newpostTable);

			Row postMsgRow = hf.row();
			postMsgRow.addElement(hf.cell().addElement(postMessageForm));
			contentTable.addElement(postMsgRow);

			newpostTable.addElement(getBlankRow(hf));

			row = hf.row();
			row.addElement(hf.cell(labelCell).addElement(hf.label("Subject: ")));
			row.addElement(hf.cell().addElement(hf.text("subject", 40)));
			newpostTable.addElement(row);

			row = hf.row();
			row.addElement(hf.cell(labelCell).addElement(hf.label("Message: ")));
			row.addElement(hf.cell().addElement(hf.textArea("message")));
			newpostTable.addElement(row);

			row = hf.row();

			if( type == file_bulletin )
			{
				// Cancel returns to the files or lockers page of this board, picked by the board
				// kind.
				add1Action1CancelButtonsTableTo(hf, row, "Post", "Cancel",
					"window.location='files?action=bulletin&fileid="+fileid+"';");
			}
			else
			{
				add1Action1CancelButtonsTableTo(hf, row, "Post", "Cancel",
					"window.location='lockers?action=bulletin&lockerid="+lockerid+"';");
			}
			newpostTable.addElement(row);
		}
		else if( action != null && action.equalsIgnoreCase("oldpost") )
		{
			// oldpost: the same form as newpost, but with create=no and the thread id from the
			// request, so handlePost files the post as a reply to that thread.
			String thread = request.getParameter("thread");

			if( type == file_bulletin )
			{
				contentTable.addElement(sectionHeader(hf, "Post A Message Regarding "+MessageServlet.escapeHtml(file.getName())+": "));
			}
			else
			{
				contentTable.addElement(sectionHeader(hf, "Post A Message Regarding "+MessageServlet.escapeHtml(locker.getDisplayName())+": "));
			}

			FormElement postMessageForm = hf.form("bulletin", "post");
			postMessageForm.addAttribute("name", "PostMessageForm");
			postMessageForm.addAttribute("onSubmit", "return validatePostForm(this)");
			postMessageForm.addElement(hf.hidden("create", "no"));
			postMessageForm.addElement(hf.hidden("thread", thread));
			if( type == file_bulletin )
			{
				postMessageForm.addElement(hf.hidden("fileid", fileid));
			}
			else
			{
				postMessageForm.addElement(hf.hidden("lockerid", lockerid));
			}


			TableElement oldpostTable = hf.table("oldPostTable");
			postMessageForm.addElement(oldpostTable);

			Row postMsgRow = hf.row();
			postMsgRow.addElement(hf.cell().addElement(postMessageForm));
			contentTable.addElement(postMsgRow);

			row = hf.row();
			row.addElement(hf.cell(labelCell).addElement(hf.label("Subject: ")));
			text = hf.text("subject", 40);
			row.addElement(hf.cell().addElement(text));
			oldpostTable.addElement(row);

			row = hf.row();
			row.addElement(hf.cell(labelCell).addElement(hf.label("Message: ")));
			row.addElement(hf.cell().addElement(hf.textArea("message")));
			oldpostTable.addElement(row);

			row = hf.row();

			if( type == file_bulletin )
			{
				add1Action1CancelButtonsTableTo(hf, row, "Post", "Cancel",
					"window.location='files?action=bulletin&fileid="+fileid+"';");
			}
			else
			{
				add1Action1CancelButtonsTableTo(hf, row, "Post", "Cancel",
					"window.location='lockers?action=bulletin&lockerid="+lockerid+"';");
			}
			oldpostTable.addElement(row);
		}
		else if( action != null && action.equalsIgnoreCase("list") )
		{
			//Add link if we wanna post a new message
			String newPostingLink = "<image src=\"image/write.gif\" alt=\"Write\"><A href=bulletin?action=newpost&";
			if( type == file_bulletin )
			{
				newPostingLink = newPostingLink + "fileid=" + fileid;
			}
			else
			{
				newPostingLink = newPostingLink + "lockerid=" + lockerid;
			}
			newPostingLink = newPostingLink + "><Strong>I wanna say something .... </Strong></A>";
			Row sayRow = hf.row();
			sayRow.addAttribute("class", "px20");
			sayRow.addElement(hf.cell().addElement(hf.label(newPostingLink)));
			contentTable.addElement(sayRow);

			if( type == file_bulletin )
			{
				contentTable.addElement(sectionHeader(hf, "Bulletin Board Postings for "+MessageServlet.escapeHtml(file.getName())+": "));
			}
			else
			{
				contentTable.addElement(sectionHeader(hf, "Bulletin Board Postings for "+MessageServlet.escapeHtml(locker.getDisplayName())+": "));
			}

			UstUtil.debugInfo("\n\n\nListing all postings..... ");
			Row postingsRow = hf.row();
			contentTable.addElement(postingsRow);

			TableElement postingTable = hf.table("postingTable");
			// When nothing was parsed, or the board has no posts, a reminder row takes the place
			// of the threads.
			if( posts == null || posts.getLength() == 0 )
			{
				postingTable.addAttribute("class", "table20");
				postingTable.addElement(getReminderRow(hf, "No messages have been posted."));
				postingsRow.addElement(hf.cell().addElement(postingTable));
			}
			else
			{
				// Threads appear in the HashMap's iteration order of their ids, not in file order;
				// replies under each one keep the order collected above.
				Iterator newPostids = newPostedMessages.keySet().iterator();
				while( newPostids.hasNext() )
				{
					String postid = (String)newPostids.next();
					UstUtil.debugInfo("postid = " + postid);
					BulletinMessage post = (BulletinMessage)newPostedMessages.get(postid);
					String writer = post.getWriter();
					String time = post.getTime();
					// Subject and content are HTML-escaped for display, and writer names are
					// escaped through MessageServlet.
					String subject = escapeHtml(post.getSubject());
					String content = escapeHtml(post.getContent());

					// Writer holds a numeric user id that is looked up for the common name; a
					// non-numeric value throws NumberFormatException.
					String writerName = MessageServlet.escapeHtml(UserFactory.getUser(Integer.parseInt(writer)).getCommonName());
					String replyLink = replyImg + "<A href=\"bulletin?action=oldpost&";
					if( type == file_bulletin )
						replyLink = replyLink + "fileid=" + fileid;
					else
						replyLink = replyLink + "lockerid=" + lockerid;

					// The reply link carries this thread's id, which the oldpost form sends back
					// as thread.
					replyLink = replyLink + "&thread=" + postid + "\">Reply</A>";
					UstUtil.debugInfo("replyLink = " + replyLink);

					//Add the general information about the post
					Cell nowPostImgCell = hf.cell();
					nowPostImgCell.addAttribute("class", "postImg");
					Cell subjectCell = hf.cell();
					subjectCell.addAttribute("class", "newPostSubject");
					Cell writerNameCell = hf.cell();
					writerNameCell.addAttribute("class", "postSig");
					Cell timeCell = hf.cell();
					timeCell.addAttribute("class", "postSig");
					Cell replyLinkCell = hf.cell();
					Cell contentCell = hf.cell();
					contentCell.addAttribute("class", "postContent");

					// Each thread starter takes two rows: a title row with icon, subject, writer,
					// time and reply link, then a content row whose cell spans four columns after
					// a blank first cell.
					Row postRow1 = hf.row();
					postRow1.addAttribute("class", "newPostTitle");
					postRow1.addElement(nowPostImgCell.addElement(newPostImg));
					postRow1.addElement(subjectCell.addElement(hf.label(subject)));
					postRow1.addElement(writerNameCell.addElement(hf.label(writerName)));
					postRow1.addElement(timeCell.addElement(hf.label(time)));
					postRow1.addElement(replyLinkCell.addElement(hf.label(replyLink)));
					postingTable.addElement(postRow1);

					Row postRow2 = hf.row();
					postRow2.addElement(hf.cell().addElement(hf.label("&nbsp;")));
					contentCell.addAttribute("colspan", "4");
					postRow2.addElement(contentCell.addElement(hf.label(content)));
					postingTable.addElement(postRow2);


					//get all replies
					ArrayList replies = (ArrayList)replyMessages.get(postid);
					if( replies != null )
					{
						for( int i = 0; i < replies.size(); i++ )
						{
							BulletinMessage replyPost = (BulletinMessage)replies.get(i);
							writer = replyPost.getWriter();
							time = replyPost.getTime();
							subject = escapeHtml(replyPost.getSubject());
							content = escapeHtml(replyPost.getContent());

							writerName = MessageServlet.escapeHtml(UserFactory.getUser(Integer.parseInt(writer)).getCommonName());


							Cell replyPostImgCell = hf.cell();
							replyPostImgCell.addAttribute("class", "postImg");
							Cell replySubjectCell = hf.cell();
							replySubjectCell.addAttribute("class", "replyPostSubject");
							Cell replyWriterNameCell = hf.cell();
							replyWriterNameCell.addAttribute("class", "postSig");
							Cell replyTimeCell = hf.cell();
							replyTimeCell.addAttribute("class", "postSig");
							Cell replyContentCell = hf.cell();
							replyContentCell.addAttribute("class", "postContent");
							Cell emptyCell = hf.cell();
							emptyCell.addElement(hf.label("&nbsp;"));

							Row replyRow1 = hf.row();
							replyRow1.addAttribute("class", "replyPostTitle");
							replyRow1.addElement(replyPostImgCell.addElement(replyPostImg));
							replyRow1.addElement(replySubjectCell.addElement(hf.label(subject)));
							replyRow1.addElement(replyWriterNameCell.addElement(hf.label(writerName)));
							replyRow1.addElement(replyTimeCell.addElement(hf.label(time)));
							replyRow1.addElement(emptyCell);
							postingTable.addElement(replyRow1);

							Row replyRow2 = hf.row();
							replyRow2.addElement(emptyCell);
							replyContentCell.addAttribute("colspan", "3");
							replyRow2.addElement(replyContentCell.addElement(hf.paragraph().insertText(content)));
							replyRow2.addElement(emptyCell);
							postingTable.addElement(replyRow2);
						}
					}
				}

				// The posting table is attached only after every thread and its replies are in it.
				postingsRow.addElement(hf.cell().addElement(postingTable));
			}
		}

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Escapes characters that would break the XML markup of the bulletin file
	 */
	static String escapeXml(String value)
	{
		// & is replaced first so the &lt; and &gt; added afterwards are not escaped again.
		// Example: a<b&c becomes a&lt;b&amp;c. Quotes are left alone, and null passes through as
		// null.
		if( value == null )
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Encodes posted text for display in the HTML page
	 */
	private static String escapeHtml(String value)
	{
		// Same order as escapeXml plus both quote characters, so the result also fits inside
		// attribute values. Example: "x" & 'y' becomes &quot;x&quot; &amp; &#39;y&#39;.
		if( value == null )
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * This method is to write a new posting to the bulletin file
	 */
	private void reWriteBulletin(Document document, File bulletin, int count, String postid, String thread, String writer,
		String subject, String content, String time )
		throws IOException
	{
		//Update the count attribute of the Posts element
		Element postsElement = document.getDocumentElement();
		// The count attribute is replaced with a fresh node holding the new count.
		Attr countAttr = document.createAttribute(COUNT);
		countAttr.setValue(String.valueOf(count));
		postsElement.setAttributeNode(countAttr);

		//Add the new posting
		Element postElement = document.createElement(POST);
		// The new Post goes before firstPostElement; with a null reference node the DOM appends it
		// as the root's last child.
		postsElement.insertBefore(postElement, firstPostElement);

		// Children are added in the order Id, Thread, Writer, Subject, Content, Time, the same
		// order handlePost writes and handleGet reads.
		Element idElement = document.createElement(ID);
		Text idValue = document.createTextNode(String.valueOf(postid));
		idElement.appendChild(idValue);
		postElement.appendChild(idElement);

		Element threadElement = document.createElement(THREAD);
		Text threadValue = document.createTextNode(String.valueOf(thread));
		threadElement.appendChild(threadValue);
		postElement.appendChild(threadElement);

		Element writerElement = document.createElement(WRITER);
		Text writerValue = document.createTextNode(writer);
		writerElement.appendChild(writerValue);
		postElement.appendChild(writerElement);

		Element subjectElement = document.createElement(SUBJECT);
		Text subjectValue = document.createTextNode(subject);
		subjectElement.appendChild(subjectValue);
		postElement.appendChild(subjectElement);

		Element contentElement = document.createElement(CONTENT);
		Text contentValue = document.createTextNode(content);
		contentElement.appendChild(contentValue);
		postElement.appendChild(contentElement);

		Element timeElement = document.createElement(TIME);
		Text timeValue = document.createTextNode(time);
		timeElement.appendChild(timeValue);
		postElement.appendChild(timeElement);


		//Write to the file
		FileWriter out = new FileWriter(bulletin);
		postsElement = document.getDocumentElement();
		NodeList posts = postsElement.getElementsByTagName(POST);

		String rootTag = postsElement.getTagName();
		out.write("<" + rootTag + " " + COUNT + "=\"" + count + "\">\n");

		for( int i = 0; i < posts.getLength(); i++ )
		{
			Element post = (Element)posts.item(i);
			out.write("\t<" + POST + ">\n");

			// The parameters are reused as scratch values for each Post and reset before its
			// children are read.
			postid = null;
			thread = null;
			writer = null;
			subject = null;
			content = null;
			time = null;

			NodeList children = post.getChildNodes();
			for( int j = 0; j < children.getLength(); j++ )
			{
				Node node = children.item(j);

				// Only the six known child tags are written, so any other element inside a Post is
				// left out of the rewritten file.
				if( node.getNodeType() == Node.ELEMENT_NODE )
				{
					Element child = (Element)node;
					String childTag = child.getTagName();
					UstUtil.debugInfo("reWriteBulletin()> childTag = " + childTag);

					if( childTag.equalsIgnoreCase(ID) )
					{
						postid = child.getFirstChild().getNodeValue();
						out.write("\t\t<"+ID+">"+postid+"</"+ID+">\n");
					}
					else if( childTag.equalsIgnoreCase(THREAD) )
					{
						thread = child.getFirstChild().getNodeValue();
						out.write("\t\t<"+THREAD+">"+thread+"</"+THREAD+">\n");
					}
					else if( childTag.equalsIgnoreCase(WRITER) )
					{
						writer = child.getFirstChild().getNodeValue();
						out.write("\t\t<"+WRITER+">"+writer+"</"+WRITER+">\n");
					}
					else if( childTag.equalsIgnoreCase(SUBJECT) )
					{
						subject = child.getFirstChild().getNodeValue();
						out.write("\t\t<"+SUBJECT+">"+subject+"</"+SUBJECT+">\n");
					}
					else if( childTag.equalsIgnoreCase(CONTENT) )
					{
						content = child.getFirstChild().getNodeValue();
						// Content goes on its own lines between the tags, so after a reload its
						// text includes the surrounding newline and tabs.
						out.write("\t\t<"+CONTENT+">\n"+content+"\n\t\t</"+CONTENT+">\n");
					}
					else if( childTag.equalsIgnoreCase(TIME) )
					{
						time = child.getFirstChild().getNodeValue();
						out.write("\t\t<"+TIME+">"+time+"</"+TIME+">\n");
					}
				}
			}

			out.write("\t</" + POST + ">\n");
		}

		// The root is closed with the tag name read from the document.
		out.write("</" + rootTag + ">\n");

		out.flush();
		out.close();
	}
}
