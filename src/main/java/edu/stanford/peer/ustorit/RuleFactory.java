package edu.stanford.peer.ustorit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * RuleFactory is the factory class for rules.
 * 
 * 
 */

public class RuleFactory {
	private static HashMap ruleMap = new HashMap();

	/**
	 * Return the HomeLocker quota for the email domain
	 * 
	 * @throws SQLException
	 */
	public static int getQuotaByDomain(String emailDomain) throws SQLException {
		String quota = (String) ruleMap.get(emailDomain);
		if (quota == null) {
			quota = loadQuotaByDomain(emailDomain);
			ruleMap.put(emailDomain, quota);
		}

		return Integer.parseInt(quota);
	}

	/**
	 * Load the HomeLocker quota for the email domain from the database,
	 * "0" if there is no rule for it
	 * 
	 * @throws SQLException
	 */
	private static String loadQuotaByDomain(String emailDomain)
			throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("select homelocker_quota from rules "
						+ "where email_domain=?");
		s.setString(1, emailDomain);
		ResultSet qo = s.executeQuery();
		if (qo.next()) {
			String quota = qo.getString("homelocker_quota");
			conn.close();
			return quota;
		}
		conn.close();

		return "0";
	}

	/**
	 * Update the HomeLocker quota for the email domain
	 * 
	 * @throws SQLException
	 */
	public static void updateRule(String emailDomain, String quota)
			throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("update rules set homelocker_quota=? where email_domain=?");
		s.setString(1, quota);
		s.setString(2, emailDomain);
		s.executeUpdate();
		conn.close();
		ruleMap.remove(emailDomain);
	}

	/**
	 * Add the HomeLocker quota for the email domain
	 * 
	 * @throws SQLException
	 */
	public static void addRule(String emailDomain, String quota)
			throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("insert into rules"
						+ "(email_domain, homelocker_quota) values(?, ?)");
		s.setString(1, emailDomain);
		s.setString(2, quota);
		s.executeUpdate();
		conn.close();
		ruleMap.remove(emailDomain);
	}

	/**
	 * Delete the HomeLocker quota rule for the email domain
	 * 
	 * @throws SQLException
	 */
	public static void deleteRule(String emailDomain) throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("delete from rules where email_domain=?");
		s.setString(1, emailDomain);
		s.executeUpdate();
		conn.close();
		ruleMap.remove(emailDomain);
	}

	/**
	 * Return all rules, ordered by HomeLocker quota descending
	 * 
	 * @throws SQLException
	 */
	public static ResultSet getAllRules() throws SQLException {
		Connection conn = LoadDriver.getConnection();
		PreparedStatement s = conn
				.prepareStatement("select * from rules order by"
						+ " homelocker_quota DESC");
		return s.executeQuery();
	}
}
