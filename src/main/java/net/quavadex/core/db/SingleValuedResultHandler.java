/*
 * Turns a query's result set into one value of the target class via
 * ResultSetMapping.toSingleValue, building a fresh mapping per handle call. The config may be
 * null.
 */
package net.quavadex.core.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.quavadex.core.config.Config;
import net.quavadex.core.db.config.MetaModel;

public class SingleValuedResultHandler<T> implements ResultSetHandler<T> {
	private Class<T> type = null;
	private Config<String, MetaModel> config = null;

	public SingleValuedResultHandler(Class<T> type) {
		init(type, null);
	}

	public SingleValuedResultHandler(Class<T> type, Config<String, MetaModel> config) {
		init(type, config);
	}

	public void init(Class<T> type, Config<String, MetaModel> config) {
		this.type = type;
		this.config = config;
	}

	@Override
	public T handle(ResultSet rs) throws SQLException {
		ResultSetMapping mapping = new ResultSetMapping(config, rs);
		return mapping.toSingleValue(type);
	}
}
