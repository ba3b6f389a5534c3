/*
 * Adapts ResultSetMapping to the ResultSetHandler contract, so it can serve as the handler for
 * JdbcHelper.query. Each handle call wraps the result set and optional MetaModel config in a new
 * ResultSetMapping and returns its toListValue conversion for the target class.
 */
package net.quavadex.core.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import net.quavadex.core.config.Config;
import net.quavadex.core.db.config.MetaModel;

public class ListValuedResultHandler<T> implements ResultSetHandler<List<T>> {
	private Class<T> type = null;
	/**
	 * Null when built with the one-argument constructor; passed to ResultSetMapping as is.
	 */
	private Config<String, MetaModel> config = null;

	public ListValuedResultHandler(Class<T> type) {
		init(type, null);
	}

	public ListValuedResultHandler(Class<T> type, Config<String, MetaModel> config) {
		init(type, config);
	}

	public void init(Class<T> type, Config<String, MetaModel> config) {
		this.type = type;
		this.config = config;
	}

	@Override
	public List<T> handle(ResultSet rs) throws SQLException {
		ResultSetMapping mapping = new ResultSetMapping(config, rs);
		return mapping.toListValue(type);
	}
}
