/*
 * Holds one user's profile fields and answers privilege checks against the users, files and
 * file_permissions tables, where every flag is stored as the string yes or no. The first privilege
 * call fetches a database connection from LoadDriver, and later calls on the same object reuse it.
 * The mail methods build folder paths from the uid under MailCenter and create those folders when
 * they are missing. Parsed inbox and sent messages are cached in maps keyed by file name, so a
 * file that parses to a non-null message is read from disk only once per object.
 */
package edu.stanford.peer.ustorit;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UserInfo 
{
    private String uid; // a unique identifier for the user
    private int homeLockerID;
    private int homeLockerQuota;
    private String commonName;
    private String organization;
    private String currentEmail;
    private String organizationUnit; // ou
    private String city; // l
    private String state;
    private String country;
    private int usertype;
    private Timestamp lastAccessTime; // optional
    private String certEmail;
    private String certUserName;
    private Set roles;
    /**
     * Stays null until updateDefinedRoles runs, so getDefinedRoles must not be called before it.
     */
    private ArrayList definedRoles;

    // mailcenter
    public static final String INBOX = "/MailCenter/inbox/";
    /**
     * Appended to the uid to form the relative path handed to Resource.getPhysicalPath; for
     * example, uid u1 gives u1/MailCenter/sent/.
     */
    public static final String SENT = "/MailCenter/sent/";
    public static final String NEW = "/MailCenter/new.txt";
    private File inboxFolder;
    private File sentboxFolder;
    /**
     * Caches of parsed messages keyed by file name within the inbox or sent folder; the put
     * methods and cache misses in the get methods fill them.
     */
    private HashMap inboxMessages = new HashMap();
    private HashMap sentMessages = new HashMap();
    
    public static final int DENIED_USER = -1;
    public static final int READ_ONLY_USER = 0;
    public static final int FULL_USER = 1;
    public static final int BLOCKED_USER = -2;

    public static final String RLOGIN = "rlogin";
    public static final String CHANGE_PASS = "change_pass";
    public static final String OTHER = "other";
    public static final int NUM_PRIVS = 3;
    /**
     * File privilege names. hasRemoteFilePrivilege turns every one except raccess into a column
     * name by adding _perm, so read becomes read_perm.
     */
    public static final String RDELETE = "delete";
    public static final String RREAD = "read";
    public static final String RUPLOAD = "upload";
    /**
     * Name of the yes/no column that gates remote access to a file; it is used in the files,
     * file_permissions and users queries.
     */
    public static final String RACCESS = "raccess";
    private boolean uCert = true;
    /**
     * Opened by the first privilege call and reused afterwards. query and update hold only the
     * statement of the latest users-table call.
     */
    private Connection con = null;
    private PreparedStatement query = null;
    private PreparedStatement update = null;
    /**
     * Answers whether userID may use priv on fileid. The files table is checked first for
     * ownership, and file_permissions is consulted only when no owner row matches.
     */
    public boolean hasRemoteFilePrivilege(String fileid, String priv, String userID)
        throws SQLException {
        boolean owner = userID.equals(uid);
        if (con == null)
            con = LoadDriver.getConnection();
   
        // Owner check: a files row with this fileid whose owner is userID decides the answer by
        // itself, using its raccess flag and ignoring priv.
        PreparedStatement fQuery = con.prepareStatement(
                "SELECT " + UserInfo.RACCESS + 
                "  FROM files WHERE fileid=? AND owner=?");
        fQuery.setString(1, fileid);
        fQuery.setString(2, userID);
        ResultSet rs = fQuery.executeQuery();
        if (rs.next()) {
            boolean allowed = rs.getString(UserInfo.RACCESS).equals("yes");
            // Closing the statement also closes rs, which is reassigned below for the second
            // query.
            fQuery.close();
            return allowed;
        }
        fQuery.close();

        // not the owner: look up the per-entity permissions
        String q;
        String col = null;
        // Example: priv read selects read_perm and raccess, and both must be yes; priv raccess
        // selects only the raccess column.
        if (!priv.equals(UserInfo.RACCESS)) {
            col = priv + "_perm";
            q = "SELECT " + col + "," + UserInfo.RACCESS + 
                " FROM file_permissions WHERE fileid=?" + 
                " AND entityid=?";
        } else {
            q = "SELECT " + UserInfo.RACCESS + 
                " FROM file_permissions WHERE fileid=?" + 
                " AND entityid=?";
        }
        
        fQuery = con.prepareStatement(q);
        try {
            fQuery.setString(1, fileid);
            fQuery.setString(2, userID);
            rs = fQuery.executeQuery();
            // No permission row for this user or group entity means the answer is no.
            if (!rs.next()) return false;
            else {
                if (col != null)
                    return rs.getString(col).equals("yes") && rs.getString(UserInfo.RACCESS).equals("yes");
                else
                    return rs.getString(UserInfo.RACCESS).equals("yes");
            }
        } finally {
            // Runs on every return and on every exception after the statement is prepared.
            fQuery.close();
        }
    } // end of hasRemoteFilePrivilege()
    
    public void setRemoteFilePrivilege(String fileid, String priv, String userID, boolean allow)
        throws SQLException {
        boolean owner = userID.equals(uid);
        String s = "no";
        if (allow) s = "yes";
        if (con == null) con = LoadDriver.getConnection();
        PreparedStatement fUpdate;
        // priv is spliced in unchanged as the column name, without the _perm suffix that
        // hasRemoteFilePrivilege adds, so callers pass the exact column.
        if (owner) 
        // if this is the owner, files row labeled by owner
            fUpdate = con.prepareStatement("UPDATE files SET " + priv +
                        "=? WHERE owner=? AND fileid=?");
        else
        // if this is a group or user, file_permissions labeled by entityID
            fUpdate = con.prepareStatement("UPDATE file_permissions SET " + priv + 
                        "=? WHERE entityid=? AND fileid=?");
        fUpdate.setString(1, s);
        fUpdate.setString(2, userID);
        fUpdate.setString(3, fileid);
        // When no row matches, zero rows change and nothing signals it; no permission row is
        // created here.
        fUpdate.executeUpdate();
        fUpdate.close();
    }
    
    // returns if this UserInfo has been granted the remote privilege
   public boolean hasRemotePrivilege(String priv)
    {
        // Any failure becomes false. This includes a missing users row, because getString on a
        // result set with no current row throws, and a null column value.
        try {
            if (con == null)
                con = LoadDriver.getConnection();
            // the column depends on priv, so the statement is prepared per call
            query = con.prepareStatement("SELECT "+priv+" FROM users WHERE uid=?");
            query.setString(1, uid);
            ResultSet rs = query.executeQuery();
            rs.next();
            boolean allowed = rs.getString(priv).equals("yes");
            query.close();
            return allowed;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Writes yes or no into the users column named by priv for this object's uid, so uid must be
     * set first.
     */
    public void setRemotePrivilege(String priv, boolean allow) throws SQLException
    {
        String s = "no";
    	if (allow) s = "yes";
        if (con==null)
            con = LoadDriver.getConnection();
        // the column depends on priv, so the statement is prepared per call
        update = con.prepareStatement("UPDATE users SET "+priv+"=? WHERE uid=?");
        update.setString(1,s);
        update.setString(2,uid);
        update.executeUpdate();
        update.close();
    }

    public boolean getUsingCert() {
        return uCert;
    }
    
    public void setUsingCert(boolean isUsingCert) {
        uCert = isUsingCert;
    }
    
    
    
    /**
     * Example: common name Lab Admin and uid a1 give Lab Admin+uid=a1.
     */
    public String getUserString() {
        return (commonName + "+uid=" + uid);
    }
    
    public void setCurrentEmail(String curEmail) {
        currentEmail = curEmail;
    }
    
    public String getCurrentEmail() {
        return currentEmail;
    }
    
    
    
    public String getUid()
    {
        return uid;
    }
    public void setUid(String v)
    {
        this.uid = v;
    }
    public int getHomeLockerId()
    {
        return homeLockerID;
    }
    public void setHomeLockerId(int id)
    {
        this.homeLockerID = id;
    }
    
    public String getCommonName()
    {
        return commonName;
    }
    public void setCommonName(String v)
    {
        this.commonName = v;
    }

    public boolean equals(Object o) {
    	// Identity rests on uid alone, so uid must be non-null on the receiver; other profile
    	// fields may differ.
    	return (o instanceof UserInfo && uid.equals(((UserInfo)o).uid));
    }
    
    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRoles(Set s) {
        this.roles = s;
    }
    
    public Set getRoles() {
        return roles;
    }
    
    public void updateDefinedRoles() throws SQLException {
        // Replaces the whole list with a fresh query result on each call.
        definedRoles = UserFactory.getDefinedRoles(uid);
    }

    public Iterator getDefinedRoles() {
        return definedRoles.iterator();
    }
    
    public void setUserType(int usertype) {
        this.usertype = usertype;
    }
    
    public int getUserType(){
        return usertype;
    }
    
    public String toString() {
        if(this == null)
            return "null";
        // The quota is read through its getter, as the other fields are.
        return "[ Uid = " + this.getUid() +
                ", Name = " + this.getCommonName() +
                ", HomeLockerID = " + this.getHomeLockerId() +
                ", userType = " + this.getUserType() + 
                ", homeLockerQ = " + this.getHomeLockerQuota() +
                " ]";
    }

    public int getHomeLockerQuota() {
        return homeLockerQuota;
    }

    public void setHomeLockerQuota(int homeLockerQuota) {
        this.homeLockerQuota = homeLockerQuota;
    }

    public String getCertEmail() {
        return certEmail;
    }

    public void setCertEmail(String certEmail) {
        this.certEmail = certEmail;
    }

    public String getCertUserName() {
        return certUserName;
    }

    public void setCertUserName(String certUserName) {
        this.certUserName = certUserName;
    }

    public File getInboxFolder() throws IOException {
        // Example: uid u1 resolves u1/MailCenter/inbox/. mkdirs also creates any missing parent
        // folders on the first call.
        File inbox = new File(Resource.getPhysicalPath(uid + UserInfo.INBOX));
        if(!inbox.exists())
            inbox.mkdirs();
        return inbox;
    }
    
    public File getSentFolder() throws IOException {
        File sentbox = new File(Resource.getPhysicalPath(uid + UserInfo.SENT));
        if(!sentbox.exists())
            sentbox.mkdirs();
        return sentbox;
    }

    public File getNewMsgFolder() {
        // Returns the File for the uid's MailCenter/new.txt path without checking it or creating
        // it.
        return new File(Resource.getPhysicalPath(this.uid + UserInfo.NEW));
    }
    
    public void putInboxEmail(String emailFilename, InboxEmailMessage message) {
        // A later put with the same file name replaces the earlier message.
        inboxMessages.put(emailFilename, message);
    }
    
    public InboxEmailMessage getInboxEmail(String emailFilename) throws IOException {
        InboxEmailMessage msg = (InboxEmailMessage)inboxMessages.get(emailFilename);
        if(msg == null) {
            // try to fetch
            File emailFile = new File(getInboxFolder(),
                                      "/" + emailFilename);
            // Parsed with the inbox kind and cast to InboxEmailMessage. A null result is cached
            // too, but it counts as a miss next time, so the file is parsed again.
            msg = (InboxEmailMessage)Resource.parseEmailMessage(emailFile,
                                                         "inbox");
            putInboxEmail(emailFilename, msg);
        }
        return msg;
    }
    
    public void putSentEmail(String emailFilename, SentEmailMessage message) {
        sentMessages.put(emailFilename, message);
    }
    
    public SentEmailMessage getSentEmail(String emailFilename) throws IOException {
        // Same lookup as getInboxEmail, but against the sent cache and folder, parsing with the
        // sent kind.
        SentEmailMessage msg = (SentEmailMessage)sentMessages.get(emailFilename);
        if(msg == null) {
            // try to fetch
            File emailFile = new File(getSentFolder(),
                                      "/" + emailFilename);
            msg = (SentEmailMessage)Resource.parseEmailMessage(emailFile,
                                                                "sent");
            putSentEmail(emailFilename, msg);
        }
        return msg;
    }

}
