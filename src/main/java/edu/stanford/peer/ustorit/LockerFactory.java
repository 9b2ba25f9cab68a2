/*
 * Creates, looks up, updates and deletes locker and file records, and keeps static caches so each
 * id string maps to one shared Locker or UFile object. Lookups load from the database on a miss,
 * and inserts return the generated id read on the same connection. Deletes run their statements in
 * one transaction, remove bulletin and version files, and drop the cache entry only after commit.
 * It also turns a max quota into the guaranteed-quota unit that Locker's growth rules use.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.ResourceNotFoundException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.TreeSet;

public class LockerFactory {
  // factor for calculating Guaranteed Quota Unit (GQU);
  // e.g., for 0.1, if max_quota is 900Kb,
  // then GQU is floor(0.1 * 900Kb) = 90Kb
  private static double GUARANTEED_FACTOR = 0.1;

  //these two maps only hold sparse items
  private static HashMap lockers = new HashMap();
  private static HashMap files = new HashMap();

  private TreeSet existingDests = new TreeSet();

  /**
   * Shares the cache with the string form through String.valueOf; a string such as 07 gets its own
   * entry, separate from 7.
   */
  public static Locker getLocker(int lockerid)
    throws SQLException, AccessException, ResourceNotFoundException,
           UserNotFoundException {
    return getLocker(String.valueOf(lockerid));
  }

  /**
   *
   * @param lockerid String
   * @return Locker
   * @throws SQLException
   * @throws AccessException
   * @throws ResourceNotFoundException
   * @throws UserNotFoundException
   */
  public static Locker getLocker(String lockerid)
      throws SQLException, AccessException, ResourceNotFoundException,
             UserNotFoundException {
    // A missing key and a key reset to null both count as a miss and reload from the database.
    Locker l = (Locker) lockers.get(lockerid);
    if (l == null) {
      l = new Locker(lockerid);
      lockers.put(lockerid, l);
    }

    return l;
  }

  public static UFile getFile(int fileid) throws SQLException,
      AccessException, ResourceNotFoundException, UserNotFoundException {
    return getFile(String.valueOf(fileid));
  }


  /**
   *
   * @param fileid String
   * @return UFile
   * @throws SQLException
   * @throws AccessException
   * @throws ResourceNotFoundException
   * @throws UserNotFoundException
   */
  public static UFile getFile(String fileid) throws SQLException,
      AccessException, ResourceNotFoundException, UserNotFoundException {
    // Same miss-and-load pattern as getLocker.
    UFile f = (UFile) files.get(fileid);
    if (f == null) {
      f = new UFile(fileid);
      files.put(fileid, f);
    }

    return f;
  }

  /**
   *
   * @param name String
   * @param parent int
   * @param maxquota int
   * @param owner UserInfo
   * @return int
   * @throws SQLException
   */
  public static int insertLocker(String name, int parent, int maxquota, UserInfo owner) throws
      SQLException {
    int lid = 0;

    Connection c = LoadDriver.getConnection();

    PreparedStatement s =
        c.prepareStatement(
            "insert into lockers (lockername, owner, parent_locker, max_quota, guaranteed_quota, modify_date, create_date) values (?,?,?,?,?,?,?)");
    s.setString(1, name);
    s.setString(2, owner.getUid());
    s.setInt(3, parent);
    s.setInt(4, maxquota);
    // Guaranteed quota starts equal to max quota.
    s.setInt(5, maxquota);
    s.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
    s.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
    s.executeUpdate();

    // last_insert_id() is per connection, so it must run on the same connection as the insert.
    s = c.prepareStatement("select last_insert_id()");
    ResultSet rs = s.executeQuery();
    // Left at 0 if no row came back, which callers treat as failure.
    if (rs.next() == true) {
      lid = rs.getInt("last_insert_id()");
    }
    c.close();

    return lid;
  }

  /**
   *
   * @param fileName String
   * @param contentType String
   * @param size int
   * @param parentLockerID int
   * @param owner UserInfo
   * @return int
   * @throws SQLException
   */
  public static int insertFile(String fileName, String contentType,
                               int size, int parentLockerID, UserInfo owner) throws
      SQLException {
    int fid = 0;

    Connection c = LoadDriver.getConnection();
    PreparedStatement s =
        c.prepareStatement(
            "insert into files (filename, owner, author, locker, mimetype, size, upload_date, modify_date)" +
            " values (?,?,?, ?,?,?,?,?)");
    s.setString(1, fileName);
    s.setString(2, owner.getUid());
    // The owner's common name is stored as the author.
    s.setString(3, owner.getCommonName());
    s.setInt(4, parentLockerID);
    s.setString(5, contentType);
    s.setInt(6, size);
    s.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
    s.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
    s.executeUpdate();

    s = c.prepareStatement("select last_insert_id()");
    ResultSet rs = s.executeQuery();
    if (rs.next() == true) {
      fid = rs.getInt("last_insert_id()");
    }
    c.close();

    return fid;
  }

  /**
   * NOTICE: this locker must be an empty locker
   *
   * @param lockerid int
   * @throws SQLException
   */
  public static void deleteLocker(int lockerid) throws SQLException {
    Connection conn = LoadDriver.getConnection();
    PreparedStatement delLocker = conn.prepareStatement(
        "delete from lockers where lockerid=?");
    delLocker.setInt(1, lockerid);
    PreparedStatement delLockerPerms = conn.prepareStatement(
        "delete from locker_permissions where lockerid=?");
    delLockerPerms.setInt(1, lockerid);
    // Autocommit is off so the row and permission deletes commit or roll back together.
    conn.setAutoCommit(false);
    try {
      delLocker.executeUpdate();
      delLockerPerms.executeUpdate();

      // Loaded from the cache or the database to find its bulletin file; this happens before the
      // commit.
      Locker locker = LockerFactory.getLocker(lockerid);
      File bulletinFile = locker.getBulletinBoard();
      bulletinFile.delete();

      conn.commit();
      conn.setAutoCommit(true);
      conn.close();
      // The cache entry is dropped only after a successful commit.
      lockers.remove(String.valueOf(lockerid));
    } catch (Exception e) {
      conn.rollback();
      conn.setAutoCommit(true);
      conn.close();
      // Any failure, including file or lookup errors, rolls back and is rethrown as an
      // SQLException carrying only the message.
      throw new SQLException(e.getMessage());
    }
  }

  /**
   *
   * @param fileid int
   * @throws SQLException
   */
  public static void deleteFile(int fileid) throws SQLException {
    Connection conn = LoadDriver.getConnection();
    PreparedStatement delFile = conn.prepareStatement(
        "delete from files where fileid=?");
    delFile.setInt(1, fileid);
    PreparedStatement delFilePerms = conn.prepareStatement(
        "delete from file_permissions where fileid=?");
    delFilePerms.setInt(1, fileid);
    PreparedStatement delFileVersions = conn.prepareStatement(
        "delete from versions where fileid=?");
    delFileVersions.setInt(1, fileid);
    conn.setAutoCommit(false);
    try {
      delFile.executeUpdate();
      delFilePerms.executeUpdate();
      delFileVersions.executeUpdate();

      UFile file = LockerFactory.getFile(fileid);
      File bulletinFile = file.getBulletinBoard();
      bulletinFile.delete();

      // Each file in the old-versions folder is removed; the folder itself stays.
      File versionsDir = file.getOldVersionsDir();
      File[] versionFiles = versionsDir.listFiles();
      for (int i = 0; i < versionFiles.length; i++) {
        versionFiles[i].delete();
      }

      conn.commit();
      conn.setAutoCommit(true);
      conn.close();
      files.remove(String.valueOf(fileid));
    } catch (Exception e) {
      conn.rollback();
      conn.setAutoCommit(true);
      conn.close();
      throw new SQLException(e.getMessage());
    }
  }

  /**
   * Updates the name, author, content type and size of a file.
   *
   * @param fileid String
   */
  public static void updateFile(String fileid, String author, String filename,
                                String contentType, int size) throws SQLException {
    Connection conn = LoadDriver.getConnection();
    PreparedStatement s = conn.prepareStatement(
        "update files set filename=?, author=?, mimetype=?, size=? where fileid=?");
    s.setString(1, filename);
    s.setString(2, author);
    s.setString(3, contentType);
    s.setInt(4, size);
    // The id is bound as a string here, unlike the integer ids elsewhere.
    s.setString(5, fileid);
    s.executeUpdate();
    // After the update the cached UFile is reset so the next getFile reloads it.
    conn.close();
    // reset cache
    resetFileCache(fileid);
  }

  /**
   * Floor of quota times GUARANTEED_FACTOR, e.g. 95 gives 9 and any quota under 10 gives 0.
   */
  public static int getGuaranteedQuotaUnit(int quota) {
    return (int) Math.floor(quota * GUARANTEED_FACTOR);
  }

  /**
   * Only an existing entry is replaced with null; the key stays, and getLocker treats null as a
   * miss and reloads.
   */
  public static void resetLockerCache(String lockerid) {
    if (lockers.get(lockerid) != null) {
      lockers.put(lockerid, null);
    }
  }

  /**
   * Same reset, for files.
   */
  public static void resetFileCache(String fileid) {
    if (files.get(fileid) != null) {
      files.put(fileid, null);
    }
  }
}
