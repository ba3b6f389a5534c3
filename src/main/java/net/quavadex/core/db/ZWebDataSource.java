/*
 * Implements DataSource directly on DriverManager: each getConnection passes the URL from setUrl
 * and the shared properties from getProp to DriverManager. setDriver loads a driver class by name
 * so that it registers itself before connections are requested. Log writer and login timeout go to
 * DriverManager's static settings, so changing them affects every DriverManager user in the JVM.
 */
package net.quavadex.core.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A plain DataSource on top of DriverManager: every call opens a new connection (no pool).
 */
public class ZWebDataSource implements DataSource {

	private String url;

	// extra connection properties (user, password, ...); values are kept as Strings,
	// because DriverManager reads them with getProperty
	private final Properties prop = new Properties() {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Object put(Object key, Object value) {
			// Null becomes "" and anything else its String.valueOf form, so an Integer 5432 is
			// stored as "5432" and getProperty can still read it.
			return super.put(key, value == null ? "" : String.valueOf(value));
		}

		@Override
		public synchronized void putAll(Map<?, ?> map) {
			// Routing each entry through put gives bulk additions the same String conversion.
			for (Map.Entry<?, ?> e : map.entrySet()) {
				put(e.getKey(), e.getValue());
			}
		}
	};

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Loads the driver class so that it registers itself with DriverManager.
	 */
	public void setDriver(String driver) {
		// A null or blank driver name does nothing.
		if (driver == null || driver.trim().length() == 0) {
			return;
		}
		try {
			Class.forName(driver.trim());
		} catch (ClassNotFoundException e) {
			// A missing driver class fails at once as an unchecked exception that names the class.
			throw new RuntimeException("can not load jdbc driver->" + driver, e);
		}
	}

	/**
	 * This is the live object, not a copy, so entries added through it apply to every later
	 * getConnection call.
	 */
	public Properties getProp() {
		return prop;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, prop);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// A new Properties lets the per-call user and password override the shared ones without
		// changing prop. A null argument keeps the shared value.
		Properties p = new Properties();
		p.putAll(prop);
		if (username != null) {
			p.setProperty("user", username);
		}
		if (password != null) {
			p.setProperty("password", password);
		}
		return DriverManager.getConnection(url, p);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return DriverManager.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		DriverManager.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		DriverManager.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Nothing is wrapped, so only this object's own types can be unwrapped and any other
		// interface is an SQLException.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
