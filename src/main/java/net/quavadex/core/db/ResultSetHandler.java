/*
 * Callback that JdbcHelper.query hands the open result set to before closing it.
 */
package net.quavadex.core.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler<T> {
	public T handle(ResultSet rs) throws SQLException;
}
