package net.quavadex.core.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Wraps a data source so that, inside a transaction, all calls on the same thread share one connection.
 */
public class DataSourceProxy implements DataSource {

	private final String dsKey;
	private final DataSource target;

	public DataSourceProxy(String dsKey, DataSource target) {
		this.dsKey = dsKey;
		this.target = target;
	}

	/**
	 * Inside a transaction: the thread's connection for this data source, opened on first use
	 * (autoCommit off, the transaction's isolation level). Outside: a connection from the target.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		if (!ConnectionThreadLocal.isLocked()) {
			return target.getConnection();
		}
		ConnectionThreadLocal.Info info = ConnectionThreadLocal.get(dsKey);
		if (info.conn != null) {
			return info.conn;
		}
		Connection conn = target.getConnection();
		try {
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(info.level);
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		ConnectionThreadLocal.getConnections().put(dsKey, conn);
		return conn;
	}

	/**
	 * Other credentials mean another session, so this never joins the thread's transaction.
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return target.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return target.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		target.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		target.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return target.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return target.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return target.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || target.isWrapperFor(iface);
	}
}
