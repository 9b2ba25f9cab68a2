/*
 * Accepts a multipart POST that uploads one file into a locker. parseParameters reads form fields
 * up to the first file part and picks out the locker id. handlePost rejects a missing or unnamed
 * upload, hands the file part and the logged-in user to the locker to create the file, then
 * redirects to the locker's page. GET requests produce no output.
 */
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

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that uploads a file into a locker.
 *
 */


public class UploadServlet extends AuthenticatedServlet {

	/**
	 * Size limit, in bytes, given to the multipart parser for this request.
	 */
	private static int MAXIMUM_FILE_SIZE = 10000000;

	public void handlePost(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException, CannotCreateResourceException, ResourceNotFoundException, UserNotFoundException, AccessException, UploadFileException, DuplicateResourceException
	{
		// Parse the parameters
		FilesParameters fp = parseParameters(request);
		String lockerid = fp.lockerid;
		FilePart _file = fp.file;

		// Check file validity
		if (_file == null || lockerid == null || _file.getFileName() == null || _file.getFileName().length() == 0) {
			throw new UploadFileException("File being uploaded is invalid");
		}

            // Uploading normal file
            UserInfo user = getUserInfo();
            Locker locker = LockerFactory.getLocker(lockerid);
            // The file's contents are still unread on the request stream, because parsing stopped
            // at this part.
            locker.createFile(_file, user);

            // Redirect user to the locker's page
            response.sendRedirect(response.encodeRedirectURL("lockers?lockerid=" + lockerid));
            
	}

	public void handleGet(HttpServletRequest request, HttpServletResponse response)
		throws SQLException, IOException
	{
	}

	private class FilesParameters {
		String lockerid;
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

			// Reading stops at the first file part, so only fields sent before it are seen. A
			// lockerid sent after the file leaves lockerid null, and the upload is rejected.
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
			// If several lockerid fields come before the file, the first one is used.
			for (Iterator it = params.iterator(); it.hasNext(); ) {
				ParamPart pp = (ParamPart)it.next();
				if (pp.getName().equals("lockerid")) {
					rv.lockerid = new String(pp.getValue());
					break;
				}
			}

			return rv;
	}
}
