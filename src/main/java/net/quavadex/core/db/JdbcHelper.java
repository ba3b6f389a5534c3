/*
 * Static JDBC helpers that prepare a statement, bind positional arguments through fillArgs, run it
 * and release resources through close. Each public method returns a neutral value (0, null or
 * nothing) for a null connection or blank SQL. batchExecute and call commit or roll back
 * themselves unless ConnectionThreadLocal reports a lock taken by Transaction.begin. In that case,
 * and with auto-commit off, close also leaves the connection open for the Transaction to finish.
 */
package net.quavadex.core.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcHelper {

	/**
	 * Returns the affected row count. If the upper-cased SQL contains "INSERT INTO" and a row
	 * changed, it returns the first generated key instead: inserting one row that gets key 42
	 * returns 42, not 1.
	 */
	public static Number execute(Connection con, String sql, Object... args) throws SQLException {

		if (con == null || sql == null || sql.trim().length() == 0) {
			return 0;
		}

		long result = 0;
		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			fillArgs(args, pstmt);
			result = pstmt.executeUpdate();
			if (result > 0 && sql.toUpperCase().contains("INSERT INTO")) {
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()) {
					result = rs.getLong(1);
				}

			}
			pstmt.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			close(null, pstmt, con);
		}

		return result;
	}

	/**
	 * Binds each args row as one batch entry and returns one number per entry: generated keys for
	 * INSERT INTO text, or per-entry update counts otherwise.
	 */
	public static Number[] batchExecute(Connection con, String sql, Object[]... args) throws SQLException {

		if (con == null || sql == null || sql.trim().length() == 0) {
			return null;
		}
		Number[] result = { 0 };
		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			// Auto-commit is switched off so the whole batch commits or rolls back as one unit.
			con.setAutoCommit(false);
			pstmt.clearBatch();
			for (int i = 0; i < args.length; i++) {
				fillArgs(args[i], pstmt);
				pstmt.addBatch();
			}
			int[] rows = pstmt.executeBatch();

			if (rows != null && rows.length > 0) {
				result = new Number[rows.length];
				if (sql.toUpperCase().contains("INSERT INTO")) {
					ResultSet rs = pstmt.getGeneratedKeys();
					int i = 0;
					while (rs.next()) {
						result[i] = rs.getLong(1);
						i++;
					}
				} else {
					for (int i = 0; i < rows.length; i++) {
						result[i] = rows[i];
					}
				}
			}
			// Commits only when auto-commit is on or no Transaction holds the thread lock; inside
			// a locked Transaction the commit is left to Transaction.commit.
			if (con.getAutoCommit() || !ConnectionThreadLocal.isLocked()) {
				con.commit();
			}
		} catch (SQLException e) {
			if (!ConnectionThreadLocal.isLocked()) {
				con.rollback();
			}
			throw e;
		} finally {
			close(null, pstmt, con);
		}
		return result;
	}

	public static <T> T query(Connection con, String sql, ResultSetHandler<T> handler, Object... args)
			throws SQLException {

		if (con == null || sql == null || sql.trim().length() == 0) {
			return null;
		}

		T result = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(sql);
			fillArgs(args, pstmt);
			rs = pstmt.executeQuery();

			result = handler.handle(rs);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(rs, pstmt, con);
		}

		return result;
	}

	/**
	 * Calls a stored procedure, binding each SQLParam at position i + 1 by its paramType. The
	 * handler then reads output parameters from the executed statement before the commit.
	 */
	public static void call(Connection con, String sql, CallableStatementHandler handler, Db.SQLParam... params)
			throws SQLException {

		if (con == null || sql == null || sql.trim().length() == 0) {
			return;
		}

		CallableStatement cstmt = null;
		try {
			con.setAutoCommit(false);
			cstmt = con.prepareCall(sql);
			if (params != null && params.length > 0) {
				for (int i = 0; i < params.length; i++) {
					Db.SQLParam param = params[i];
					// 1 = input, 2 = output, 3 = input/output
					if (Db.SQLParam.PARAM_TYPE_IN == param.paramType) {
						cstmt.setObject(i + 1, param.value);
					} else if (Db.SQLParam.PARAM_TYPE_OUT == param.paramType) {
						// For an output-only parameter the value field carries the java.sql.Types
						// code, so it must be an Integer or this cast throws.
						cstmt.registerOutParameter(i + 1, (Integer) param.value);
					} else if (Db.SQLParam.PARAM_TYPE_INOUT == param.paramType) {
						cstmt.setObject(i + 1, param.value);
						cstmt.registerOutParameter(i + 1, param.dataType);
					}
				}
			}
			cstmt.execute();
			if (handler != null) {
				handler.handle(cstmt);
			}
			if (con.getAutoCommit() || !ConnectionThreadLocal.isLocked()) {
				con.commit();
			}
			cstmt.close();
		} catch (SQLException | RuntimeException e) {
			if (!ConnectionThreadLocal.isLocked()) {
				con.rollback();
			}
			throw e;
		} finally {
			close(null, cstmt, con);
		}
	}

	/**
	 * Closes the connection only when auto-commit is on or no Transaction holds the thread lock,
	 * so a running Transaction's connections survive until its own commit and close.
	 */
	public static void close(ResultSet rs, PreparedStatement pstmt, Connection con) throws SQLException {
		try {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			boolean auto = con.getAutoCommit();
			boolean isLock = ConnectionThreadLocal.isLocked();
			if (con != null && (auto || !isLock)) {
				con.close();
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * JDBC placeholders are 1-based, so args[0] binds to placeholder 1; a null or empty array
	 * binds nothing.
	 */
	private static void fillArgs(Object[] args, PreparedStatement pstmt) throws SQLException {
		if (args == null || args.length == 0) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			pstmt.setObject(i + 1, arg);
		}
	}
}
