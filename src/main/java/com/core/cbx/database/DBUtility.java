package com.core.cbx.database;

import com.core.cbx.common.util.CharacterUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;

/**
 * Utilities for manipulating the databases. 
 */
public class DBUtility {

	/**
	 * Backslash is replaced first so that the escape characters added for % and _ are not
	 * themselves escaped again. Example: "a_b%" becomes "a\_b\%".
	 */
	private static final String[][] SQLLIKE_KEY_VALUE_PAIRS = new String[][] { { "\\", "\\\\" }, { "%", "\\%" },
		    { "_", "\\_" } };
	protected DBUtility() {
	}

	private static final Log LOGGER = LogFactory.getLog(DBUtility.class);

	/**
	 * Closes the given JDBC connection, ignoring any spurious exceptions.
	 * 
	 * @param conn
	 *            The JDBC connection to close, or null
	 */
	public static void close(Connection conn) {
		if (conn != null) {
			DaoFactory.getInstance().closeConnection(conn);
		}
	}

	/**
	 * Closes the given JDBC connection, ignoring any spurious exceptions.
	 * The session itself is not closed.
	 * 
	 * @param session
	 *            The Mybatis session
	 * @param conn
	 *            The JDBC connection to close, or null
	 */
	public static void close(SqlSession session, Connection conn) {
		// Only the connection is handed back. The session parameter is ignored, so the caller
		// still owns and closes the session.
		close(conn);
	}

	/**
	 * Rollback the given JDBC connection, ignoring any spurious exceptions.
	 * 
	 * @param conn
	 *            The JDBC connection to rollback, or null
	 */
	public static boolean rollback(Connection conn) {
		// Returns true when conn is null, and false only when the rollback threw.
		boolean result = true;
		if (conn != null) {
			try {
				conn.rollback();
				LOGGER.info("rollback(): Rollback transaction");
			} catch (SQLException e) {
				result = false;
				LOGGER.warn("rollback(): Failed to rollback connection", e);
			}
		}
		return result;
	}

	/**
	 * commit the given JDBC connection, ignoring any spurious exceptions.
	 * 
	 * @param conn
	 *            The JDBC connection to commit, or null
	 */
	public static boolean commit(Connection conn) {
		// Returns true when conn is null. A failed commit is logged and reported as false, never
		// rethrown.
		if (conn == null) {
			// Do nothing if the connection is null.
		} else {
			try {
				conn.commit();
				LOGGER.debug("commit(): Commit transaction");
			} catch (SQLException e) {
				LOGGER.warn("commit(): Failed to commit transaction", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * escape the param used in SQL LIKE.
	 */
	public static String escapeSQLLike(String param) {
		// A null parameter is returned unchanged. Queries using the result need a LIKE clause that
		// treats backslash as the escape character.
		return param == null ? param : CharacterUtil.replaceCharPairs(true, param, SQLLIKE_KEY_VALUE_PAIRS);
	}
}
