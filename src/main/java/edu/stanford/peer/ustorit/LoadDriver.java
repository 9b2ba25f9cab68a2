/*
 * Opens a fresh MySQL JDBC connection on each call, built from the UStoritCFG host, database name,
 * user and password; each caller owns the returned connection and closes it.
 */
package edu.stanford.peer.ustorit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class LoadDriver {

	public static Connection getConnection() throws SQLException {
		
		String connectionUrl = "jdbc:mysql://" + UStoritCFG.DB_HOST + "/"
							   + UStoritCFG.DB_NAME + "?user=" + UStoritCFG.DB_USER_NAME 
							   + "&password=" + UStoritCFG.DB_USER_PASSWD;
			
		
		try {
			// The driver is loaded on every call; if loading fails, the stack trace is printed and
			// null is returned rather than an exception thrown.
			Class.forName("org.gjt.mm.mysql.Driver").newInstance();
		} catch (Exception ex) {
			// handle the error
			System.err.println("Unable to load driver.");
			ex.printStackTrace();
			return null;
		}
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(connectionUrl);
		} catch (SQLException ex) {
			// the connection URL carries the password, so it is kept out of the message
			throw new SQLException("Unable to connect to the database.");
		}
		// A null connection is turned into an SQLException, so a successful return is never null.
		if (conn == null) {
			throw new SQLException("The system has some problem connecting to the database. Please try again later.");
		}
		return conn;
	}
}
