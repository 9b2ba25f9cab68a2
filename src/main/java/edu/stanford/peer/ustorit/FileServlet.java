/*
 * Serves one stored file, picked by the fileid and lockerid request parameters, to an
 * authenticated user. A GET either acts on the action parameter or builds an HTML page. The
 * actions are deleting the file, redirecting to the message, bulletin, versions or file pages, or
 * streaming the bytes. With no recognised action, the page holds the locker tree, a metadata row
 * and, for users allowed to upload, a new-version form. A POST handles only the view action. Both
 * view paths go through viewFile, which copies the physical file straight to the response under
 * its stored MIME type.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.TableElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends AuthenticatedServlet {

	/**
	 * The file is loaded before the action is examined; for view, checkRead must pass before
	 * viewFile writes anything, and a refusal reaches the caller as AccessException.
	 */
	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException, AccessException, ResourceNotFoundException, UserNotFoundException {
		String action = request.getParameter("action");
		String currentFileID = request.getParameter("fileid");
		String currentLockerID = request.getParameter("lockerid");

		UserInfo user = getUserInfo();

		UFile file = LockerFactory.getFile(currentFileID);

		if (action != null && action.equalsIgnoreCase("view")) {
			file.checkRead(user);
			viewFile(request, response, file);
		}
	}

	/**
	 * Every action branch ends with a redirect or a streamed body and returns, so the HTML page
	 * below is built only when action is absent or not a recognised value; action names match
	 * case-insensitively.
	 */
	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException, AccessException, ResourceNotFoundException, UserNotFoundException {
		HTMLFactory hf = HTMLFactory.getInstance();

		HTML h = hf.html("File page");
		BodyElement body = h.getBody();
		h.getHead();

		String currentFileID = request.getParameter("fileid");
		String currentLockerID = request.getParameter("lockerid");

		UserInfo user = getUserInfo();
		String rootPath = request.getParameter("owner");
		Locker locker = null;
		UFile file = null;
		// The locker and file are loaded, and read access to the file is checked, only when a
		// lockerid is supplied; otherwise both stay null.
		if(currentLockerID != null) {
			locker = LockerFactory.getLocker(currentLockerID);
			file = LockerFactory.getFile(currentFileID);
			file.checkRead(user);
		}

		String action = request.getParameter("action");
		
		// Removes the file, then picks the destination: the locker listing if the user can still
		// read that locker, otherwise the home page.
		if (action != null && action.equalsIgnoreCase("delete")) {
			file.doDelete(user);
			file.doDelete();
			try {
				locker.checkRead(user);
			} catch(AccessException e) {
				response.sendRedirect("home");
				return;
			}
			response.sendRedirect(response.encodeRedirectURL("lockers?lockerid="+currentLockerID));
			return;
		}

		// The message, bulletin and versions actions hand the file id (and, for versions, the
		// locker id) to other servlets; encodeRedirectURL adds the session id to the URL when the
		// container needs it.
		if (action != null && action.equalsIgnoreCase("message")) {
			response
					.sendRedirect(response
							.encodeRedirectURL("write?fileid=" + currentFileID));
			return;
		}
		if (action != null && action.equalsIgnoreCase("bulletin")) {
			response
					.sendRedirect(response
							.encodeRedirectURL("bulletin?action=list&fileid="
									+ currentFileID));
			return;
		}
		if (action != null && action.equalsIgnoreCase("versions")) {
			response
					.sendRedirect(response
							.encodeRedirectURL("versions?action=list&fileid="
									+ currentFileID + "&lockerid="
									+ currentLockerID));
			return;

		}
		if (action != null && action.equalsIgnoreCase("back")) {
			response.sendRedirect("files?fileid="
					+ currentFileID + "&lockerid=" + currentLockerID);
			return;

		}

		// Streams the file instead of rendering the page, so nothing may have been written to the
		// response before this point.
		if (action != null && action.equalsIgnoreCase("view")) {
			viewFile(request, response, file);
			return;
		}

		TableElement outerTable = getOuterTable(hf);
		AuthenticatedServlet.addBarTable(hf, user, outerTable, AuthenticatedServlet.OTHER);

		TableElement contentTable = AuthenticatedServlet.addContentTable(hf,
				outerTable);

		Row treeTableRow = hf.row();
		TableElement treeTable = printTree(hf, user, locker, file, false);
		treeTableRow.addElement(hf.cell().addElement(treeTable));

		contentTable.addElement(treeTableRow);

		contentTable.addElement(sectionHeader(hf, "File Metadata"));
		Row metaRow = hf.row();
		contentTable.addElement(metaRow);

		TableElement metaTable = hf.table("fileMetaTable");
		Row tableHeader = hf.row();
		tableHeader.addAttribute("class", "contentTableHeader");
		tableHeader.addElement(hf.cell().addElement(hf.label("Name"))).addElement(hf.cell().addElement(hf.label("Owner"))).addElement(hf.cell().addElement(hf.label("Last Modified By "))).addElement(hf.cell().addElement(hf.label("Type"))).addElement(hf.cell().addElement(hf.label("Size"))).addElement(hf.cell().addElement(hf.label("Upload Date")))
				.addElement(hf.cell().addElement(hf.label("Last Modified Date")));
		metaTable.addElement(tableHeader);

		// The file name becomes a link back to this servlet's view action. The ids and the name
		// are HTML-escaped because they sit inside the href attribute and the link text. For
		// example, a name a&b.txt is written as a&amp;b.txt in both places.
		String downloadPath = "<A href=\"files?action=view&lockerid=" + escapeHtml(currentLockerID) + "&fileid="
				+ escapeHtml(currentFileID) + "&filename='" + escapeHtml(file.getName()) + "'\">" + escapeHtml(file.getName()) + "</A>";
		// Users who did not sign in with a certificate get the link only if they hold the remote
		// read privilege on this file; otherwise they see the escaped name as plain text.
		if(!user.getUsingCert() && !user.hasRemoteFilePrivilege(currentFileID, UserInfo.RREAD, user.getUid())) {
			downloadPath = escapeHtml(file.getName());
		}
		Row dataRow = hf.row();
		// Cells must keep the header's order: name, owner common name, last modifier, MIME type,
		// size, upload date, modified date.
		dataRow.addElement(hf.cell().addElement(hf.label(downloadPath))).addElement(hf.cell().addElement(hf.label(escapeHtml(file.getOwner()
				.getCommonName())))).addElement(hf.cell().addElement(hf.label(escapeHtml(file.getAuthor())))).addElement(hf.cell().addElement(hf.label(escapeHtml(file.getMimeType())))).addElement(
				hf.cell().addElement(hf.label(String.valueOf(file.getSize())))).addElement(
				hf.cell().addElement(hf.label(file.getUploadDate()))).addElement(
				hf.cell().addElement(hf.label(file.getModifyDate())));

		metaTable.addElement(dataRow);
		metaTable.addElement(AuthenticatedServlet.getBlankRow(hf));
		metaTable.addElement(AuthenticatedServlet.getBlankRow(hf));

		metaRow.addElement(hf.cell().addElement(metaTable));

		// The upload form appears only when the file allows upload for this user and, as with the
		// download link, the user either uses a certificate or holds the remote access privilege
		// on the file.
		if (file.canUpload(user)) {
			if(user.getUsingCert() || user.hasRemoteFilePrivilege(file.getId()+"", UserInfo.RACCESS, user.getUid())) {
				contentTable.addElement(sectionHeader(hf,
						"Upload a New Version of This File"));

				// Posts multipart data to uploadVersion with action uploadNewVersion and the
				// current locker and file ids as hidden fields; validateUploadForm runs on submit
				// and can cancel it by returning false.
				FormElement uploadForm = hf.form("uploadVersion", "post");
				uploadForm.addAttribute("name", "uploadFileForm");
				uploadForm.addAttribute("onSubmit",
						"return validateUploadForm(this)");
				uploadForm.addAttribute("enctype", "multipart/form-data");
				uploadForm.addElement(hf.hidden("action", "uploadNewVersion"));
				uploadForm.addElement(hf.hidden("lockerid", String
						.valueOf(currentLockerID)));
				uploadForm
						.addElement(hf.hidden("fileid", String.valueOf(currentFileID)));
				TableElement table = hf.table("uploadNewVersionTable");
				table.addAttribute("class", "table20");

				table.addElement(AuthenticatedServlet.getBlankRow(hf));
				Row r1 = hf.row();
				Cell c = hf.cell();
				c.addElement(hf.fileInput("browsedfile"));
				c.addElement(hf.submit("Upload"));
				table.addElement(r1.addElement(c));
				uploadForm.addElement(table);
				Row uploadVersionRow = hf.row();
				contentTable.addElement(uploadVersionRow.addElement(hf
						.cell().addElement(uploadForm)));
			}
		}

		AuthenticatedServlet.addCopyRight(hf, outerTable);
		body.addElement(outerTable);

		// Reached only after every redirect branch has returned; the complete page tree is written
		// in one pass by h.output.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		h.output(out);

	}

	/**
	 * Replaces each of < > & " ' with its entity and copies every other character unchanged, so
	 * text can sit in element content or in single- or double-quoted attributes; null comes back
	 * as null. For example, O'Neil <x> becomes O&#39;Neil &lt;x&gt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the content type from the stored MIME type and a Content-Disposition header, then
	 * copies the physical file to the response output stream; it does no permission check of its
	 * own.
	 */
	private void viewFile(HttpServletRequest request,
			HttpServletResponse response, UFile file) throws SQLException,
			IOException, ResourceNotFoundException {

		UstUtil.debugInfo("Entering viewFile() .....");

		String inline = request.getParameter("inline");

		File userFile = file.getPhysicalResource();
		UstUtil.debugInfo("inline = " + inline);
		UstUtil.debugInfo("userFile = " + userFile.getPath());

		String mimetype = file.getMimeType();
		UstUtil.debugInfo("mimetype = " + mimetype);
		response.setContentType(mimetype);

		boolean fInline = false;

		// A missing inline parameter or the value 1 asks the browser to display the file; any
		// other value, such as 0, marks it as an attachment to download.
		if ((inline == null) || inline.equals("1")) {
			fInline = true;
		}

		if (fInline) {
			response.setHeader("Content-Disposition", "inline;filename="
					+ file.getName());
		} else {
			response.setHeader("Content-Disposition", "attachment;filename="
					+ file.getName());
		}

		// Copies one byte per call until read returns -1 at end of file; the input stream is
		// closed afterwards, while the response output stream is not closed here.
		FileInputStream fis = new FileInputStream(userFile);
		OutputStream os = response.getOutputStream();
		int read;
		while ((read = fis.read()) != -1) {
			os.write(read);
		}
		fis.close();
	}

}
