/*
 * Loads, creates, caches and updates user accounts kept in the SQL tables users and emails, and
 * lists distinct domains, organizations, cities and states from them. getUser(cert) reads the
 * certificate subject DN into a UserInfo, finds the account through its email in the emails table,
 * inserts a new account when none loads, and caches the result by uid. getUser(int) answers from
 * that cache and loads from the database on a miss. A new account's access level comes from the
 * home locker quota that the rules table gives its email address or domain. Each method opens its
 * own connection from LoadDriver, and the synchronized methods share the class lock that guards
 * the static uid cache.
 */
package edu.stanford.peer.ustorit;

import edu.stanford.peer.ustorit.exception.AccessException;
import edu.stanford.peer.ustorit.exception.AccessType;
import edu.stanford.peer.ustorit.exception.CannotCreateResourceException;
import edu.stanford.peer.ustorit.exception.DifferentNamesForSameUserException;
import edu.stanford.peer.ustorit.exception.UserNotFoundException;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class UserFactory {

    /**
     * These strings are the values stored in users.usertype. The matching numeric user types set
     * on UserInfo are BLOCKED_USER, DENIED_USER, READ_ONLY_USER and FULL_USER.
     */
    public static final String FULL = "full";
    public static final String READ_ONLY = "readonly";
    public static final String DENIED = "denied";
    public static final String BLOCKED = "blocked";


    // in-memory cache of loaded users, keyed by uid
    private static HashMap idMap;
    private static TreeSet existingUserInfos;
    /**
     * Created on the first add in updateExistingUserIDs rather than in the static block.
     */
    private static TreeSet existingUserIDs;
    /**
     * This set and the org, city and state sets are rebuilt from the database by their getters on
     * every call, so each holds the latest snapshot rather than a running cache.
     */
    private static TreeSet existingDomains;
    private static TreeSet existingOrgs;
    private static TreeSet existingCities;
    private static TreeSet existingStates;

    static {
        // Keys are the String form of the uid, matching String.valueOf in getUser(int) and
        // user.getUid() in setupMemoryUserInfo; values are UserInfo objects.
        idMap = new HashMap();
        existingUserInfos = null;
        existingUserIDs = null;
        existingDomains = null;
        existingOrgs = null;
        existingCities = null;
        existingStates = null;
    }


    // get user info from the certificate that is from the current user
    public synchronized static UserInfo getUser(X509Certificate certificate)
            throws SQLException, IOException, CannotCreateResourceException, AccessException, DifferentNamesForSameUserException {

        // extract email address and user name
        UserInfo user = getUserInfoFromCert(certificate);

        // now check database for current user
        if (!loadUserByCurrentEmail(user)) {
            // add user to database
            insertUser(user);
        }

        // Caching runs on both branches, so each certificate login replaces any cached object for
        // this uid with the one just loaded or inserted; a blocked or denied AccessException from
        // loading or inserting propagates before this point and nothing is cached.
        setupMemoryUserInfo(user);

        UstUtil.debugInfo("UserFac.getUser(cert) user = " + user.toString());

        return user;
    }


    // get user info by the uid, using the in-memory cache when present
    public synchronized static UserInfo getUser(int uid)
            throws SQLException, UserNotFoundException, AccessException {

        // The int is turned into the same String key that setupMemoryUserInfo stores, e.g. uid 42
        // becomes "42".
        String id = String.valueOf(uid);

        // get it from idmap
        UserInfo user = (UserInfo) idMap.get(id);

        // if it is not in the list, loading it
        if (user == null) {
            // On a miss a bare UserInfo carrying only the uid is filled from the users row; a
            // blocked user makes loadUserById throw AccessException, so that user is not cached.
            user = new UserInfo();

            user.setUid(id);

            // false means the users table has no row for this uid.
            if (!loadUserById(user)) {
                throw new UserNotFoundException("The system cannot find you in database. This is weird.");
            }

            setupMemoryUserInfo(user);
        }

        return user;
    }

    /**
     * Writes name, home locker id, organization, city, state and active email for the uid;
     * usertype and homeLockerQuota are not written, and the cache in idMap is not touched here.
     */
    public synchronized static void updateUser(UserInfo user) throws SQLException {
        Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement(
                "update users set uname=?, homeLockerID=?, organization=?, city=?, state=?, activeEmail=? where uid=?");
        s.setString(1, user.getCommonName());
        s.setInt(2, user.getHomeLockerId());
        s.setString(3, user.getOrganization());
        s.setString(4, user.getCity());
        s.setString(5, user.getState());
        s.setString(6, user.getCurrentEmail());
        s.setString(7, user.getUid());
        s.executeUpdate();
        conn.close();
    }

    /**
     * Returns each distinct left_rolename in the credentials rows for the uid, or an empty list
     * when there are none.
     */
    public static ArrayList getDefinedRoles(String uid) throws SQLException {
        ArrayList definedRoles = new ArrayList();

        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select distinct left_rolename from credentials where uid=?");

        s.setString(1, uid);
        ResultSet rs = s.executeQuery();

        // The if with do-while reads every row, the same as a plain while loop.
        if (rs.next()) {
            do {
                definedRoles.add(rs.getString("left_rolename"));
            } while (rs.next());
        }
        c.close();
        return definedRoles;
    }


    /**
     * Returns the uid of the first emails row whose address matches, or null when there is none.
     */
    public synchronized static String getUidByEmail(String email) throws SQLException {

        Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement("select uid from emails where email=?");
        s.setString(1, email);
        ResultSet rs = s.executeQuery();
        if (rs.next()) {
            String uid = rs.getString("uid");
            conn.close();
            return uid;
        } else {
            conn.close();
            return null;
        }
    }


    /**
     * Returns every address stored for the uid in the emails table, or an empty list when there is
     * none.
     */
    public synchronized static ArrayList getEmailsSetUpByUser(String uid)
            throws SQLException {

        ArrayList emails = new ArrayList();

        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select email from emails where uid=?");
        s.setString(1, uid);
        ResultSet rs = s.executeQuery();

        while (rs.next()) {
            String email = rs.getString("email");
            emails.add(email);
        }
        c.close();

        return emails;
    }


    public synchronized static void insertEmail(String uid, String email)
            throws SQLException {

        Connection c = LoadDriver.getConnection();

        // The lookup first makes the call idempotent: a second call with the same uid and email
        // inserts nothing.
        PreparedStatement s = c.prepareStatement("SELECT * from emails WHERE uid=? and email=?");
        s.setString(1, uid);
        s.setString(2, email);
        ResultSet rs = s.executeQuery();

        if (rs.next()) {
            c.close();
            return;
        } else {
            // create the entry
            PreparedStatement insert = c.prepareStatement(
                    "INSERT INTO emails (uid, email)" + "values (?, ?) ");
            insert.setString(1, uid);
            insert.setString(2, email);
            insert.executeUpdate();
            c.close();
        }
    }

    /**
     * Method deleteEmail
     *
     * @param uid
     * @param email
     * @throws SQLException
     */
    public synchronized static boolean deleteEmail(String uid, String email)
            throws SQLException {
        // check if the entry is existing
        Connection connection = LoadDriver.getConnection();
        PreparedStatement d;
        ResultSet emailResult = null;
        d = connection.prepareStatement("SELECT * from emails WHERE uid=? and email=?");
        d.setString(1, uid);
        d.setString(2, email);
        emailResult = d.executeQuery();

        // Returns false without running a DELETE when the pair is absent; otherwise deletes every
        // row with that uid and email and returns true.
        if (!emailResult.next()) {
            connection.close();
            return false;
        } else {
            PreparedStatement deleteEmail = connection
                    .prepareStatement("DELETE FROM emails WHERE uid=? AND email=?");
            deleteEmail.setString(1, uid);
            deleteEmail.setString(2, email);
            deleteEmail.executeUpdate();
            connection.close();
            return true;
        }
    }

    /**
     * Method getAllUsers
     *
     * @throws SQLException
     */
    public static ResultSet getAllUsers()
            throws SQLException {
        Connection connection = LoadDriver.getConnection();

        // Excludes uid 1, the account whose email updateAdminEmail rewrites.
        PreparedStatement d = connection.prepareStatement("SELECT * from users WHERE uid!=1");
        ResultSet allusers = d.executeQuery();
        // The connection stays open here so the caller can still read the returned result set.
        return allusers;
    }


    /**
     * Method getLockerQuotaByEmailDomain
     */

    private static int getLockerQuotaByEmailDomain(String email)
            throws SQLException {
        int quota = 0;

        Connection connection = LoadDriver.getConnection();

        // The full address is tried first as a rule key, so a rule for one exact address takes
        // precedence over every domain rule.
        PreparedStatement d = connection.prepareStatement("SELECT homelocker_quota from rules WHERE email_domain=?");
        d.setString(1, email);
        ResultSet singleUserQuota = d.executeQuery();
        if (singleUserQuota.next()) {
            quota = singleUserQuota.getInt("homelocker_quota");
            connection.close();
            return quota;
        }

        // parsing the domain and the subdomains
        String emailDomain = email.substring(email.indexOf('@') + 1);

        int indexOfDot = emailDomain.length() - 1;
        String subDomain = "";
        int qu = 0;
        ResultSet q = null;
        while (indexOfDot != -1) {
            // With -1 the substring starts at 0, so the last pass always queries the whole domain;
            // a domain without a dot is queried once.
            indexOfDot = emailDomain.lastIndexOf(".", indexOfDot - 1);
            subDomain = emailDomain.substring(indexOfDot + 1);
            UstUtil.debugInfo("sub domain  = " + subDomain);
            d.setString(1, subDomain);
            q = d.executeQuery();
            if (q.next()) {
                qu = q.getInt("homelocker_quota");

                // A rule of -1 on any level ends the search at once with -1, so a denial beats any
                // larger quota.
                if (qu == -1) {
                    quota = -1;
                    break;
                }
            }

            // pick the maximum number for the homelocker quota. But -1 has
            // priority
            if (qu > quota) {
                quota = qu;
            }
        }
        connection.close();

        // If no rule matched, quota stays 0, which getUserType maps to read-only.
        return quota;
    }


    /**
     * Maps the quota to a usertype string: below 0 is denied, exactly 0 is read-only, and anything
     * above 0 is full, e.g. -1 gives DENIED and 50 gives FULL.
     */
    private static String getUserType(int homeLockerQuota) {

        // negative quota means access denied
        if (homeLockerQuota < 0) {
            return DENIED;
        }

        // 0 means read only user
        if (homeLockerQuota == 0) {
            return READ_ONLY;
        }

        // full access user
        return FULL;

    }

    /**
     * Refreshes the user's defined roles before caching; a later put with the same uid replaces
     * the earlier object.
     */
    private static void setupMemoryUserInfo(UserInfo user) throws SQLException {
        // checking a role on behalf of this user, user the in memory solution
        user.updateDefinedRoles();
        // cache the user by uid
        idMap.put(user.getUid(), user);
    }


    // use cert to get the user name and email address
    private static UserInfo getUserInfoFromCert(X509Certificate certificate) {

        // Fields whose attribute the DN lacks are left as the new UserInfo sets them.
        UserInfo ui = new UserInfo();

        // get DN
        Principal principal = certificate.getSubjectDN();
        String DN = principal.getName();

        // The DN is read as an LDAP name, so a quoted or escaped value may hold ',', '=' or '+'.
        // Its parts come last to first, so they are read backwards and a key that repeats
        // overwrites the earlier value.
        List rdns;
        try {
            rdns = new LdapName(DN).getRdns();
        } catch (InvalidNameException e) {
            // A DN that cannot be parsed becomes an unchecked IllegalArgumentException, which is
            // not among the exceptions getUser declares.
            throw new IllegalArgumentException(e.getMessage());
        }
        for (int i = rdns.size() - 1; i >= 0; i--) {
            String type = ((Rdn) rdns.get(i)).getType();
            type = type.trim();
            String value = ((Rdn) rdns.get(i)).getValue().toString();
            value = value.trim();

            // Attribute types are compared case-sensitively except for EmailAddress, so a type
            // written as cn, for example, matches no branch and is ignored.
            if (type.equals("CN")) {
                // common name/user name
                ui.setCommonName(value);
                // CN fills both the display name and certUserName, which loadUserById later keeps
                // when the database name differs.
                ui.setCertUserName(value);
            } else if (type.equals("OU")) {
                // organization unit
                ui.setOrganizationUnit(value);
            } else if (type.equals("O")) {
                // organization
                ui.setOrganization(value);
            } else if (type.equals("ST")) {
                // state, province
                ui.setState(value);
            } else if (type.equals("L")) {
                // city
                ui.setCity(value);
            } else if (type.equals("C")) {
                // country
                ui.setCountry(value);
            } else if (type.equalsIgnoreCase("EmailAddress")
                    || type.equals("E")) {

                // it appears to be that the subject name usually comes
                // with quotes
                if (value.length() > 2 &&
                        (value.charAt(0) == '\"') &&
                        (value.charAt(value.length() - 1) == '\"')) {
                    String email = value.substring(1, value.length() - 1).toLowerCase();
                    ui.setCurrentEmail(email);
                    ui.setCertEmail(email);
                } else {
                    ui.setCurrentEmail(value.toLowerCase());
                    ui.setCertEmail(value.toLowerCase());
                }
            }
        }

        return ui;
    }

    /**
     * Method loadUserById
     *
     * @param ui
     * @return
     * @throws SQLException
     * @throws AccessException
     */

    private static boolean loadUserById(UserInfo ui) throws SQLException, AccessException {
        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select * from users where uid=?");
        s.setString(1, ui.getUid());
        ResultSet rs = s.executeQuery();

        // Only the first row is read; a uid with no row returns false after closing the
        // connection.
        if (rs.first()) {
            String uname = rs.getString("uname");
            // cert has higher priority
            ui.setCommonName(uname);
            // The common name is always replaced by the database name, while certUserName is
            // filled from it only when no certificate supplied one, so the certificate's name
            // survives beside the stored one.
            if (ui.getCertUserName() == null) {
                ui.setCertUserName(uname);
            }
            ui.setOrganization(rs.getString("organization"));
            ui.setCity(rs.getString("city"));
            ui.setState(rs.getString("state"));


            ui.setHomeLockerId(rs.getInt("homeLockerID"));
            ui.setHomeLockerQuota(rs.getInt("homeLockerQuota"));
            String email = rs.getString("activeEmail");
            ui.setCurrentEmail(email);
            // Same rule for email: the active email comes from the database and certEmail is kept
            // if the certificate already set it.
            if (ui.getCertEmail() == null) {
                ui.setCertEmail(email);
            }


            String usertype = rs.getString("usertype");
            // The connection is closed before the type check, so the blocked exception does not
            // leave it open.
            c.close();
            // The blocked check runs after all fields are set, so the caller gets a populated
            // object with type BLOCKED_USER before the exception. A usertype matching none of the three
            // leaves the user type unchanged.
            if (usertype.equalsIgnoreCase(BLOCKED)) {
                ui.setUserType(UserInfo.BLOCKED_USER);
                throw new AccessException(AccessType.READ, "You are blocked by Admin");
            } else if (usertype.equalsIgnoreCase(READ_ONLY)) {
                ui.setUserType(UserInfo.READ_ONLY_USER);
            } else if (usertype.equalsIgnoreCase(FULL)) {
                ui.setUserType(UserInfo.FULL_USER);
            }

            return true;
        }
        c.close();

        return false;
    }


    /**
     * Returns false when no emails row matches the current email; otherwise sets the uid and
     * returns whatever loadUserById returns, including its blocked exception.
     */
    private static boolean loadUserByCurrentEmail(UserInfo ui) throws SQLException, AccessException {
        // use current email to check the repository
        Connection c = LoadDriver.getConnection();

        PreparedStatement s = c.prepareStatement("select uid from emails where email=?");
        s.setString(1, ui.getCurrentEmail());
        ResultSet rs = s.executeQuery();
        if (rs.next()) {
            // load the user information from user table
            ui.setUid(rs.getString("uid"));
            c.close();
            return loadUserById(ui);
        }
        c.close();

        return false;
    }


    private static void insertUser(UserInfo ui) throws SQLException, IOException, CannotCreateResourceException, AccessException {

        Connection c = LoadDriver.getConnection();

        // get the user name for the new user
        String uname = ui.getCommonName();

        // get current email for the new user
        String email = ui.getCurrentEmail();

        // getUidByEmail opens its own connection; a non-null uid means the address is already
        // registered, and then the stored name and active email must equal this user's or
        // SQLException is thrown.
        String userid = getUidByEmail(email);
        if (userid != null) {
            // the email is already registered; name and active email must match
            PreparedStatement stmt = c.prepareStatement("select uname from users where uid=?");
            stmt.setString(1, userid);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            if (!uname.equals(rs.getString("uname"))) {
                c.close();
                throw new SQLException("Cannot use different user name for the same user.");
            }
            stmt = c.prepareStatement("select activeEmail from users where uid=?");
            stmt.setString(1, userid);
            rs = stmt.executeQuery();
            rs.next();
            if (!email.equals(rs.getString("activeEmail"))) {
                c.close();
                throw new SQLException("Cannot use different active email for the same user.");
            }
        }

        // get home locker quota
        int homeLockerQuota = getLockerQuotaByEmailDomain(email);

        // A denied quota sets DENIED_USER on the object and throws before any INSERT, so no row is
        // written for that user.
        String usertype = getUserType(homeLockerQuota);
        if (usertype.equals(DENIED)) {
            ui.setUserType(UserInfo.DENIED_USER);
            c.close();
            throw new AccessException(AccessType.READ, "Access denied.");
        } else if (usertype == READ_ONLY) {
            ui.setUserType(UserInfo.READ_ONLY_USER);
        } else if (usertype == FULL) {
            ui.setUserType(UserInfo.FULL_USER);
        }

        // The quota and usertype written below are the values chosen from the rules table.
        ui.setHomeLockerQuota(homeLockerQuota);

        // create a new user
        PreparedStatement insertUser = c.prepareStatement(
                "INSERT INTO users (uname, city, state, organization, homeLockerQuota, usertype, activeEmail)"
                        + " values (?, ?, ?, ?, ?, ?, ?) ");
        insertUser.setString(1, uname);
        insertUser.setString(2, ui.getCity());
        insertUser.setString(3, ui.getState());
        insertUser.setString(4, ui.getOrganization());
        insertUser.setInt(5, homeLockerQuota);
        insertUser.setString(6, usertype);
        insertUser.setString(7, email);
        insertUser.executeUpdate();

        // get the user id
        PreparedStatement s = c.prepareStatement("SELECT last_insert_id()");
        // last_insert_id() in MySQL is kept per connection, so it must run on the same connection
        // c as the INSERT to return the new user's uid.
        ResultSet rs = s.executeQuery();
        rs.next();
        String uid = rs.getString("last_insert_id()");

        ui.setUid(uid);

        // add the e-mail address
        PreparedStatement insertEmail = c.prepareStatement(
                "INSERT INTO emails (uid, email) values (?, ?) ");
        // Linking the address to the new uid lets loadUserByCurrentEmail find this account on the
        // next certificate login.
        insertEmail.setString(1, ui.getUid());
        insertEmail.setString(2, ui.getCurrentEmail());
        insertEmail.executeUpdate();
        c.close();
    }


    /**
     * Method updateExistingUserIDs
     */
    private static void updateExistingUserIDs(String userid) {
        // Creates the set lazily on first use; adding a uid already present leaves the set
        // unchanged.
        if (existingUserIDs == null) {
            existingUserIDs = new TreeSet();
        }
        existingUserIDs.add(userid);
    }
    
    private static void loadExistingDomains() throws SQLException {
    	existingDomains = new TreeSet();

        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select distinct email from emails where uid !=1");
        ResultSet rs = s.executeQuery();

        while (rs.next()) {
            String domain = rs.getString("email");
            domain = domain.substring(domain.indexOf('@') + 1);
            existingDomains.add(domain);
        }
        c.close();
    }
    
    

    public static Iterator getExistingDomains() throws SQLException {
    	// Reloads from the database before each iteration, so the result reflects the current
    	// tables.
    	loadExistingDomains();
    	return existingDomains.iterator();
    }

    
    
    private static void loadExistingOrgs() throws SQLException {
    	existingOrgs = new TreeSet();

        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select distinct organization from users where uid !=1");
        ResultSet rs = s.executeQuery();

        while (rs.next()) {
            String org = rs.getString(1);
            // Null organizations are skipped because a TreeSet with natural ordering throws
            // NullPointerException on a null element; the city and state loaders do the same.
            if (org != null) {
            	existingOrgs.add(org);
            }
        }
        c.close();
    }
    
    

    public static Iterator getExistingOrgs() throws SQLException {
    	loadExistingOrgs();
    	return existingOrgs.iterator();
    }

    
    private static void loadExistingCities() throws SQLException {
    	existingCities = new TreeSet();

        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select distinct city from users where uid !=1");
        ResultSet rs = s.executeQuery();
        while (rs.next()) {
            String city = rs.getString(1);
            if (city != null) {
            	existingCities.add(city);
            }
        }
        c.close();
    }
    
    

    /**
     * Reloads cities on each call before returning the iterator.
     */
    public static Iterator getExistingCities() throws SQLException {
    	loadExistingCities();
    	return existingCities.iterator();
    }


    private static void loadExistingStates() throws SQLException {
    	existingStates = new TreeSet();

        Connection c = LoadDriver.getConnection();
        PreparedStatement s = c.prepareStatement("select distinct state from users where uid !=1");
        ResultSet rs = s.executeQuery();
        while (rs.next()) {
            String state = rs.getString(1);
            if (state != null) {
            	existingStates.add(state);
            }
        }
        c.close();
    }
    
    
    /**
     * Reloads states on each call before returning the iterator.
     */
    public static Iterator getExistingStates() throws SQLException {
    	loadExistingStates();
    	return existingStates.iterator();
    }


    /**
     * Sets the stored usertype to the BLOCKED string, which loadUserById then turns into an
     * AccessException when the user is loaded again.
     */
    public static void blockUser(String uid) throws SQLException {
        Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement("update users set usertype='blocked' where uid=?");
        UstUtil.debugInfo("update users set usertype='blocked' where uid=?");
        s.setString(1, uid);
        s.executeUpdate();
        conn.close();
        // drop the cached entry so the user is reloaded on next access
        if (idMap.get(uid) != null) {
            // Storing null makes idMap.get return null, so the next getUser(int) reloads from the
            // database and sees the new type.
            idMap.put(uid, null);
        }
    }


    /**
     * Sets usertype to full whatever type the user had before being blocked.
     */
    public static void recoverUser(String uid) throws SQLException {
        Connection conn = LoadDriver.getConnection();
        PreparedStatement s = conn.prepareStatement("update users set usertype='full' where uid=?");
        s.setString(1, uid);
        s.executeUpdate();
        conn.close();
        // drop the cached entry so the user is reloaded on next access
        if (idMap.get(uid) != null) {
            idMap.put(uid, null);
        }
    }

    public static void updateAdminEmail(String email) throws SQLException {

        Connection conn = null;
        try {
            conn = LoadDriver.getConnection();
            PreparedStatement s = conn
                    .prepareStatement("update emails set email=? where uid=1");
            s.setString(1, email);

            PreparedStatement s1 = conn
                    .prepareStatement("update users set activeEmail=? where uid=1");
            s1.setString(1, email);
            // Auto-commit is turned off before either update runs, so the emails and users changes
            // for uid 1 commit together.
            conn.setAutoCommit(false);

            s.executeUpdate();
            s1.executeUpdate();

            conn.commit();
            conn.close();
        } catch (SQLException e) {
            // Rollback undoes the first update if the second fails; the rethrown SQLException
            // carries only the original message.
            conn.rollback();
            throw new SQLException(e.getMessage());
        }

    }


}
