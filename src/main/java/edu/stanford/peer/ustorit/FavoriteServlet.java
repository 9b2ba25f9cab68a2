/*
 * Serves a user's favorites page, which stores saved links as rows in the favorites table keyed by
 * owner and resource path, and lets the user browse other users' readable lockers and files to
 * reach them. GET requests render the saved list and a search form, and also handle the add,
 * rename and searchByPath actions. POST requests handle the search form, the chosen user and the
 * chosen resource, and deletion. A search posts action=searchByName, which leads to a user list
 * posting action=Select, then to a resource list posting action=Go, which redirects to the locker
 * or file page. The database helpers each open a connection from LoadDriver and close it before
 * returning, and page chrome comes from inherited layout helpers.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.rbtm.credential.SimpleEntity;
import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotAddCredentialException;
import edu.stanford.peer.ustorit.exception.OutdatedFavoriteException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;
import edu.stanford.peer.ustorit.html.BodyElement;
import edu.stanford.peer.ustorit.html.Cell;
import edu.stanford.peer.ustorit.html.FormElement;
import edu.stanford.peer.ustorit.html.HTML;
import edu.stanford.peer.ustorit.html.HTMLFactory;
import edu.stanford.peer.ustorit.html.RadioButtonElement;
import edu.stanford.peer.ustorit.html.Row;
import edu.stanford.peer.ustorit.html.SelectElement;
import edu.stanford.peer.ustorit.html.TableElement;
import edu.stanford.peer.ustorit.html.TextElement;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Relies on the inherited getUserInfo for the signed-in user and on inherited layout helpers and
 * FAVOR_POS to build each page in the same frame.
 */
public class FavoriteServlet extends AuthenticatedServlet {
	/**
	 * Dispatches on the "action" parameter, ignoring case; a null or unrecognised action writes no
	 * response body.
	 */
	public void handlePost(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			AccessException, OutdatedFavoriteException, UserNotFoundException,
			ResourceNotFoundException, CannotAddCredentialException {

		UserInfo user = getUserInfo();
		String action = request.getParameter("action");
		// Type comes from the search form's radio buttons: Name, Alias or Group. Any other value
		// falls through and renders nothing.
		if (action != null && action.equalsIgnoreCase("searchByName")) {
			String type = request.getParameter("Type");
			if (type.equals("Name")) {
				// Builds a LIKE pattern around "first last". For example, FirstName "Ann" and
				// LastName "Lee" give "%Ann Lee%", which matches any uname containing "Ann Lee".
				// An empty FirstName gives "% Lee%".
				String name = "%" + request.getParameter("FirstName") + " "
						+ request.getParameter("LastName") + "%";
				Connection conn = LoadDriver.getConnection();
				PreparedStatement s = conn
						.prepareStatement("select * from users where uname like ?");
				s.setString(1, name);
				ResultSet rs = s.executeQuery();
				// Probing rows 1 and 2 counts the matches as none, one, or more than one without
				// reading every row. The probes move the cursor, so both display methods call
				// rs.first() before reading. With exactly one match, the user list is skipped and
				// that user's resources are shown directly.
				if (rs.absolute(1) && rs.absolute(2))
					displaySearchResults(response, rs, "name");
				else if (rs.absolute(1) && !rs.absolute(2))
					displayResourceList(response, rs);
				else
					displayUserError(response, "Your search returned no results.<p>");
				// Closed only after rendering, because the result set read by the display methods
				// belongs to this connection.
				conn.close();
			} else if (type.equals("Alias")) {
				// The quickname chosen in the form is a left_rolename. The query keeps only the
				// current user's credentials whose two right rolenames both equal CredUtils.SELF,
				// and each row's right_entityid names the user behind the quickname.
				String credName = request.getParameter("credentials");
				Connection conn = LoadDriver.getConnection();
				PreparedStatement stmt = conn
						.prepareStatement("select * from credentials where left_rolename=? and uid=? and right_rolename1=? and right_rolename2=?");
				stmt.setString(1, credName);
				stmt.setString(2, user.getUid());
				stmt.setString(3, CredUtils.SELF);
				stmt.setString(4, CredUtils.SELF);
				ResultSet rs = stmt.executeQuery();
				// Uses the same two-row probe: several matching credentials go to the list in
				// "alias" mode, and a single one goes straight to that user's resources.
				if (rs.absolute(1) && rs.absolute(2))
					displaySearchResults(response, rs, "alias");
				else if (rs.absolute(1) && !rs.absolute(2))
					handleSingleCredential(request, response, rs);
				conn.close();
			} else if (type.equals("Group")) {
				String groupName = request.getParameter("groups");
				// Each member in the returned set is read as a SimpleEntity whose name is a
				// numeric uid, which displaySearchResults parses.
				Set groupMembers = CredUtils.getUsersOfGroup(user.getUid(),
						groupName);
				if (groupMembers.isEmpty())
					displayUserError(response, "Your search returns no result.");
				else
					displaySearchResults(response, groupMembers);

			}

		} else if (action != null && action.equalsIgnoreCase("Select")) {
			Connection conn = LoadDriver.getConnection();
			PreparedStatement s = conn
					.prepareStatement("select * from users where uid=?");
			s.setString(1, request.getParameter("User"));
			ResultSet rs = s.executeQuery();
			displayResourceList(response, rs);
			conn.close();
		} else if (action != null && action.equalsIgnoreCase("Go")) {
			// id has the form "locker:12" or "file:34", as built in displayResourceList.
			// Everything after the first colon is the id, so "locker:12" yields "12". Any value
			// not containing "locker" is treated as a file.
			String id = request.getParameter("id");
			String path = null;
			if (id.indexOf("locker") >= 0) {
				Locker locker = LockerFactory.getLocker(id.substring(id
						.indexOf(":") + 1, id.length()));

				path = locker.getPath();
			} else {
				UFile file = new UFile(id.substring(id.indexOf(":") + 1, id
						.length()));
				path = file.getPath();
			}
			ResourceInfo ri = null;
			try {
				// The resource is looked up again by its path, so the redirect uses the current
				// ids; a path that no longer resolves is reported as an outdated favorite.
				ri = Resource.lookupByPath(path);
			} catch (ResourceNotFoundException e) {
				throw new OutdatedFavoriteException(
						"The system cannot find the path you entered.");
			}
			// Lockers need only their own id, while files also pass their parent locker id;
			// encodeRedirectURL can add the session id to the URL when needed.
			if (ri.isLocker())
				response.sendRedirect(response
						.encodeRedirectURL("lockers?lockerid="
								+ ri.getResourceID()));
			else
				response.sendRedirect(response.encodeRedirectURL("files?fileid="
						+ ri.getResourceID() + "&lockerid=" + ri.getParentID()));
		} else if (action != null && action.equalsIgnoreCase("delete")) {
			// resourcePath is the radio value from the favorites table, which is the favorite's
			// raw path. The delete matches owner as well as path, so other users' favorites for
			// the same path are kept.
			String path = request.getParameter("resourcePath");
			deleteAFavor(user.getUid(), path);
			// Redirecting back to the GET page shows the updated list and keeps a browser reload
			// from posting the delete again.
			response.sendRedirect("favorites");
		}
	}

	/**
	 * Runs the searchByPath, add and rename actions first. searchByPath and rename end with a
	 * redirect. A successful add falls through, so the page renders with the new row.
	 */
	public void handleGet(HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException,
			OutdatedFavoriteException, AccessException,
			ResourceNotFoundException, UserNotFoundException {
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Favorite page");

		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();
		String uid = user.getUid();
		user.getCommonName();
		String action = request.getParameter("action");
		// Reached from the Destination links in the list; the path was URL-encoded in the link and
		// getParameter returns it decoded.
		if (action != null && action.equalsIgnoreCase("searchByPath")) {
			String resourcePath = request.getParameter("path");
			ResourceInfo ri = null;
			try {
				ri = Resource.lookupByPath(resourcePath);
			} catch (ResourceNotFoundException e) {
				throw new OutdatedFavoriteException(
						"The resource this favorite links to has been deleted. Please remove this link.");
			}
			if (ri.isLocker())
				response.sendRedirect(response
						.encodeRedirectURL("lockers?lockerid="
								+ ri.getResourceID()));
			else
				response.sendRedirect(response.encodeRedirectURL("files?fileid="
						+ ri.getResourceID() + "&lockerid=" + ri.getParentID()));
			// Return after the redirect so the page below is not also written to the response.
			return;
		} else if (action != null && action.equalsIgnoreCase("add")) {
			// A lockerid takes precedence over a fileid; if neither is given, the favorite is
			// stored with an empty path.
			String lockerID = request.getParameter("lockerid");

			String fileID = request.getParameter("fileid");
			String favorname = request.getParameter("name");
			String favorpath = "";

			if (lockerID != null)
				favorpath = LockerFactory.getLocker(lockerID).getPath();
			else if (fileID != null) {
				favorpath = LockerFactory.getFile(fileID).getPath();
			}
			// Any SQLException from the insert is shown to the user as a duplicate link, and the
			// method returns before the list is drawn.
			try {
				addAFavor(uid, favorname, favorpath);
			} catch (SQLException sqle) {
				displayErrorMessagePage(response, user, FAVOR_POS,
						"This link has been added before. ", "favorites");
				return;
			}
		} 
		// This is a separate if, not an else-if: after a successful add, action is "add", so this
		// test fails and the page renders below. A rename updates the stored name by owner and
		// path, then redirects.
		if (action != null && action.equalsIgnoreCase("rename")) {
			String newName = request.getParameter("name");
			String favorpath = request.getParameter("resourcePath");
			updateFavor(uid, newName, favorpath);
			response.sendRedirect("favorites");
			return;
		}

		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, FAVOR_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Favorite Content"));
		Row favorContentRow = hf.row();
		contentTable.addElement(favorContentRow);
		TableElement favorTable = hf.table("favoritesTable");

		// Favorites are listed in whatever order the database returns them for this owner.
		Connection c = LoadDriver.getConnection();
		PreparedStatement s = c
				.prepareStatement("select * from favorites where owner=?");
		s.setString(1, uid);

		ResultSet favors = s.executeQuery();
		// The first next() both checks whether the list is empty and moves to the first row, which
		// is why the loop below is a do-while.
		if (!favors.next()) {
			favorTable.addAttribute("class", "table20");
			favorTable.addElement(getReminderRow(hf,
					"No favorites have been added."));
			favorContentRow.addElement(hf.cell().addElement(favorTable));
		} else {
			// The list form posts back to this servlet; its Delete button sends action=delete
			// together with the selected resourcePath radio.
			FormElement listFavorsForm = hf.form("favorites", "post");
			listFavorsForm.addAttribute("name", "ListFavoritesForm");
			listFavorsForm.addAttribute("onSubmit",
					"return checkIfRadioSelected(this.resourcePath)");
			listFavorsForm.addElement(favorTable);
			favorContentRow.addElement(hf.cell().addElement(listFavorsForm));

			Row tableHeader = hf.row();
			tableHeader.addAttribute("class", "contentTableHeader");
			favorTable.addElement(tableHeader);

			tableHeader.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			tableHeader.addElement(hf.cell().addElement(hf.label("Name")));
			tableHeader
					.addElement(hf.cell().addElement(hf.label("Destination")));
			tableHeader.addElement(hf.cell().addElement(
					hf.label("Creation Date")));
			do {
				Row r = hf.row();
				favorTable.addElement(r);
				String favorname = favors.getString("favorname");
				String favorpath = favors.getString("path");
				Timestamp create_date = favors.getTimestamp("create_date");
				RadioButtonElement radio = hf.radioButton("resourcePath");
				// The raw path is the radio value because handlePost's delete and rename use the
				// path as the key.
				radio.addAttribute("value", favorpath);
				r.addElement(hf.cell().addElement(radio));
				// The path goes into a JavaScript string inside a javascript: URL inside an HTML
				// attribute, so it is escaped in layers. Backslashes are doubled first; doing this
				// after the quote step would double the added backslash and end the string early.
				// The quote is then escaped, and % becomes %25 because a javascript: URL is
				// percent-decoded before it runs. Finally the result is HTML-escaped. For example,
				// /3/a'b becomes /3/a\'b, which is written as /3/a\&#39;b and read back by the
				// browser as /3/a\'b.
				String displayName = "<A href=\"javascript:renameFavor('"
						+ escapeHtml(favorpath.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25"))
						+ "')\">" + escapeHtml(favorname) + "</A>";
				r.addElement(hf.cell().addElement(hf.label(displayName)));

				// The link carries the path URL-encoded in UTF-8 with action=searchByPath. Its
				// visible text shows the uid segment replaced by the owner's common name.
				String displayPath = "<A href=\"favorites?path="
						+ URLEncoder.encode(favorpath, "UTF-8")
						+ "&action=searchByPath\">"
						+ escapeHtml(getPrintablePath(favorpath)) + "</A>";
				r.addElement(hf.cell().addElement(hf.label(displayPath)));
				r.addElement(hf.cell().addElement(
						hf.label(UstUtil.getDisplayDate(create_date))));
			} while (favors.next());
			// The spacer and the Delete button are appended after the last favorite row.
			favorTable.addElement(hf.cell().addElement(hf.label("&nbsp;")));
			favorTable.addElement(hf.cell().addElement(hf.submit("action",
					"Delete")));
		}
		// Closed only after the loop, because the favors result set belongs to this connection.
		c.close();

		contentTable.addElement(sectionHeader(hf, "Search "));
		Row labelRow = hf.row();
		labelRow.addAttribute("height", "40");
		Cell labelCell = hf.cell();
		labelCell.addAttribute("valign", "bottom");
		contentTable
				.addElement(labelRow
						.addElement(labelCell
								.addElement(hf
										.label("Search for a user to see his or her resources"
												+ " to which you have been granted permission.<p>"))));
		// The search form posts the hidden action=searchByName with a Type radio; the parameter
		// names credentials, groups, FirstName and LastName must match those read in handlePost.
		FormElement searchForm = hf.form("favorites", "post");
		searchForm.addAttribute("name", "SearchByPathForm");
		searchForm.addAttribute("onSubmit", "return validateSearchByNameForm(this)");
		Row searchRow = hf.row();
		searchRow.addElement(hf.cell().addElement(searchForm));
		contentTable.addElement(searchRow);
		TableElement searchTable = hf.table("searchFavorTable");
		searchTable.addAttribute("class", "table50");
		Row row = hf.row();
		RadioButtonElement type = hf.radioButton("Type");
		type.addAttribute("value", "Alias");
		// Alias is pre-checked, so a submitted form carries a Type unless the user's browser
		// changes it.
		type.addAttribute("checked", "on");
		row.addElement(hf.cell().addElement(type));
		Cell label = hf.cell();
		label.addElement(hf.label("Select a quickname: "));
		SelectElement aliasSelection = hf.select("credentials", false);
		// The placeholder option has an empty value, so choosing it searches for a quickname equal
		// to "".
		aliasSelection.addElement(hf.option("-- None Selected --").addAttribute(
				"value", ""));
		// getAliases closes its connection before returning, so the iterator walks a list already
		// held in memory.
		Iterator aliasIter = getAliases();
		aliasSelection.addOptions(aliasIter);

		Cell dest = hf.cell();
		dest.addElement(aliasSelection);

		row.addElement(label).addElement(dest);

		Row row1 = hf.row();
		type = hf.radioButton("Type");
		type.addAttribute("value", "Group");
		row1.addElement(hf.cell().addElement(type));
		label = hf.cell();
		label.addElement(hf.label("Select a group: "));
		SelectElement groupSelection = hf.select("groups", false);
		groupSelection.addElement(hf.option("-- None Selected --").addAttribute(
				"value", ""));
		// Group names come back sorted and without duplicates, because getGroupNames collects them
		// in a TreeSet.
		Iterator groupIter = getGroupNames();
		groupSelection.addOptions(groupIter);
		dest = hf.cell();
		dest.addElement(groupSelection);

		row1.addElement(label).addElement(dest);

		Row row2 = hf.row();
		RadioButtonElement type2 = hf.radioButton("Type");
		type2.addAttribute("value", "Name");
		row2.addElement(hf.cell().addElement(type2));
		label = hf.cell();
		label.addElement(hf.label("Enter user name: "));
		dest = hf.cell();
		dest.addElement(hf.label("First:<br>"));
		TextElement te = hf.text("FirstName");
		dest.addElement(te);
		Cell dest2 = hf.cell();
		dest2.addElement(hf.label("Last: (Required) <br>"));
		te = hf.text("LastName");
		dest2.addElement(te);

		row2.addElement(label).addElement(dest).addElement(dest2);

		searchTable.addElement(getBlankRow(hf));
		searchTable.addElement(row);
		searchTable.addElement(row1);
		searchTable.addElement(row2);
		searchTable.addElement(getBlankRow(hf));

		Row buttonRow = hf.row();
		buttonRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		buttonRow.addElement(hf.cell().addElement(hf.submit("Search")));
		searchTable.addElement(buttonRow);
		searchForm.addElement(searchTable);
		// This hidden field is the action handlePost dispatches on; the Search submit button sends
		// no action of its own.
		searchForm.addElement(hf.hidden("action", "searchByName"));

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		// The content type is set before getWriter so that the writer is created for an HTML
		// response.
		response.setContentType("text/html");
		h.output(response.getWriter());

	}

	/**
	 * Stamps the row with the current time. The finally block closes the connection even when the
	 * insert fails, so the caller's catch in handleGet can still render its message.
	 */
	private void addAFavor(String owner, String name, String path)
			throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("insert into favorites (favorname, owner, path, create_date) values(?, ?, ?, ?)");
		s.setString(1, name);
		s.setString(2, owner);
		s.setString(3, path);
		s.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		try {
			s.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/**
	 * Removes every row with this owner and path; a match of zero rows is not an error.
	 */
	private void deleteAFavor(String owner, String path) throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("delete from favorites where owner=? and path=?");
		s.setString(1, owner);
		s.setString(2, path);
		s.executeUpdate();
		conn.close();
	}

	/**
	 * Renames by owner and path; the path itself is never changed here.
	 */
	private void updateFavor(String owner, String newName, String path)
			throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("update favorites set favorname=? where owner=? and path=?");
		s.setString(1, newName);
		s.setString(2, owner);
		s.setString(3, path);
		s.executeUpdate();
		conn.close();
	}

	/**
	 * Renders a list of users to choose from. When type is "alias", rs holds credential rows;
	 * otherwise it holds users rows. The caller's row probes have moved the cursor, so rs.first()
	 * rewinds it before the do-while reads the first row.
	 */
	private void displaySearchResults(HttpServletResponse response,
			ResultSet rs, String type) throws SQLException, IOException {

		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Favorite page");

		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();
		user.getUid();

		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, FAVOR_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Search Results"));
		Row labelRow = hf.row();
		labelRow.addAttribute("height", "40");
		Cell labelCell = hf.cell();
		labelCell.addAttribute("valign", "bottom");
		contentTable.addElement(labelRow.addElement(labelCell
				.addElement(hf.label("&nbsp;Select a user:<p>"))));

		TableElement searchResultTable = hf.table("searchResultTable");
		FormElement form = hf.form("favorites", "post");
		form
				.addAttribute("onSubmit",
						"return checkIfRadioSelected(this.User)");
		form.addElement(searchResultTable);
		Row resultRow = hf.row();
		resultRow.addElement(hf.cell().addElement(form));
		contentTable.addElement(resultRow);

		Row headRow = hf.row();
		headRow.addAttribute("class", "contentTableHeader");
		headRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		headRow.addElement(hf.cell().addElement(hf.label("Name")));
		headRow.addElement(hf.cell().addElement(
				hf.label("University or Company")));
		headRow.addElement(hf.cell().addElement(hf.label("City")));
		headRow.addElement(hf.cell().addElement(hf.label("State")));
		searchResultTable.addElement(headRow);
		rs.first();
		boolean isAlias = false;
		if (type.equals("alias"))
			isAlias = true;
		// count lets only the first radio be pre-checked.
		int count=0;
		do {
			ResultSet temp = null;
			// for aliases, each credential row is swapped for its user row
			if (isAlias) {
				temp = rs;
				String id = temp.getString("right_entityid");

				Connection conn = LoadDriver.getConnection();
				PreparedStatement stmt = conn
						.prepareStatement("select * from users where uid=?");
				stmt.setString(1, id);
				rs = stmt.executeQuery();
				// first() positions the new users result on its single row; the uid comes from a
				// credential row.
				rs.first();
			}
			RadioButtonElement credid = hf.radioButton("User");
			credid.addAttribute("value", rs.getString("uid"));
			
			if(count==0)
			{
				credid.addAttribute("checked", "on");
				count++;
			}

			Row r = hf.row();
			String org = rs.getString("organization");
			// Null columns become empty strings, because escapeHtml returns null for null and the
			// cell would otherwise get no text.
			if (org == null)
				org = "";
			String city = rs.getString("city");
			if (city == null)
				city = "";
			String state = rs.getString("state");
			if (state == null)
				state = "";
			r.addElement(hf.cell().addElement(credid));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(rs.getString("uname")))));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(org))));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(city))));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(state))));
			searchResultTable.addElement(r);

			// The users query's own connection is closed and rs is restored to the credential
			// cursor; without this restore, the loop's rs.next() would advance the users result
			// instead. For example, two credential rows cause two lookups, each on its own
			// connection, each closed here.
			if (isAlias) {
				rs.getStatement().getConnection().close();
				rs = temp;
			}
		} while (rs.next());

		// The Select button posts the chosen User uid back to handlePost.
		searchResultTable.addElement(getBlankRow(hf));
		Row lastRow = hf.row();
		lastRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		searchResultTable.addElement(lastRow.addElement(hf.cell().addElement(
				hf.submit("action", "Select"))));

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Renders the same user list for a group's members. Each member's name must be a decimal uid,
	 * because Integer.parseInt reads it and UserFactory loads the user's details. Unlike the
	 * ResultSet version, no radio is pre-checked here.
	 */
	private void displaySearchResults(HttpServletResponse response,
			Set groupMembers) throws SQLException, UserNotFoundException,
			AccessException, IOException {

		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Favorite page");

		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();
		user.getUid();

		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, FAVOR_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Search Results"));
		Row labelRow = hf.row();
		labelRow.addAttribute("height", "40");
		Cell labelCell = hf.cell();
		labelCell.addAttribute("valign", "bottom");
		contentTable.addElement(labelRow.addElement(labelCell
				.addElement(hf.label("&nbsp;Select a user:<p>"))));

		TableElement searchResultTable = hf.table("searchResultTable");
		FormElement form = hf.form("favorites", "post");
		form
				.addAttribute("onSubmit",
						"return checkIfRadioSelected(this.User)");
		form.addElement(searchResultTable);
		Row resultRow = hf.row();
		resultRow.addElement(hf.cell().addElement(form));
		contentTable.addElement(resultRow);

		Row headRow = hf.row();
		headRow.addAttribute("class", "contentTableHeader");
		headRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		headRow.addElement(hf.cell().addElement(hf.label("Name")));
		headRow.addElement(hf.cell().addElement(
				hf.label("University or Company")));
		headRow.addElement(hf.cell().addElement(hf.label("City")));
		headRow.addElement(hf.cell().addElement(hf.label("State")));
		searchResultTable.addElement(headRow);

		Iterator it = groupMembers.iterator();
		while (it.hasNext()) {
			SimpleEntity member = (SimpleEntity) it.next();
			String id = member.getName();
			UserInfo memberInfo = UserFactory.getUser(Integer.parseInt(id));
			String name = memberInfo.getCommonName();
			String org = memberInfo.getOrganization();
			String city = memberInfo.getCity();
			String state = memberInfo.getState();
			if (org == null)
				org = "";
			if (city == null)
				city = "";
			if (state == null)
				state = "";
			RadioButtonElement memberid = hf.radioButton("User");
			memberid.addAttribute("value", id);

			Row r = hf.row();
			r.addElement(hf.cell().addElement(memberid));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(name))));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(org))));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(city))));
			r.addElement(hf.cell().addElement(hf.label(escapeHtml(state))));
			searchResultTable.addElement(r);
		}
		searchResultTable.addElement(getBlankRow(hf));
		Row lastRow = hf.row();
		lastRow.addElement(hf.cell().addElement(hf.label("&nbsp;")));
		searchResultTable.addElement(lastRow.addElement(hf.cell().addElement(
				hf.submit("action", "Select"))));

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Shows the resources owned by the user on rs's first row that the current user may read.
	 * Lockers are listed first, then files, and both queries stay open on one connection.
	 * hasOption records whether the owner has any resources, and hasPermission records whether any
	 * of them is readable.
	 */
	private void displayResourceList(HttpServletResponse response, ResultSet rs)
			throws SQLException, IOException, AccessException,
			ResourceNotFoundException, UserNotFoundException {

		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Favorite page");

		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();
		user.getUid();

		rs.first();

		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, FAVOR_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Select a Locker or File"));
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("select * from lockers where owner=?");
		s.setString(1, rs.getString("uid"));
		ResultSet lockers = s.executeQuery();
		s = conn.prepareStatement("select * from files where owner=?");
		s.setString(1, rs.getString("uid"));
		ResultSet files = s.executeQuery();
		boolean hasOption = false;
		boolean hasPermission = false;
		TableElement table = hf.table();
		FormElement form = hf.form("favorites", "post");
		form.addElement(table);
		Row selectionRow = hf.row();
		selectionRow.addElement(hf.cell().addElement(form));
		contentTable.addElement(selectionRow);
		// A single count across both loops means only the first readable item, whether a locker or
		// a file, is pre-checked.
		int count=0;

		while (lockers.next()) {
			hasOption = true;
			Locker locker = LockerFactory.getLocker(lockers
					.getString("lockerid"));
			if (locker.canRead(user)) {
				hasPermission = true;
				Row row = hf.row();
				RadioButtonElement id = hf.radioButton("id");
				// The "locker:" and "file:" prefixes are what handlePost's Go branch splits on the
				// first colon.
				id.addAttribute("value", "locker:"
						+ lockers.getString("lockerid"));
				if(count==0)
				{
					id.addAttribute("checked", "on");
					count++;
				}
				row.addElement(hf.cell().addElement(id));
				row.addElement(hf.cell().addElement(
						hf.label(escapeHtml(locker.getPrintablePath()))));
				table.addElement(row);
			}
		}
		while (files.next()) {
			hasOption = true;
			UFile file = new UFile(files.getString("fileid"));
			if (file.canRead(user)) {
				hasPermission = true;
				Row row = hf.row();
				RadioButtonElement id = hf.radioButton("id");
				id.addAttribute("value", "file:" + files.getString("fileid"));
				if(count==0)
				{
					id.addAttribute("checked", "on");
					count++;
				}
				row.addElement(hf.cell().addElement(id));
				row.addElement(hf.cell().addElement(
						hf.label(escapeHtml(file.getPrintablePath()))));
				table.addElement(row);
			}
		}

		// With nothing readable, the message tells "owns nothing" apart from "owns things you
		// cannot read", and offers a Search Again form that GETs the favorites page.
		if (!hasPermission) {
			Row row = hf.row();
			contentTable.addElement(row);
			TableElement reminderTable = hf.table();
			reminderTable.addAttribute("class", "table20");
			row.addElement(hf.cell().addElement(reminderTable));

			if (!hasOption)
				reminderTable.addElement(getReminderRow(hf, escapeHtml(rs
						.getString("uname"))
						+ " has no resources to see.<p>"));
			else
				reminderTable
						.addElement(getReminderRow(hf,
								"You do not have permission to see any of "
										+ escapeHtml(rs.getString("uname"))
										+ "'s resources.<p>"));
			row = hf.row();
			FormElement doneForm = hf.form("favorites", "get");
			doneForm.addElement(hf.submit("Search Again"));
			row.addElement(hf.cell("centralize").addElement(doneForm));
			reminderTable.addElement(row);

		} else
			table.addElement(hf.row().addElement(
					hf.cell().addElement(hf.submit("action", "Go"))));
		// Closed only after both loops, because the lockers and files result sets share this
		// connection.
		conn.close();

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Writes an error page around message. The message is inserted as markup, without escaping;
	 * the callers in this class pass fixed text, some of it containing <p>.
	 */
	private void displayUserError(HttpServletResponse response, String message)
			throws IOException {
		HTMLFactory hf = HTMLFactory.getInstance();
		HTML h = hf.html("Favorite page");

		BodyElement body = h.getBody();
		h.getHead();

		UserInfo user = getUserInfo();
		user.getUid();

		TableElement outerTable = getOuterTable(hf);
		addBarTable(hf, user, outerTable, FAVOR_POS);
		TableElement contentTable = addContentTable(hf, outerTable);
		contentTable.addElement(sectionHeader(hf, "Search Error"));
		Row row = hf.row();
		contentTable.addElement(row);
		TableElement reminderTable = hf.table("reminderTable");
		reminderTable.addAttribute("class", "table20");

		reminderTable.addElement(getReminderRow(hf, message));
		FormElement form = hf.form("favorites", "get");
		form.addElement(hf.submit("Search Again"));
		reminderTable.addElement(hf.row().addElement(
				hf.cell("centralize").addElement(form)));
		row.addElement(hf.cell().addElement(reminderTable));

		addCopyRight(hf, outerTable);
		body.addElement(outerTable);
		response.setContentType("text/html");
		h.output(response.getWriter());
	}

	/**
	 * Used when a quickname resolves to exactly one credential: it loads the user named by that
	 * credential's right_entityid and reuses displayResourceList. The connection is closed only
	 * after rendering, because the users result set depends on it.
	 */
	private void handleSingleCredential(HttpServletRequest request,
			HttpServletResponse response, ResultSet rs) throws IOException,
			SQLException, AccessException, ResourceNotFoundException,
			UserNotFoundException {
		rs.first();
		String id = rs.getString("right_entityid");
		Connection conn = LoadDriver.getConnection();
		PreparedStatement stmt = conn
				.prepareStatement("select * from users where uid=?");
		stmt.setString(1, id);
		ResultSet user = stmt.executeQuery();
		displayResourceList(response, user);
		conn.close();
	}

	/**
	 * Collects the user's quicknames (left_rolename) in the order CredUtils returns them, keeping
	 * duplicates. It closes the connection behind the result set before returning.
	 */
	private Iterator getAliases() throws SQLException {
		UserInfo user = getUserInfo();

		ResultSet rs = CredUtils.getLocalNames(user.getUid());
		ArrayList creds = new ArrayList();
		while (rs.next()) {
			String credName = rs.getString("left_rolename");
			creds.add(credName);
		}
		rs.getStatement().getConnection().close();
		return creds.iterator();
	}

	/**
	 * The TreeSet drops repeated group names and keeps them in natural String order.
	 */
	private Iterator getGroupNames() throws SQLException {
		UserInfo user = getUserInfo();

		ResultSet rs = CredUtils.getGroups(user.getUid());
		TreeSet creds = new TreeSet();
		while (rs.next()) {
			String credName = rs.getString("left_rolename");
			creds.add(credName);
		}
		rs.getStatement().getConnection().close();
		return creds.iterator();
	}

	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes; null gives
	 * null. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Expects a path of the form /uid/rest and swaps the uid for that user's common name. For
	 * example, "/42/docs/a.txt" becomes "42/docs/a.txt" after the first character is dropped; uid
	 * is "42" and second is "/docs/a.txt", giving "/Ann Lee/docs/a.txt" if user 42's common name
	 * is Ann Lee. A slash must follow the uid segment, and the uid must be decimal for parseInt.
	 */
	private String getPrintablePath(String path) throws SQLException,
			AccessException, UserNotFoundException {

		path = path.trim().substring(1);

		String uid = path.substring(0, path.indexOf("/"));
		UserInfo u = UserFactory.getUser(Integer.parseInt(uid));
		String uname = u.getCommonName();
		String second = path.substring(path.indexOf("/"), path.length());
		return "/" + uname + second;
	}
}
