/*
 * Serves the locker page. A GET either performs the one-shot action named by the action parameter
 * and redirects, or renders the page. The actions are creating a home locker, deleting the locker,
 * expanding its quota and jumping to its bulletin. The rendered page shows the locker tree, its
 * sublockers and files, the user's usage, and forms for creating a sublocker and uploading a file.
 * A POST creates a sublocker from that form and redirects back to the parent. Names, owner names
 * and MIME types from the database go through escapeHtml before they are placed into labels.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotCreateResourceException;
import edu.stanford.peer.ustorit.exception.CannotDeleteResourceException;
import edu.stanford.peer.ustorit.exception.DuplicateResourceException;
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

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LockerServlet extends AuthenticatedServlet {

	/**
	 * Only the action "Create" is handled, compared ignoring case, so the create form's hidden
	 * value "create" matches. The lockerid and quota parameters must be integer strings, or
	 * Integer.parseInt throws NumberFormatException. Any other action, or no action, returns
	 * without sending a redirect.
	 */
	public void handlePost(HttpServletRequest request, HttpServletResponse response) 
												throws SQLException, IOException, 
													ResourceNotFoundException,
													UserNotFoundException, 
													AccessException, 
													CannotCreateResourceException,
													DuplicateResourceException {
		
		String action = request.getParameter("action");
		UserInfo user = getUserInfo();
		if (action != null && action.equalsIgnoreCase("Create")) {
			int currentLockerID = Integer.parseInt(request.getParameter("lockerid"));
			String quotaStr = request.getParameter("quota");
			String name = request.getParameter("lockername");
			int quota = Integer.parseInt(quotaStr);
			Locker parentLocker = LockerFactory.getLocker(currentLockerID);
			parentLocker.createSubLocker(user, name, quota);
			// The redirect goes back to the parent locker, whose listing now includes the new
			// sublocker. encodeRedirectURL adds the session id to the URL when the container needs
			// it.
			response.sendRedirect(response.encodeRedirectURL("lockers?lockerid=" + currentLockerID));	
			return;
		}
	} 
	
	/**
	 * Actions are checked in a fixed order, and each one ends with a redirect and return.
	 * createHome comes first, before lockerid is read, so it works without that parameter. The
	 * other actions need the locker loaded and read-checked first. The page is rendered only when
	 * action is missing or unrecognised.
	 */
	public void handleGet(HttpServletRequest request, HttpServletResponse response) 
											throws SQLException, IOException, ResourceNotFoundException,
												AccessException, UserNotFoundException, 
												CannotCreateResourceException,
												CannotDeleteResourceException {
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Locker page");
		BodyElement body = h.getBody();
		h.getHead();
		
		UserInfo user = getUserInfo();
		String action = request.getParameter("action");
		
		// When user wants to create home locker...
		if(action != null && action.equalsIgnoreCase("createHome")) {
			// read-only users may not create a home locker
			if(user.getUserType() == UserInfo.READ_ONLY_USER) {
				throw new AccessException(AccessType.WRITE, "You don't have permission to create home locker.");
			}
			// The redirect target is the home locker id read from user after createHomeLocker
			// returns.
			Locker.createHomeLocker(user);
			// Now direct to lockers
			int homeLockerID = user.getHomeLockerId();
			response.sendRedirect(response.encodeRedirectURL("lockers?lockerid=" + homeLockerID));
			return;
		}
		
		String currentLockerID = request.getParameter("lockerid");

		Locker locker = LockerFactory.getLocker(currentLockerID);
		// This read check runs before every path below, including delete, expand, bulletin and
		// page rendering.
		locker.checkRead(user);
		
		// when user requests to delete this locker...
		if(action != null && action.equalsIgnoreCase("delete")) {
			// The parent id is read before doDelete, so it is still available for choosing the
			// redirect once the locker is gone.
			int parentLockerID = locker.getParentId();
			locker.doDelete(user);
			// if user deleted his/her home locker, i.e. top-level locker
			if(parentLockerID == Resource.ROOT_LOCKER_ID) {
				user.setHomeLockerId(0); // set home locker to 0
				UserFactory.updateUser(user);
				// user has no home locker any more
				response.sendRedirect("home");
				return;
			}
			// go to parent locker
			Locker dad = LockerFactory.getLocker(parentLockerID);
			// The user may be able to read the deleted locker but not its parent. The
			// AccessException is caught here so that such a user lands on the home page instead of
			// a parent page they can't open.
			try {
				dad.checkRead(user);
			} catch (AccessException e) {
				// If user doesn't have read access to parent locker,
				// return to home
				response.sendRedirect("home");
				return;
			}
			response.sendRedirect(response.encodeRedirectURL("lockers?lockerid=" + parentLockerID));
			return;
		}
		
		// addSize must be an integer string and is passed to changeMaxQuota unchanged. The
		// redirect reuses the raw lockerid text, so the page reloads showing the new quota.
		if(action != null && action.equalsIgnoreCase("expand")) {
			String size = request.getParameter("addSize");
			locker.changeMaxQuota(user, Integer.parseInt(size));
			response.sendRedirect(response.encodeRedirectURL("lockers?lockerid=" + currentLockerID));
			return;
		}
		
		// This branch only redirects. Listing the bulletin for this locker is left to the bulletin
		// page.
		if(action != null && action.equalsIgnoreCase("bulletin")) {
			response.sendRedirect(response.encodeRedirectURL("bulletin?action=list&lockerid=" + currentLockerID));
			return;
		}
		
		// The outer table holds the navigation bar and a content table. That table's rows are, in
		// order: the locker tree, the "Locker Content" header and listing, and the "Add
		// locker/file" header and forms.
		TableElement outerTable = AuthenticatedServlet.getOuterTable(hf);		
	    AuthenticatedServlet.addBarTable(hf, user, outerTable, AuthenticatedServlet.LOCKER_POS);			
	    TableElement contentTable = AuthenticatedServlet.addContentTable(hf, outerTable);		
	    Row treeTableRow = hf.row();		
	    TableElement treeTable = AuthenticatedServlet.printTree(hf, user, locker, null, false);		
	    treeTableRow.addElement(hf.cell().addElement(treeTable));		
	    contentTable.addElement(treeTableRow);
		contentTable.addElement(AuthenticatedServlet.sectionHeader(hf, "Locker Content"));
		
		Row lockerContentRow = hf.row();
		TableElement lockerTable = listLockerContents(hf, body, user, locker);
		contentTable.addElement(lockerContentRow.addElement(hf.cell().addElement(lockerTable)));

		contentTable.addElement(AuthenticatedServlet.sectionHeader(hf, "Add locker/file"));
		
		Row addRow = hf.row();
		// addRow is attached to the content table here but filled only at the end, once both forms
		// and the usage row are built.
		contentTable.addElement(addRow);
		// Create Box.
		FormElement createForm = hf.form("lockers", "post");
		createForm.addAttribute("name", "CreateLockerForm");
		createForm.addAttribute("onSubmit", "return validateCreateLockerForm(this)");
		createForm.addElement(hf.hidden("lockerid", String.valueOf(locker.getId())));
		createForm.addElement(hf.hidden("action", "create"));
		
		TableElement table = hf.table("createLockerTable");
		
		Row r1 = hf.row();
		r1.addElement(hf.cell().addElement(hf.paragraph().insertText("Locker Name:")));
		r1.addElement(hf.cell().addElement(hf.text("lockername")));
		Row r2 = hf.row();
		r2.addElement(hf.cell().addElement(hf.paragraph().insertText("Locker Quota (KB):")));
		r2.addElement(hf.cell().addElement(hf.text("quota")));
		Row r3 = hf.row();
		Cell createBtn = hf.cell();
		createBtn.addAttribute("colspan", "2");
		r3.addElement(createBtn.addElement(hf.submit("Create locker")));
		table.addElement(r1).addElement(r2).addElement(r3);
		createForm.addElement(table);
		
	    // Upload form.
	    FormElement uploadForm = hf.form("uploadFile", "post");
	    uploadForm.addAttribute("name", "uploadFileForm");
	    uploadForm.addAttribute("onSubmit", "return validateUploadForm(this)");
	    uploadForm.addAttribute("enctype", "multipart/form-data");
	    uploadForm.addElement(hf.hidden("action", "upload"));
	    uploadForm.addElement(hf.hidden("lockerid", String.valueOf(locker.getId())));
	
	    table = hf.table("uploadFileTable");
	    table.addAttribute("class", "uploadFile");
	    Cell lc = hf.cell();
	    lc.addAttribute("align", "left");
	    table.addElement(hf.row().addElement(lc.addElement(hf.label("You can upload a file here:"))));
	
	    r1 = hf.row();
	    r1.addElement(hf.cell().addElement(hf.fileInput("browsedfile")));
	    r2 = hf.row();
	    Cell ufBtn = hf.cell();
	    r2.addElement(ufBtn.addElement(hf.submit("Upload file")));
	    
	
	    table.addElement(r1).addElement(r2);
	    uploadForm.addElement(table);
	    
	    TableElement addContentTable = hf.table();
	    addContentTable.addAttribute("class", "table50");
	    
	    Row row = hf.row();
	    
	    Cell usg = hf.cell();
	    usg.addAttribute("class", "helpingTip");
	    
	    // Both figures are per user for this locker and shown in KB. For example, 120 used and 380
	    // left gives "You have used 120 KB, and may still use up to 380 KB in this locker."
	    int usage = locker.getUsage(user);
	    int spaceLeft = locker.getUserAvailableQuota(user);
	    StringBuffer yourUsg = new StringBuffer("You have used ").append(usage);
	    yourUsg.append(" KB, and may still use up to ").append(spaceLeft).append(" KB in this locker.");
     
	    row.addElement(usg.addElement(hf.label(yourUsg.toString())));
	    
	    addContentTable.addElement(row);
	    
	    // The row variable is reused for the second row, which places the create form and the
	    // upload form side by side.
	    row 	 = hf.row();
	    Cell addLocker = hf.cell();
	    Cell addFile     = hf.cell();
	    
	    addLocker.addElement(createForm);
	    addFile.addElement(uploadForm);
	    
	    row.addElement(addLocker).addElement(addFile);
	    
	    addContentTable.addElement(row);
	    
	    addRow.addElement(hf.cell().addElement(addContentTable));
	    
	    AuthenticatedServlet.addCopyRight(hf, outerTable);
	    
	    body.addElement(outerTable); 
	    
		// The content type is set before getWriter is called, as the servlet API requires for it
		// to apply to the writer.
		response.setContentType("text/html");
		h.output(response.getWriter());
	}
	
	/**
	 * Builds a table with a tip row, an eight-column header, one row per sublocker, then one row
	 * per file, and a closing summary row. Both result sets are positioned with first(), so they
	 * must be scrollable. Their connections are closed in finally even if building a row throws.
	 */
	static TableElement listLockerContents(HTMLFactory hf, BodyElement body, UserInfo user, Locker locker)
															throws SQLException, AccessException, ResourceNotFoundException, 
																	UserNotFoundException, IOException {
		// One folder image element is shared by every sublocker row. Each file row gets its own
		// image, because each carries its own onClick link.
		ImageElement lockerImg = hf.image("image/folder.gif");		
		ImageElement fileImg = null;
		
		ResultSet lockers = locker.sublockers();
		
		TableElement lockerTable = hf.table("lockerContentTable");
		
		Row tipRow = hf.row();
		Cell tipCell = hf.cell();
		tipCell.addAttribute("class", "helpingTip");
		tipCell.addAttribute("colspan", "9");
		tipCell.addElement(hf.label("Click <img src=\"image/file.gif\" alt=\"File\"> icon to view the content of a file."));
		lockerTable.addElement(tipRow.addElement(tipCell));

		Row lockerTableHeader = hf.row();
		lockerTableHeader.addAttribute("class", "contentTableHeader");

		// Label text is inserted as HTML, which is why entities and tags such as &nbsp; and <br>
		// appear in the header text.
		lockerTableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")))
							.addElement(hf.cell().addElement(hf.label("Name")))
							.addElement(hf.cell().addElement(hf.label("Owner")))
							.addElement(hf.cell().addElement(hf.label("Type")))
							.addElement(hf.cell().addElement(hf.label("Size")))
							.addElement(hf.cell().addElement(hf.label("Maximum<br>Quota")))
							.addElement(hf.cell().addElement(hf.label("Creation Date")))
							.addElement(hf.cell().addElement(hf.label("Last Modified")));
		
		lockerTable.addElement(lockerTableHeader);

		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		String newline = "<BR>";
		StringBuffer summary = new StringBuffer();
		
		String id = "";
		String name = "";
		String link = "";
		String owner = "";
		String filetype = "";
		String size = "";
		String max_quota = "";
		String guaranteed_quota = "";
		int n_lockers = 0;
		int n_files = 0;
		String ownerName;
		Timestamp create_date;
		Timestamp modify_date;
		ResultSet files = null;
		// files is assigned inside the try, so the finally block still closes the sublockers'
		// connection if locker.files() throws. The null check there covers that case.
		try {
			files = locker.files();
			// to show all sublockers belonging to this locker
			if(lockers.first()) {
				do {
					n_lockers++;
					Row currlocker = hf.row();
					lockerTable.addElement(currlocker);
				
					id = lockers.getString("lockerid");
					name = lockers.getString("lockername");

					Cell imageCell = hf.cell();
					imageCell.addAttribute("class", "postImg");
					imageCell.addElement(lockerImg);
				
					currlocker.addElement(imageCell);
					link = "<A href=lockers?lockerid=" + id + ">" + escapeHtml(name) + "</A>";
					currlocker.addElement(hf.cell().addElement(hf.label(link)));
					// show the owner's common name, falling back to the stored owner
					owner = lockers.getString("owner");
					// Each sublocker is loaded again through LockerFactory to get its owner's
					// common name. The owner column from the result set is shown only when that
					// name is null.
					Locker l = LockerFactory.getLocker(id);
					ownerName = l.getOwner().getCommonName();
					if(ownerName == null) { ownerName = owner; }
					currlocker.addElement(hf.cell().addElement(hf.label(escapeHtml(ownerName))));
					currlocker.addElement(hf.cell().addElement(hf.label("Folder")));
					size = lockers.getString("actual_size");
					currlocker.addElement(hf.cell().addElement(hf.label(size)));
					max_quota = lockers.getString("max_quota");
					currlocker.addElement(hf.cell().addElement(hf.label(max_quota)));
					create_date = lockers.getTimestamp("create_date");
					currlocker.addElement(hf.cell().addElement(hf.label(UstUtil.getDisplayDate(create_date))));
					modify_date = lockers.getTimestamp("modify_date");
					currlocker.addElement(hf.cell().addElement(hf.label(UstUtil.getDisplayDate(modify_date))));

				} while(lockers.next());		
			}
		
			if(files.first()) {
				do {
					n_files++;
					Row currfile = hf.row();
					lockerTable.addElement(currfile);
				
					id = files.getString("fileid");
					name = files.getString("filename");
				
					Cell imageCell = hf.cell();
					imageCell.addAttribute("class", "postImg");
					fileImg = hf.image("image/file.gif");
					imageCell.addElement(fileImg);
				
					// The file name is URL-encoded as UTF-8 for the query string, so "my
					// notes.txt" becomes "my+notes.txt". Clicking the icon opens the view action,
					// while the name link below opens the plain files page.
					String fileViewLink
					          = "files?action=view&fileid=" + id + "&lockerid=" + locker.getId() + "&filename=" + URLEncoder.encode(name, "UTF-8");
					UstUtil.debugInfo("fileViewLink = " + fileViewLink);
					fileImg.addAttribute("onClick", "document.location.href='" + fileViewLink + "';");
				
					currfile.addElement(imageCell);
				
					link = "<A href=files?fileid=" + id + "&lockerid=" + locker.getId() + ">" + escapeHtml(name) + "</A>";
					currfile.addElement(hf.cell().addElement(hf.label(link)));
					owner = files.getString("owner");
					UFile f = LockerFactory.getFile(id);
					ownerName = f.getOwner().getCommonName();
					// Same fallback as for sublockers: the stored owner column is shown when the
					// owner's common name is null.
					if(ownerName == null) { ownerName = owner; }
					currfile.addElement(hf.cell().addElement(hf.label(escapeHtml(ownerName))));
					filetype = files.getString("mimetype");
					currfile.addElement(hf.cell().addElement(hf.label(escapeHtml(filetype))));
					size = files.getString("size");
					currfile.addElement(hf.cell().addElement(hf.label(size)));
					// Files have no maximum quota, so this blank cell keeps the row aligned under
					// the "Maximum Quota" header.
					currfile.addElement(hf.cell().addElement(hf.label("&nbsp;")));
					// The file's upload_date fills the "Creation Date" column.
					create_date = files.getTimestamp("upload_date");
					currfile.addElement(hf.cell().addElement(hf.label(UstUtil.getDisplayDate(create_date))));
					modify_date = files.getTimestamp("modify_date");
			        currfile.addElement(hf.cell().addElement(hf.label(UstUtil.getDisplayDate(modify_date))));

				} while(files.next());
			}
		} finally {
			// The connection behind each result set is closed separately, covering the case where
			// the sublocker and file queries use different connections.
			lockers.getStatement().getConnection().close();
			if (files != null)
				files.getStatement().getConnection().close();
		}
		
		// The summary is built after the connections are closed. For example, 2 sublockers, 3
		// files, 500 KB available and 120 KB used gives "2 lockers and 3 files.", then "Maximum
		// free space: 500 KB", then "Used space: 120 KB". The parts are separated by four
		// non-breaking spaces.
		summary.append(n_lockers).append(" lockers and ").append(n_files).append(" files.").append(tab).append("Maximum free space: ").append(locker.getAvailable() + " KB").append(tab).append("Used space: ").append(locker.getActualSize() + " KB").append(tab);
		
		Row summaryRow = hf.row();
		Cell c = hf.cell();
		c.addAttribute("colspan", "9");
		c.addAttribute("class", "helpingTip");
		summaryRow.addElement(c.addElement(hf.label(summary.toString())));
		lockerTable.addElement(summaryRow);
		
		return lockerTable;
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities, so a stored name can't add
	 * markup. For example, a<b&"c becomes a&lt;b&amp;&quot;c. A null input is returned as null.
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
}
