/*
 * Builds one data source for each entry in the db config's dataSources section and stores it,
 * wrapped in a DataSourceProxy, in the shared data source holder under its key. init must run
 * before start, because it captures the db config and finds or creates the holder that start reads
 * and fills.
 */
package net.quavadex.core.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;

public class DSPlugin extends Plugin {
	
	private ZWebConfig.DbConfig dbConfig = null;
	private Config<String, DataSource> dsHolder = null;

	@Override
	public void init(ZWeb zweb) {
		ZWebConfig zwebConfig = zweb.getZWebConfig();
		this.dbConfig = zwebConfig.getDbConfig();

		String dsConfigID = "data_source";
		Config<String, DataSource> dsHolder = zwebConfig.getDataSourceConfig();
		// With no holder present, a new map is created and registered under the config ID, so
		// start has somewhere to put the data sources.
		if (dsHolder == null) {
			dsHolder = new MapConfig<String, DataSource>();
			zwebConfig.addConfig(dsConfigID, dsHolder);
		}

		this.dsHolder = dsHolder;
	}

	@Override
	public void start() {

		Config<String, ?> dataSources = this.dbConfig.getConfig("dataSources");

		for (String dsKey : dataSources.keySet()) {

			Config<String, ?> db = dataSources.getConfig(dsKey);

			ZWebDataSource ds = new ZWebDataSource();
			ds.setUrl(db.getString("url"));
			ds.setDriver(db.getString("driver"));

			// remaining entries are passed through as data source properties
			Map<String, Object> map = new HashMap<>(db.getMap());
			map.remove("url");
			map.remove("driver");

			ds.getProp().putAll(map);

			// The proxy and the holder entry both use the config key, so the name given in
			// dataSources is the name callers use for lookups.
			dsHolder.put(dsKey, new DataSourceProxy(dsKey, ds));
		}

	}

	@Override
	public void stop() {
		if (dsHolder != null) {
			// Clears the holder in place, which removes every data source that start added.
			dsHolder.clear();
		}
	}

	@Override
	public <T extends ExtensionPoint> T getExtensionPoint(Class<T> clazz) {
		return null;
	}

	@Override
	public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> clazz) {
		return null;
	}

}
