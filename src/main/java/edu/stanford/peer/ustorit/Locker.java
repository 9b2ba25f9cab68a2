/*
 * Models a storage locker: a row in the lockers table backed by a directory on disk, with a max
 * quota, a guaranteed quota and an actual size, all in kilobytes. The constructor loads the row
 * and walks parent links to build the path, and LockerFactory caches instances by id, so later
 * lookups of the same id share one object and its in-memory sizes. Creating sublockers or files
 * first checks space with checkSpaceUsage, then records the new item and calls updateActualSize.
 * That call grows the guaranteed quota in whole units and pushes the growth into the parent's
 * actual size, rippling up toward the root locker (id 1). Only the owner may change quotas.
 */
package edu.stanford.peer.ustorit;

import com.oreilly.servlet.multipart.FilePart;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotCreateResourceException;
import edu.stanford.peer.ustorit.exception.CannotDeleteResourceException;
import edu.stanford.peer.ustorit.exception.DuplicateResourceException;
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

public class Locker extends Resource {

  private int max_quota;         // in K Bytes
  private int guaranteed_quota;  // in K Bytes
  /**
   * Kilobytes charged to this locker: the guaranteed quotas of its sublockers plus the sizes of
   * its files, kept by updateActualSize and by the parent step of updateGuaranteedQuota.
   */
  private int actual_size;
  private Timestamp create_date;

  /**
   * Shown name: the owner's common name when this is the owner's home locker, otherwise the locker
   * name.
   */
  private String displayName;

  /**
   * Built on the first getPermission call and cleared by resetPermission.
   */
  private LockerPermission perms = null;
  /**
   * Locker ids as strings, from the top-most ancestor below the root down to this locker; filled
   * by initLockerPath.
   */
  private ArrayList pathInIDs = new ArrayList();

  public Locker(String id) throws SQLException, AccessException,
                                  ResourceNotFoundException, UserNotFoundException {
    loadLockerById(id);
  }

  private void loadLockerById(String sid) throws SQLException, AccessException,
                                  ResourceNotFoundException, UserNotFoundException {
    // A non-numeric id throws NumberFormatException before any database access.
    id = Integer.parseInt(sid);

    Connection c = LoadDriver.getConnection();
    PreparedStatement s = c.prepareStatement("select * from lockers where lockerid=?");
    s.setInt(1, id);
    ResultSet rs = s.executeQuery();
    if (rs.next()) {
      owner = UserFactory.getUser(rs.getInt("owner"));
      parent_locker_id = rs.getInt("parent_locker");
      max_quota = rs.getInt("max_quota");
      guaranteed_quota = rs.getInt("guaranteed_quota");
      actual_size = rs.getInt("actual_size");
      name = rs.getString("lockername");
      create_date = rs.getTimestamp("create_date");
      modify_date = rs.getTimestamp("modify_date");

      // Building the path runs one more query per ancestor on its own connection.
      path = initLockerPath(id);

      if (owner.getHomeLockerId() == id)
        displayName = owner.getCommonName();
      else
        displayName = name;
      c.close();
    } else {
      c.close();
      throw new ResourceNotFoundException("The system cannot find locker with id " + id + " in database. ");
    }
  }

  /**
   * Walks parent links upward until the parent is id 1, prepending each locker's name. Example:
   * locker 7 under 4 under 1 gives separator, name of 4, separator, name of 7, separator, and
   * pathInIDs of 4 then 7.
   */
  private String initLockerPath(int lockerid)  //returns locker path from current locker
                                              throws SQLException, ResourceNotFoundException {
    String path = PATH_SEPARATOR;
    // Cleared first so a repeated call does not append to an old chain.
    pathInIDs.clear();
    pathInIDs.add(0, String.valueOf(lockerid));
    int parent_id = lockerid;
    Connection c = LoadDriver.getConnection();
    PreparedStatement s = c.prepareStatement("select parent_locker, lockername from lockers where lockerid=?");

    do {
      s.setInt(1, parent_id);
      ResultSet rs = s.executeQuery();
      if (rs.next()) {
        String parent_locker = rs.getString("parent_locker");
        parent_id = Integer.parseInt(parent_locker);
        String lockername = rs.getString("lockername");
        path = PATH_SEPARATOR + lockername + path;
        if ( parent_id != 1 )  // root is not included in path!!!
          pathInIDs.add(0, parent_locker);
      } else {
        c.close();
        // A broken parent link stops the walk; the connection is closed before throwing.
        throw new ResourceNotFoundException("The system cannot find locker with id " + parent_id + " in database");
      }
    }while ( parent_id != 1 );
    c.close();

    return path;
  }

  /**
   * Returns the open result set of direct child lockers; the connection stays open here because
   * closing it would also close the result set.
   */
  public ResultSet sublockers() throws SQLException {
    Connection c = LoadDriver.getConnection();
    PreparedStatement s = c.prepareStatement("select * from lockers where parent_locker=?");
    s.setInt(1, getId());
    ResultSet lockers = s.executeQuery();
    return lockers;
  }

  /**
   * Same pattern as sublockers, over files stored directly in this locker.
   */
  public ResultSet files() throws SQLException {
    Connection c = LoadDriver.getConnection();
    PreparedStatement s = c.prepareStatement("select * from files where locker=?");
    s.setInt(1, id);
    return s.executeQuery();
  }

  /**
   * Changes max quota by a signed amount, for the owner only. Growth must fit the owner's
   * allowance in the parent and the parent's growth chain. Shrinking is refused when the new max
   * would not exceed actual size, e.g. max 500 with actual 300 allows -150 but refuses -200.
   * Guaranteed quota moves by the same amount.
   */
  public synchronized void changeMaxQuota(UserInfo user, int additionalSize)
      throws SQLException, AccessException, ResourceNotFoundException, UserNotFoundException {
    // Loaded before the owner check, so a missing parent fails even for a non-owner.
    Locker parentLocker = LockerFactory.getLocker(getParentId());

    if ( getOwner().equals(user) ) {
      if ( additionalSize > 0 ) {  //increase size
        // Checked on the parent, since this locker's growth is charged to the parent's actual
        // size.
        parentLocker.checkSpaceUsage(user, additionalSize);
      } else { //decrease size
        if ( getQuota() + additionalSize <= getActualSize() )
          throw new AccessException(AccessType.WRITE, "You cannot reduce size of locker "
                                    + getPrintablePath() + " by " + (-additionalSize));
      }

      // Moves max and guaranteed quota together, persists them, and adds the change to the
      // parent's actual size.
      updateMaxQuota(additionalSize);
      return;
    } else {
      throw new AccessException(AccessType.WRITE, "You have no permission to expand locker \"" + getPrintablePath() + "\".");
    }
  }

  /**
   * Changes guaranteed quota, for the owner only. An increase may not lift it above max quota, and
   * the parent must be able to absorb the same amount through canGrowBy. A decrease is refused
   * when max quota plus the change is no more than the current guaranteed quota, e.g. max 500 with
   * guaranteed 200 refuses -300.
   */
  public synchronized void changeGuaranteedQuota(UserInfo user, int additionalSize)
      throws SQLException, AccessException, ResourceNotFoundException, UserNotFoundException {
    Locker parentLocker = LockerFactory.getLocker(getParentId());
    if ( getOwner().equals(user) ) {
      if ( additionalSize > 0 ) {  //increase size
        if ( getGuaranteedQuota()+ additionalSize > getQuota() )
          throw new AccessException(AccessType.WRITE, "You cannot increase the guaranteed quota of the locker "
                                    + "\"" + getPrintablePath() + "\" to be greater than its max quota.");
        else if ( parentLocker.canGrowBy(additionalSize) == false )
          throw new AccessException(AccessType.WRITE, "You cannot increase the guaranteed quota of the locker "
                                    + "\"" + getPrintablePath() + "\" by " + additionalSize + ".");
      } else { //decrease size
        if ( getQuota() + additionalSize <= getGuaranteedQuota() )
          throw new AccessException(AccessType.WRITE, "You cannot reduce size of locker "
                                    + getPrintablePath() + " by " + (-additionalSize));
      }

      // this also adds the change to the parent's actual size
      updateGuaranteedQuota(additionalSize);
      return;
    } else {
      throw new AccessException(AccessType.WRITE, "You have no permission to expand locker \""
                                + getPrintablePath() + "\".");
    }
  }

  /**
   * Requires create permission and enough space, then makes the directory and inserts the row with
   * max and guaranteed quota both equal to size. It then grants the creator a permission row and
   * charges size to this locker's actual size. The directory is checked before the row, so a name
   * already on disk is reported as a duplicate even if no row exists.
   */
  public synchronized void createSubLocker(UserInfo user, String name, int size)
              throws SQLException, DuplicateResourceException, AccessException,
                      ResourceNotFoundException, CannotCreateResourceException,
                      UserNotFoundException {

    if (!((LockerPermission) getPermission()).canCreateSubLocker(user))
      throw new AccessException(AccessType.WRITE, "You have no permission to create sublocker under locker \"" +
                                getPrintablePath() + "\".");
    // Checks the creator's allowance here and this locker's growth chain for the whole size.
    checkSpaceUsage(user, size);

    File curLocker = getPhysicalResource();
    File subLocker = new File(curLocker, name);
    // Rejects names that resolve outside this directory or into a deeper one, such as names with
    // parent references or separators.
    if (!isDirectChild(curLocker, subLocker))
      throw new CannotCreateResourceException("File system cannot create locker " + name +
                                              "under " + getPrintablePath());
    if (!subLocker.exists()) { //not existing yet: create the directory, then insert into database
      if (!subLocker.mkdir())
        throw new CannotCreateResourceException("File system cannot create locker " + name +
                                                "under " + getPrintablePath());

      int lid = LockerFactory.insertLocker(name, getId(), size, user);
      // Zero means no generated id was read back after the insert.
      if (lid == 0)
        throw new CannotCreateResourceException("Locker \"" + name + "\" has not been inserted to database");

      LockerPermissionServlet.addAPermission(String.valueOf(lid), user.getUid(), CredUtils.DAD,
                                                "yes", "no", "no", "0", "yes");
      // The new locker's guaranteed quota equals size, so size is what this locker's actual size
      // grows by.
      updateActualSize(size);
    } else {
      throw new DuplicateResourceException("Locker \"" + name + "\" already exists under locker \"" + getPrintablePath() +
        "\". Please choose a new locker name.");
    }
  }

  /**
   * Stores an uploaded part as a file in this locker's directory and records it. The bytes are
   * written before the space check because the size is only known afterward. If the check or a
   * database step fails with an access or SQL error, the written file is deleted and the error
   * rethrown.
   */
  public synchronized void createFile(FilePart file, UserInfo fileOwner)
              throws SQLException, DuplicateResourceException, AccessException,
                      ResourceNotFoundException, UserNotFoundException, IOException {
    File curLocker = getPhysicalResource();
    String name = file.getFileName();
    String contentType = file.getContentType();

    File userFile = new File(curLocker, name);
    if (!isDirectChild(curLocker, userFile))
      throw new IOException("Invalid file name \"" + name + "\" under locker \"" +
          getPath() + "\". ");
    // An existing name is refused before anything is written, so an upload never overwrites.
    if (userFile.exists())
      throw new DuplicateResourceException("File \"" + name + "\" already exists under locker \"" +
          getPath() + "\". ");

    file.writeTo(userFile);
    // Kilobytes rounded up by always adding one, e.g. 2048 bytes gives 3 and an empty file gives
    // 1.
    int size = (int) (userFile.length() / 1024) + 1;

    try {
      checkSpaceUsage(fileOwner, size); //this may throw exception
      int fid = LockerFactory.insertFile(name, contentType, size, getId(), fileOwner);
      if (fid == 0) {
        // Raising SQLException here routes a missing id into the cleanup below.
        throw new SQLException("The file \"" + name + "\" has not been inserted to database.");
      }
      String ownerId = fileOwner.getUid();
      FilePermissionServlet.addAPermission(String.valueOf(fid), ownerId, CredUtils.DAD,
                                              "yes", "no", "no", "yes");
      updateActualSize(size);
    } catch ( AccessException e ) {
        userFile.delete();
        throw e;
    } catch ( SQLException e) {
        userFile.delete();
        throw e;
    }
  }

  /**
   * True only when the child's canonical parent equals the directory's canonical form, so links
   * and parent references are resolved before comparing. Any error while resolving counts as not a
   * child.
   */
  private static boolean isDirectChild(File dir, File child) {
    try {
      File parent = child.getCanonicalFile().getParentFile();
      return parent != null && parent.equals(dir.getCanonicalFile());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Two gates: the user's remaining allowance in this locker, then whether this locker and its
   * ancestors can absorb the growth.
   */
  private void checkSpaceUsage(UserInfo user, int addSize)
      throws SQLException, AccessException, ResourceNotFoundException, UserNotFoundException {
    if (addSize > getUserAvailableQuota(user))
      throw new AccessException(AccessType.WRITE, "You have run out of your quota in locker " +
                                getPrintablePath());

    if (!canGrowBy(addSize))
      throw new AccessException(AccessType.WRITE, "This locker cannot grow " + getPrintablePath());
  }

  /**
   * The root (id 1) always accepts. Otherwise growth is refused when the new actual size would
   * pass max quota, and accepted when the guaranteed quota already covers it. If neither holds,
   * the parent is asked, recursively, whether it can grow by the guaranteed-quota increase this
   * growth would cause.
   */
  private boolean canGrowBy(int additionalSize) throws SQLException, AccessException,
                                                        UserNotFoundException, ResourceNotFoundException {
    if (getId() == 1)//root
      return true;

    if (getActualSize() + additionalSize > getQuota())
      return false;

    int d = getGrowAmount(additionalSize);
    if (d == 0)
      return true;
    else {
      Locker parentLocker = LockerFactory.getLocker(getParentId());
      return parentLocker.canGrowBy(d);
    }
  }

  /**
   * Smallest whole number of guaranteed-quota units that lifts guaranteed quota to at least actual
   * size plus delta. Example: max 900 gives unit 90; guaranteed 100, actual 80 and delta 50 need
   * 130, so one unit, 90, is returned; if 130 were already covered the result is 0.
   */
  private int getGrowAmount(int delta) {
    int g = getGuaranteedQuota();
    int s = getActualSize() + delta;
    int t = LockerFactory.getGuaranteedQuotaUnit(getQuota());
    int r = 0;
    while (g + r < s) //change it to avoid loop ????
      r += t; // grow by one guaranteed quota unit
    return r;
  }

  /**
   * Smaller of two amounts: the user's permitted quota minus what they already use here, and the
   * locker's free space. Example: allowed 300, used 250, free 40 gives 40. The first amount is
   * negative when use exceeds the allowance.
   */
  public int getUserAvailableQuota(UserInfo user) throws SQLException {
    int allowedSpace = ((LockerPermission) getPermission()).getUserQuota(user);

    int spaceLeft = allowedSpace - getUsage(user);
    int maxSpaceLeft = getAvailable();

    if (spaceLeft < maxSpaceLeft)
      return spaceLeft;
    else
      return maxSpaceLeft;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public ArrayList getPathInIDs() {
    return pathInIDs;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getQuota() {
    return max_quota;
  }

  public int getGuaranteedQuota() {
    return guaranteed_quota;
  }

  public int getActualSize() {
    return actual_size;
  }

  /**
   * Free space under max quota, clamped at zero once actual size reaches or passes it.
   */
  public int getAvailable() {
    int res = max_quota - actual_size;
    if (res > 0) {
      return res;
    } else {
      return 0;
    }
  }

  /**
   * Same clamp, against the guaranteed quota.
   */
  public int getAvailableGuaranteedQuota() {
    int res = guaranteed_quota - actual_size;
    if (res > 0) {
      return res;
    } else {
      return 0;
    }
  }

  public String getCreateDate() {
    return UstUtil.getDisplayDate(create_date);
  }

  /**
   * Built lazily and kept on this shared cached object; resetPermission drops it so the next call
   * builds a fresh one.
   */
  public ResourcePermission getPermission() throws SQLException {
    if (perms == null)
      perms = new LockerPermission(this);

    return perms;
  }

  public void resetPermission() {
    perms = null;
  }

  /**
   * What the user consumes here: the guaranteed quotas of sublockers they own plus the sizes of
   * files they own directly in this locker. A SUM over no rows is SQL NULL, which getInt reads as
   * 0, so a user with nothing here gets 0.
   */
  public int getUsage(UserInfo user) throws SQLException {
    int usage = 0;

    Connection c = LoadDriver.getConnection();
    PreparedStatement s = c.prepareStatement(
        "select SUM(guaranteed_quota) from lockers where parent_locker=? AND owner=?");
    s.setInt(1, getId());
    s.setString(2, user.getUid());
    ResultSet rs = s.executeQuery();
    if (rs.first()) {
      usage += rs.getInt(1);
    }

    PreparedStatement s2 = c.prepareStatement(
        "select SUM(size) from files where locker=? AND owner=?");
    s2.setInt(1, getId());
    s2.setString(2, user.getUid());
    rs = s2.executeQuery();
    if (rs.first()) {
      usage += rs.getInt(1);
    }
    c.close();

    return usage;
  }

  private void updateMaxQuota(int delta) //add delta K Bytes to both max and guaranteed quota
      throws SQLException, AccessException, ResourceNotFoundException, UserNotFoundException {
    max_quota += delta;
    // Going through updateGuaranteedQuota persists both fields and charges the parent.
    updateGuaranteedQuota(delta);
  }

  /**
   * Persists the new value, then charges the same delta to the parent's actual size unless this is
   * the root. That parent update may grow the parent's guaranteed quota in turn, so one change can
   * ripple up several levels.
   */
  private void updateGuaranteedQuota(int delta) //add delta K Bytes guaranteed quota
      throws SQLException, AccessException, ResourceNotFoundException, UserNotFoundException {

    guaranteed_quota += delta;
    updateDatabase();
    if ( getId() != 1 ) {  //Not Root
      Locker parentLocker = LockerFactory.getLocker(parent_locker_id);
      parentLocker.updateActualSize(delta);
    }
  }

  /**
   * Adds a signed delta. When actual size then passes guaranteed quota, guaranteed quota rises by
   * whole units, which persists and charges the parent; otherwise the row is just persisted.
   * Example: max 900, guaranteed 100, actual 80 and delta 50 give actual 130, so guaranteed
   * becomes 190 and the parent's actual size rises by 90. A negative delta never lowers guaranteed
   * quota.
   */
  public void updateActualSize(int delta) throws SQLException, UserNotFoundException,
                                                  ResourceNotFoundException, AccessException {
    actual_size += delta;

    // delta is in actual_size already, so the growth that covers it is asked for nothing more
    if (actual_size > getGuaranteedQuota())
      updateGuaranteedQuota(getGrowAmount(0));
    else
      updateDatabase();
  }

  /**
   * Writes all three quota fields from memory and stamps a new modify time on the row.
   */
  private void updateDatabase() throws SQLException {
    Timestamp newTime = new Timestamp(System.currentTimeMillis());
    Connection conn = LoadDriver.getConnection();
    PreparedStatement s = conn.prepareStatement("update lockers set max_quota=?, guaranteed_quota=?," +
                                                " actual_size=?, modify_date=? where lockerid=?");
    s.setInt(1, getQuota());
    s.setInt(2, getGuaranteedQuota());
    s.setInt(3, getActualSize());
    s.setTimestamp(4, newTime);
    s.setInt(5, getId());
    s.executeUpdate();
    conn.close();
  }

  /**
   * Deletes only an empty locker: after checkDelete, the directory must have no entries. The row,
   * permissions and cache entry are removed only if the directory itself was deleted. The parent's
   * actual size then drops by this locker's guaranteed quota, which is what the parent was
   * charged.
   */
  public synchronized void doDelete(UserInfo user) throws SQLException,
                                                            CannotDeleteResourceException,
                                                            AccessException, ResourceNotFoundException,
                                                            UserNotFoundException {
    checkDelete(user);
    File l = getPhysicalResource();
    int leng = l.list().length;
    if (leng != 0) {
      throw new CannotDeleteResourceException("Locker \"" + getPath() + "\" is not "
                                                    + "empty and you cannot delete it.");
    }
    if (l.delete()) {
      LockerFactory.deleteLocker(getId());
      LockerFactory.getLocker(getParentId()).updateActualSize(-getGuaranteedQuota());
    }
  }

  // return locker bulletin board
  // if locker has no bulletin board, create an empty bulletin board
  public File getBulletinBoard() throws IOException {
    File bulletinDir = super.getBulletinBoard();
    // locker bulletin boards are stored under an L<id>
    // folder of the bulletin directory
    File dir = new File(bulletinDir + "/L" + id);
    // Creates the per-locker folder on first use.
    if (!dir.exists())
      dir.mkdir();
    File board = new File(dir + "/" + "/board.txt");
    // A new board starts as an empty Posts element with a count of 0.
    if (!board.exists()) {
      board.createNewFile();
      FileWriter out = new FileWriter(board);
      out.write("<Posts count=\"0\">\n");
      out.write("</Posts>\n");
      out.flush();
      out.close();
    }
    return board;
  }

  /*
      Returns a new, empty temporary file (board.txt.tmp) under
      "/bulletin/L<id>", replacing any previous one.
   */
  public synchronized File getTempBulletinOutputFile() throws IOException {
    File dir = new File(Resource.getPhysicalPath("/bulletin/L" + id));
    File output = new File(dir + "/" + "/board.txt" + ".tmp");
    // Deleting first lets createNewFile produce a fresh empty file; the method is synchronized so
    // callers on the same cached locker don't interleave these steps.
    if (output.exists())
      output.delete();
    output.createNewFile();
    return output;
  }

}
