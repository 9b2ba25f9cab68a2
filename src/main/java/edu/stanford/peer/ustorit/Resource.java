package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotCreateResourceException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class Resource {

	public static final int ROOT_LOCKER_ID = 1;

	protected static final String BULLETIN_DIR = "/bulletin/";

	protected static final String BULLETIN_FILE = "/board.txt";

	public static String PATH_SEPARATOR = "/";

	public static String SEPARATORS = "/\\";

	UserInfo owner;

	int id;

	int parent_locker_id;

	String name;

	String path;

	String printablePath;

	Timestamp modify_date;

	// ------------------------------------
	// static methods
	// ------------------------------------

	/**
	 * get the physical path from the logical path
	 * 
	 */
	public static String getPhysicalPath(String logicalPath) {
		String path = UStoritCFG.UST_ROOT_DIR;
		StringTokenizer st = new StringTokenizer(logicalPath, PATH_SEPARATOR);
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			path += File.separator + name;
		}

		// replace every ':' after the first two characters with a '+',
		// keeping a drive letter colon (c:, d:, etc.)
		char[] chars = path.toCharArray();
		for (int i = 2; i < chars.length; i++) {
			if (chars[i] == ':')
				chars[i] = '+';
		}
		path = new String(chars);
		UstUtil.debugInfo(path);
		return path;
	}

	/**
	 * Create the home locker of the user, creating the UStorIt root
	 * directory if needed
	 * 
	 * @throws CannotCreateResourceException
	 *             when the file system cannot create the UStorIt root directory
	 */
	public static synchronized void createHomeLocker(UserInfo user)
			throws SQLException, CannotCreateResourceException, IOException {
		String rootDir = getPhysicalPath("");
		File ustRoot = new File(rootDir);

		// create root dir
		if (!ustRoot.exists() && !ustRoot.mkdir()) {
			throw new CannotCreateResourceException(
					"File system cannot create UStorit root directory "
							+ rootDir);
		}

		// create home dir
		String uid = user.getUid();
		String dirpath = getPhysicalPath(uid);
		File dir = new File(ustRoot, uid);
		if (!dir.exists()) {
			if (!dir.mkdir())
				throw new CannotCreateResourceException(
						"File system cannot create directory " + dirpath);

			// create MailCenter folder under home dir
			File mailCenter = new File(getPhysicalPath(uid + "/MailCenter/"));
			if (!mailCenter.exists() && !mailCenter.mkdir()) {
				throw new CannotCreateResourceException(
						"File system cannot create directory " + mailCenter.getPath());
			}

			user.getInboxFolder();
			user.getSentFolder();
		}

		// create the UStorIt home locker in the database
		int quota = user.getHomeLockerQuota();
		int homeLockerID = LockerFactory.insertLocker(uid,
				Resource.ROOT_LOCKER_ID, quota, user);
		if (homeLockerID != 0) {
			user.setHomeLockerId(homeLockerID);
			UserFactory.updateUser(user);
		} else
			throw new SQLException("Your home locker has not been created. ");
	}

	/**
	 * <p>
	 * Returns a ResourceInfo object corresponding to the resource with the
	 * given path.
	 * </p>
	 * 
	 * @param path
	 *            logical path to the resource; separators accepted: "/" and "\"
	 * @return ResourceInfo whether or not the path points to a locker, and the
	 *         resource ID
	 * @throws SQLException
	 *             DB access problem
	 * @throws ResourceNotFoundException
	 *             no such resource
	 */
	public static ResourceInfo lookupByPath(String path) throws SQLException,
			ResourceNotFoundException {
		Connection c = LoadDriver.getConnection();
		PreparedStatement lookInLockers = c.prepareStatement("select "
				+ "lockerid from lockers where " + "lockername=? AND "
				+ "parent_locker=?");
		PreparedStatement lookInFiles = c.prepareStatement("select fileid from "
				+ "files where " + "filename=? AND " + "locker=?");

		StringTokenizer st = new StringTokenizer(path, SEPARATORS);
		int currentLockerID = ROOT_LOCKER_ID;
		int currentFileID = 0;
		String currentPath = PATH_SEPARATOR;

		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			lookInLockers.setString(1, name);
			lookInLockers.setInt(2, currentLockerID);
			ResultSet l = lookInLockers.executeQuery();
			if (!l.next()) { // not a locker
				lookInFiles.setString(1, name);
				lookInFiles.setInt(2, currentLockerID);
				ResultSet f = lookInFiles.executeQuery();
				if (!f.next()) { // not a file
					c.close();
					throw new ResourceNotFoundException(
							"The system cannot find the resource with name " +
							"\"" + name + "\" under locker "
							+ "\"" + currentPath + "\"");
				}
				currentFileID = f.getInt("fileid");
			} else { // a locker
				currentLockerID = l.getInt("lockerid");
			}
			currentPath += name + PATH_SEPARATOR;
		}
		c.close();

		if (currentFileID == 0)
			return new ResourceInfo(currentLockerID);
		return new ResourceInfo(currentFileID, currentLockerID);
	}

	/**
	 * parse the xml file of a message in the MailCenter folder
	 */
	public static EmailMessage parseEmailMessage(File emailFile, String type)
			throws IOException {
		String fromUserid = null;
		ArrayList toUserids = new ArrayList();
		String fileid = null;
		String subject = null;
		String content = null;
		String time = null;

		try {
			UstUtil.debugInfo("here 1..............");
			DocumentBuilderFactory bf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			bf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			bf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			bf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			bf.setExpandEntityReferences(false);
			DocumentBuilder builder = bf.newDocumentBuilder();
			UstUtil.debugInfo("here 2.A..............");

			Document email = builder.parse(emailFile);
			UstUtil.debugInfo("here 2..............");
			Element mesgEle = email.getDocumentElement();
			UstUtil.debugInfo("here 3..............");
			NodeList children = mesgEle.getChildNodes();
			UstUtil.debugInfo("here 4..............");

			for (int i = 0; i < children.getLength(); i++) {
				UstUtil.debugInfo("here 5..............");
				Node node = children.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) node;
					String childTag = child.getTagName();
					UstUtil.debugInfo("<" + childTag + ">");

					if (childTag.equalsIgnoreCase("From")) {
						fromUserid = child.getFirstChild().getNodeValue();
						UstUtil.debugInfo("from: " + fromUserid);
					} else if (childTag
							.equalsIgnoreCase("To")) {
						toUserids.add(child.getFirstChild().getNodeValue());
					} else if (childTag
							.equalsIgnoreCase("Time")) {
						time = child.getFirstChild().getNodeValue();
					} else if (childTag
							.equalsIgnoreCase("Fileid")) {
						fileid = child.getFirstChild().getNodeValue();
					} else if (childTag
							.equalsIgnoreCase("Subject")) {
						subject = child.getFirstChild().getNodeValue();
						UstUtil.debugInfo("subject: " + subject);
					} else if (childTag
							.equalsIgnoreCase("Content")) {
						content = child.getFirstChild().getNodeValue();
						UstUtil.debugInfo("content: " + content);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		}

		EmailMessage email = null;
		if (type.equals("inbox")) {
			String toId = (String) toUserids.get(0);
			email = new InboxEmailMessage(fromUserid, toId, time, fileid,
					subject, content);
		} else {
			email = new SentEmailMessage(fromUserid, toUserids, time, fileid,
					subject, content);
		}
		return email;
	}

	// ------------------------------------
	// object methods
	// ------------------------------------
	/**
	 * Gets permissions on the current resource.
	 */
	abstract ResourcePermission getPermission() throws SQLException;

	/**
	 * Returns the bulletin board directory. Creates the
	 * directory if it doesn't already exist.
	 * 
	 * @throws IOException
	 * @return the bulletin board directory
	 */
	protected File getBulletinBoard() throws IOException {
		File dir = new File(getPhysicalPath(BULLETIN_DIR));
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}


	/**
	 * Check read access for this Resource
	 * 
	 * @throws AccessException
	 *             can not read current resource
	 */

	public void checkRead(UserInfo user) throws AccessException, SQLException,
			ResourceNotFoundException, UserNotFoundException {
		if (!canRead(user)) {
			throw new AccessException(AccessType.READ,
					"You have no permission to read the resource " + "\""
							+ this.getName() + "\".");
		}
	}

	public boolean canRead(UserInfo user) throws SQLException,
			AccessException, ResourceNotFoundException,
			UserNotFoundException {
		boolean result = getPermission().canRead(user);
		if (!result && getPermission().inheritedRead)
			result = LockerFactory.getLocker(getParentId()).canRead(user);
		return result;
	}

	public boolean canUpload(UserInfo user) throws SQLException, AccessException,
			ResourceNotFoundException, UserNotFoundException {
		boolean result = getPermission().canUpload(user);
		if (!result && getPermission().inheritedUpload)
			result = LockerFactory.getLocker(getParentId()).canUpload(user);
		return result;
	}

	public void checkUpload(UserInfo user) throws AccessException, SQLException,
			ResourceNotFoundException, UserNotFoundException {
		if (!canUpload(user))
			throw new AccessException(AccessType.UPLOAD,
					"You have no permission to "
							+ "upload the resource " + "\"" + this.getName()
							+ "\".");
	}

	public void checkDelete(UserInfo user) throws AccessException,
			SQLException, ResourceNotFoundException, UserNotFoundException {
		if (!canDelete(user)) 
			throw new AccessException(AccessType.DELETE,
					"You have no permission to "
							+ "delete the resource " + "\"" + this.getName()
							+ "\".");

	}

	public boolean canDelete(UserInfo user) throws SQLException,
			AccessException, ResourceNotFoundException,
			UserNotFoundException {
		boolean result = getPermission().canDelete(user);
		if (!result && getPermission().inheritedDelete)
			result = LockerFactory.getLocker(getParentId()).canDelete(user);
		return result;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return this.parent_locker_id;
	}

	public String getName() {
		return this.name;
	}

	public UserInfo getOwner() {
		return owner;
	}

	/**
	 * return the logical path of a resource, containing the common name instead of the uid
	 * @return the logical path of the resource
	 * @throws UserNotFoundException
	 * @throws AccessException
	 * @throws SQLException
	 */
	public String getPrintablePath() throws UserNotFoundException, AccessException, SQLException {
		int firstSlash = path.indexOf(PATH_SEPARATOR);
		int secondSlash = path.indexOf(PATH_SEPARATOR, firstSlash + 1);
		
		String firstPartOfPath = path.substring(0, firstSlash + 1);
		
		String thirdPartOfPath = path.substring(secondSlash);
		
		String uid = path.substring(firstSlash + 1, secondSlash);
		
		String secondPartOfPath = UserFactory.getUser(Integer.parseInt(uid)).getCommonName();
		
		UstUtil.debugInfo("part1 = " + firstPartOfPath);
		UstUtil.debugInfo("part2 = " + secondPartOfPath);
		UstUtil.debugInfo("part3 = " + thirdPartOfPath);
		return firstPartOfPath + secondPartOfPath + thirdPartOfPath;
	}

	public String getPath() {
		return path;
	}

	public String getModifyDate() {
		return UstUtil.getDisplayDate(modify_date);
	}
	
	/**
	 * Returns the file in the UStorIt folders of the file system that is
	 * associated with the resource
	 * 
	 * @throws ResourceNotFoundException
	 */

	public File getPhysicalResource() throws ResourceNotFoundException {
		
		String dirpath = getPhysicalPath(getPath());
		UstUtil.debugInfo("Resouce.getPhysicalResource().dirpath = " + dirpath);
		File dir = new File(dirpath);
		if (!dir.exists())
			throw new ResourceNotFoundException("The current locker does not "
					+ "exist in file system.");
		return dir;
	}
}
