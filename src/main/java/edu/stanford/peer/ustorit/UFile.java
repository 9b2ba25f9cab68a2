/*
 * Represents one stored file: the constructor loads its metadata row from the files table by id
 * and builds its storage path from the parent locker's path. Permissions are built lazily and
 * cached until resetPermission clears them. doDelete(user) checks rights, then removes the stored
 * file, its database row and its share of the locker's used space. doDelete() removes the
 * old-version and bulletin storage and the versions rows under the same id. The other methods find
 * or create per-file directories under the physical storage root for the bulletin board and old
 * versions.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class UFile extends Resource {
  private String author;
  private int size;
  private String mimetype;
  private Timestamp upload_date;
  private FilePermission perms;

  public static final String OLD_VERSIONS_DIR = "/oldVersions/";

  /**
   * The id is parsed first, so a non-numeric value fails with NumberFormatException before any
   * database work. The cached permission is cleared after loading, so the next getPermission
   * builds one from the fresh fields.
   */
  public UFile(String id) throws SQLException, AccessException,
                                 ResourceNotFoundException,
                                 UserNotFoundException {
    this.id = Integer.parseInt(id);
    loadFileById(id);
    resetPermission();
  }

  private void loadFileById(String id) throws SQLException,
                                              AccessException,
                                              ResourceNotFoundException,
                                              UserNotFoundException{
    Connection conn = LoadDriver.getConnection();
    PreparedStatement s = conn.prepareStatement(
                             "select * from files where fileid=?");
    s.setString(1, id);
    ResultSet rs = s.executeQuery();
    // When no row matches, the connection is closed before the exception is thrown.
    if(!rs.next()) {
      conn.close();
      throw new ResourceNotFoundException(
                     "The system cannot find file with id "+id+" in database.");
    }

    parent_locker_id = rs.getInt("locker");

    owner = UserFactory.getUser(rs.getInt("owner"));
    author = rs.getString("author");
    name = rs.getString("filename");
    mimetype = rs.getString("mimetype");

    upload_date = rs.getTimestamp("upload_date");
    modify_date = rs.getTimestamp("modify_date");

    size = rs.getInt("size");
    conn.close();

    // path is the parent locker's path plus the file name
    Locker parentLocker = LockerFactory.getLocker(parent_locker_id);
    path = parentLocker.getPath() + name;
  }

  public String getMimeType(){
    return mimetype;
  }

  // get upload date file string
  public String getUploadDate() {
    return UstUtil.getDisplayDate(upload_date);
  }

  // get the long form of the date
  public String getLongUploadDate() {
    return UstUtil.getLongDisplayDate(upload_date);
  }

  public String getAuthor(){
    return author;
  }

  public int getSize() {
    return size;
  }

  /**
   * Built once per instance and then reused; after permission rows change, call resetPermission so
   * the next call builds a new one.
   */
  public ResourcePermission getPermission() throws SQLException{
    if(perms==null)
      perms = new FilePermission(this);
    return perms;
  }

  public void resetPermission(){
    perms = null;
  }

  public synchronized void doDelete(UserInfo user) throws SQLException,
                                                          IOException,
                                                          ResourceNotFoundException,
                                                          AccessException,
                                                          UserNotFoundException{
    // checkDelete may throw here before anything is removed. The database row and the locker size
    // change only if the stored file was really deleted; deleting a 2048-byte file calls
    // updateActualSize(-2048) on its parent locker.
    checkDelete(user);

    File f = getPhysicalResource();

    Locker parentLocker = LockerFactory.getLocker(getParentId());

    if(f.delete()){
      // delete it from database
      LockerFactory.deleteFile(getId());

      // update used space of parent locker
      parentLocker.updateActualSize(-this.getSize());
    }
  }

  public synchronized void doDelete() throws SQLException,
                                             IOException,
                                             ResourceNotFoundException, 
                                             AccessException,
                                             UserNotFoundException {
    // delete old versions from server storage
    String path =
           Resource.getPhysicalPath("oldVersions/" + this.getId());

    File file = new File(path);
    // File.delete removes a directory only when it is empty, and a missing path is left as it is.
    file.delete();

    // get the bulletin file of the old file
    String bulletin =
           Resource.getPhysicalPath("bulletin/" + this.getId());
    File bulletinFile = new File(bulletin);

    bulletinFile.delete();

    Connection c = LoadDriver.getConnection();
    PreparedStatement s =
      c.prepareStatement("delete from versions where fileid=?");
    s.setString(1, new Integer(this.getId()).toString());
    s.executeUpdate();
    c.close();
  }

  /**
   * Returns the owner's groups for which this file is readable.
   */
  public Iterator groupsWhoCanReadThisFile() throws SQLException {
    // Counts only rows that grant read to the owner's own uid, and leaves the CredUtils.DAD role
    // out of the result.
    ArrayList groupsWhoCanRead = new ArrayList();
    Connection c = LoadDriver.getConnection();
    PreparedStatement getGroups =
    c.prepareStatement("select rolename from file_permissions where fileid=? "+
                        "and read_perm=? and entityid=?");
    getGroups.setInt(1,this.id);
    getGroups.setString(2,"yes");
    getGroups.setString(3,this.getOwner().getUid());
    ResultSet rs = getGroups.executeQuery();
    while(rs.next()) {
      String group = rs.getString("rolename");
      if (!group.equals(CredUtils.DAD))
        groupsWhoCanRead.add(group);
    }
    c.close();
    return groupsWhoCanRead.iterator();
  }

  public File getBulletinBoard()
    throws IOException {
    File bulletinDir = super.getBulletinBoard();
    // The board lives at the bulletin directory plus F<id>/board.txt; a new board starts as an
    // empty Posts element with count 0.
    File dir = new File(bulletinDir + "/F" + id);
    if (!dir.exists()) dir.mkdir();
    File board = new File(dir + "/" + "/board.txt");
    if (!board.exists()) {
      board.createNewFile(); //a file that can be read from
      FileWriter out = new FileWriter(board);
      out.write("<Posts count=\"0\">\n");
      out.write("</Posts>\n");
      out.flush(); out.close();
    }
    return board;
  }

  public synchronized File getTempBulletinOutputFile()
    throws IOException {
    // Returns board.txt.tmp beside the board, emptied by deleting and recreating it. The F<id>
    // directory must already exist, as getBulletinBoard creates it; otherwise createNewFile throws
    // IOException.
    File dir = new File(Resource.getPhysicalPath("/bulletin/F" + id));
    File output = new File(dir + "/" + "/board.txt" + 
                           ".tmp");
    if (output.exists()) output.delete(); //delete whatever is in there
    output.createNewFile();
    return output;
  }

  public File getOldVersionsDir() throws IOException {
    // Creates the shared old-versions root if needed, then the subdirectory named by this file's
    // id, so file 42 gets oldVersions/42.
    File oldVersionsDir = new File(Resource.getPhysicalPath(OLD_VERSIONS_DIR));
    if (!oldVersionsDir.exists()) { oldVersionsDir.mkdir(); }
    File dir = new File(oldVersionsDir, "/" + id);
    if (!dir.exists()) { dir.mkdir(); }
    return dir;
  }

}
