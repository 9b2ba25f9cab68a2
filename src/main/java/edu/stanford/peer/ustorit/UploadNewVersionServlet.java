package edu.stanford.peer.ustorit;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.CannotCreateResourceException;
import edu.stanford.peer.ustorit.exception.DuplicateResourceException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UploadFileException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that uploads a new version of a file into its locker.
 * The previous version is moved into the old versions directory
 * and recorded in the database.
 *
 */

public class UploadNewVersionServlet extends AuthenticatedServlet {

	private static int MAXIMUM_FILE_SIZE = 10000000;

	public void handlePost(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException, CannotCreateResourceException, ResourceNotFoundException, UserNotFoundException, AccessException, UploadFileException, DuplicateResourceException
	{
		// Parse the parameters
		FilesParameters fp = parseParameters(request);
		String currentFileID = fp.fileid;
		String currentLockerID = fp.lockerid;
		FilePart _file = fp.file;

		// Check file validity
		if (_file == null || currentLockerID == null || _file.getFileName() == null || _file.getFileName().length() == 0) {
			throw new UploadFileException("File being uploaded is invalid");
		}

		String _filename = _file.getFileName();
		String _contentType = _file.getContentType();

		// get the locker
		Locker locker = LockerFactory.getLocker(currentLockerID);

		// Get user information
		UserInfo user = getUserInfo();
		String author = user.getUid();
		String username = user.getCommonName();

		// get the old file info. there are some old attributes need to get also
		UFile old = LockerFactory.getFile(currentFileID);
		old.checkUpload(user);
		// the new version goes where the file is, whichever locker the form names
		locker = LockerFactory.getLocker(old.getParentId());
		String oldauthor = old.getAuthor();
		String olddate = old.getUploadDate();
		String mimetype = old.getMimeType();
		int oldsize = old.getSize();		
		String oldfilename = old.getName();

		// get the old files and move it to the old version directory
		// insert the old file reference into database
		File oldLocation = old.getPhysicalResource();
		// the new version takes the old one's place, and no other file's
		if (!_filename.equals(oldfilename) && new File(locker.getPhysicalResource(), _filename).exists())
			throw new DuplicateResourceException("File \"" + _filename + "\" already exists under locker \""
					+ locker.getPath() + "\". ");
		int versionid = insertVersion(currentFileID, oldfilename, mimetype, olddate, oldauthor, oldsize);

		File oldversionsDir = old.getOldVersionsDir();
		String versionFilename = String.valueOf(versionid);
		File newLocation = new File(oldversionsDir, "/" + versionFilename);

		// rename the file into version folder
		boolean validMove = oldLocation.renameTo(newLocation);

		if(validMove){

			File userFile = new File(locker.getPhysicalResource(), _filename);
			if (userFile.exists())
				userFile.delete();

			// Write file to disk
			_file.writeTo(userFile);

			int size = (int)(userFile.length() / 1024 + 1);

			// Update the file's record with the new upload
			Timestamp date = new java.sql.Timestamp( System.currentTimeMillis());
			LockerFactory.updateFile(currentFileID, username, _filename, _contentType, size);

			// Redirect user to the file's page
			response.sendRedirect(response.encodeRedirectURL("files?fileid=" + currentFileID + "&lockerid=" + currentLockerID));
		}else{
			// send the error message
			throw new IOException("Failed to rename");
		}
            
	}

	public void handleGet(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException
	{
	}

	// insert a new version's meta data into the database
	private int insertVersion(String fileid, String filename, String mimetype, String date, String author, int filesize) throws SQLException
	{
		int versionid = 0;

		Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement("insert into versions(fileid, filename, mimetype, date, author, size)  values (?, ?, ?, ?, ?, ?)");
        s.setString(1, fileid);
        s.setString(2, filename);
        s.setString(3, mimetype);
        s.setString(4, date);
        s.setString(5, author);
        s.setInt(6, filesize);
        
        s.executeUpdate();

        // get the last insert id now
     	s = conn.prepareStatement("select last_insert_id()");
     	ResultSet rs = s.executeQuery();
     	if (rs.next())
     		versionid = rs.getInt("last_insert_id()");
     	conn.close();

     	return versionid;
	}

	private class FilesParameters {
		String lockerid;
		String fileid;
		FilePart file;
	}

	private FilesParameters parseParameters(HttpServletRequest request)
		throws IOException
	{
		    	Vector params = new Vector();
			MultipartParser parser = new MultipartParser(request, MAXIMUM_FILE_SIZE);
			Part part;

			FilesParameters rv = new FilesParameters();

			rv.file = null;

			while ((part = parser.readNextPart()) != null) {
				if (part.isFile()) {
					if (rv.file == null) {
						rv.file = (FilePart)part;
					}
					break;
				} else if (part.isParam()) {
					params.add(part);
				}
			}

			rv.lockerid = null;
			for (Iterator it = params.iterator(); it.hasNext(); ) {
				ParamPart pp = (ParamPart)it.next();
				if (pp.getName().equals("lockerid")) {
					rv.lockerid = new String(pp.getValue());
					break;
				}
			}

			rv.fileid = null;
			for (Iterator it = params.iterator(); it.hasNext(); ) {
				ParamPart pp = (ParamPart)it.next();
				if (pp.getName().equals("fileid")) {
					rv.fileid = new String(pp.getValue());
					break;
				}
			}

			return rv;
	}
}
