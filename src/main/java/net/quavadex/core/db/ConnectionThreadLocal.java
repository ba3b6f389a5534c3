/*
 * Keeps per-thread transaction state: a lock flag, an isolation level, a rollback flag and a map
 * of connections keyed by data source key. lock opens a scope and resets the map and rollback
 * flag. get reads the level and any connection stored for a key. unlock clears the flag and
 * empties the map. The static block runs only on the thread that loads the class, so other threads
 * start with null values, which isLocked and getConnections read as false and an empty map.
 */
package net.quavadex.core.db;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class ConnectionThreadLocal {
	
	private static final ThreadLocal<Boolean> lock = new ThreadLocal<>();
	private static final ThreadLocal<Integer> level = ThreadLocal.withInitial(() -> Connection.TRANSACTION_READ_COMMITTED);
	// set when a joined transaction rolls back, so the outermost one rolls back too
	private static final ThreadLocal<Boolean> rollback = new ThreadLocal<>();
	
	private static final ThreadLocal<Map<String, Connection>> conn = new ThreadLocal<>();

	static {
		lock.set(false);
		level.set(Connection.TRANSACTION_READ_COMMITTED);
		conn.set(new HashMap<>());
	}

	public static boolean isLocked() {
		Boolean l = lock.get();
		return l == null ? false : l.booleanValue();
	}

	public static void lock(int lv) {
		lock.set(true);
		level.set(lv);
		conn.set(new HashMap<>());
		rollback.set(false);
	}

	public static void markRollback() {
		rollback.set(true);
	}

	public static boolean isRollback() {
		return Boolean.TRUE.equals(rollback.get());
	}

	public static void unlock() {
		lock.set(false);
		getConnections().clear();
	}

	public static Map<String, Connection> getConnections() {
		Map<String, Connection> map = conn.get();
		// With no map set, a new map is returned but not stored, so entries put into it are lost
		// on a thread that never called lock.
		if(map == null) {
			return new HashMap<>();
		}
		return map;
	}

	public static Info get(String dsKey) {
		Info info = new Info();
		info.level = level.get();
		info.conn = getConnections().get(dsKey);
		return info;
	}
	
	
	public static class Info{
		public int level = Connection.TRANSACTION_READ_UNCOMMITTED;
		public Connection conn = null;
	}
	
}
