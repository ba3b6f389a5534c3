/*
 * Turns scanned entity classes into meta models, then builds one ZWebDb for each configured data
 * source and registers it in the IOC container. init registers an empty meta_model config before
 * start runs. start works in a fixed order: it scans entities and adds path and naming data to
 * each meta model's ext map, sets up a cache manager if caching is enabled, and makes sure data
 * sources exist, installing DSPlugin if there are none. It then creates the Db instances with the
 * shared meta models, cache manager and batch options, and links each one to all the others.
 */
package net.quavadex.core.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import net.quavadex.core.ZWeb;
import net.quavadex.core.cache.CacheManager;
import net.quavadex.core.cache.ZWebCacheManagerPlugin;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.db.config.MetaModel;
import net.quavadex.core.db.config.ModelScanner;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.util.CommonUtil;

public class DbPlugin extends Plugin {

	private static final Logger logger = Logger.getLogger(DbPlugin.class.getName());
	
	private ZWeb zweb = null;

	@Override
	public void init(ZWeb zweb) {
		this.zweb = zweb;
		this.zweb.getZWebConfig().addConfig("meta_model", new MapConfig<String, MetaModel>());
	}
	
	@Override
	public void start() {
		
		Config<String, ?> ormConfig = zweb.getZWebConfig().getConfig("orm");
		List<String> ormCls = null;
		// With no orm section, ormCls stays null and is still passed to scanClasses.
		if(ormConfig != null)  ormCls = ormConfig.getListString("entity");
		zweb.getZWebConfig().scanClasses(ormCls);
		
		Collection<Class<?>> classes = zweb.getZWebConfig().getScanClasses();
		for(Class<?> entityClass : classes) {
			try {
				MetaModel mm = ModelScanner.scan(entityClass, zweb.getZWebConfig());
				// Classes that yield no meta model are skipped and get no ext data.
				if(mm == null) continue;
				String pkgPath = entityClass.getPackage().getName().replace("package ", "").replace(".", "/");
				mm.getExt().put("pkgPath", pkgPath);
				
				String[] pkgs = pkgPath.split("/");
				String lastPkg = pkgs[pkgs.length - 1];
				String lname = CommonUtil.toLowCaseFirst(entityClass.getSimpleName());
				
				// Example: for class User in package a.b.user, pkgs is [a, b, user] and lname is
				// "user". The two match and there are more than 2 parts, so lastPkg becomes "b"
				// and the path is "/b/user". For Order in the same package, the path is
				// "/user/order".
				if(lastPkg.equals(lname) && pkgs.length > 2){
					lastPkg = pkgs[pkgs.length - 2];
				}
				
				mm.getExt().put("path", new StringBuilder("/").append(lastPkg).append("/").append(lname).toString());
				mm.getExt().put("name", lname);
				mm.getExt().put("Name", entityClass.getSimpleName());
				mm.getExt().put("package", entityClass.getPackage());
				// searchable and hasFk are true only when the field list is non-null and
				// non-empty.
				mm.getExt().put("searchable", (mm.getSearchableFields() == null) ? false : !mm.getSearchableFields().isEmpty());
				mm.getExt().put("hasFk", (mm.getFKFields() == null) ? false : !mm.getFKFields().isEmpty());
				
				if("dev".equals(zweb.getZWebConfig().getAppConfig().getMode())) {
					StringBuilder sb = new StringBuilder();
					sb.append(new StringBuilder("\r\nscan::::").append(entityClass).toString());
					sb.append(new StringBuilder("\r\n\tENTITY->").append(entityClass.getName()).toString());
					sb.append(new StringBuilder("\r\n\t\t").append(mm).toString());
					logger.info(sb.toString());
				}
				
				zweb.getZWebConfig().addMetaModel(entityClass.getName(), mm);
				
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
		
		
		Config<String, Object> cacheConfig = zweb.getZWebConfig().getConfig("cache");
		// Caching runs only when enabled is exactly 1. The cache plugin is installed only if no
		// manager exists yet, and the manager is registered in the IOC only if that ID is free.
		if(cacheConfig != null && cacheConfig.getInt("enabled") == 1) {
			CacheManager cm = zweb.getZWebConfig().getCacheManager();
			if(cm == null) {
				Plugin cachePlugin = new ZWebCacheManagerPlugin();
				cachePlugin.ID = "zweb-cache";
				zweb.getPluginManager().install(cachePlugin);
				cm = zweb.getZWebConfig().getCacheManager();
			}
			if(cm != null && !zweb.getIOC().containsID(CacheManager.class.getName())) {
				zweb.getIOC().registerInstance(CacheManager.class.getName(), cm);
			}
		}
		
		Config<String, DataSource> dsConfig = zweb.getZWebConfig().getDataSourceConfig();
		// Falls back to DSPlugin when no data sources are configured, and fails startup if that
		// still leaves none.
		if(dsConfig == null || dsConfig.isEmpty()) {
			Plugin dsPlugin = new DSPlugin();
			dsPlugin.ID = "zweb-ds";
			zweb.getPluginManager().install(dsPlugin);
			dsConfig = zweb.getZWebConfig().getDataSourceConfig();
			if(dsConfig == null || dsConfig.isEmpty()) {
				throw new RuntimeException("DSPlugin start failed!");
			}
		}
		
		Config<String, MetaModel> metaModels = zweb.getZWebConfig().getMetaModelConfig();
		CacheManager cm = (CacheManager)zweb.getIOC().getInstance(CacheManager.class);
		boolean showLog = "dev".equals(zweb.getZWebConfig().getAppConfig().getMode());
		
		MapConfig<String, Object> sqlOptConfig = (MapConfig<String, Object>) zweb.getZWebConfig().getConfig("sql_opt");
		Boolean batchCascade = null;
		Integer batchCascadeThrethold = null;
		if(sqlOptConfig != null) {
			// Without a sql_opt section, both batch options stay null and are passed to each Db as
			// null.
			batchCascade = CommonUtil.toBoolean(sqlOptConfig.getString("batch_cascade"));
			batchCascadeThrethold = CommonUtil.toInt(sqlOptConfig.getString("batch_cascade_threshold"));
		}
		
		Map<String, Db> dbMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for(String dsKey : dsConfig.keySet()) {
			DataSource ds = dsConfig.get(dsKey);
			Db db = new ZWebDb(dsKey, ds, metaModels);
			db.setConfig(zweb.getZWebConfig());
			db.setCacheManager(cm);
			db.setShowLog(showLog);
			db.setBatchCascade(batchCascade);
			db.setBatchCascadeThreshold(batchCascadeThrethold);
			dbMap.put(dsKey, db);
			
			// The "default" data source is registered twice: under the Db class name, for
			// type-based lookup, and under its own key.
			if("default".equals(dsKey)) {
				zweb.getIOC().registerInstance(Db.class.getName(), db);
				sb.append(new StringBuilder("\r\nadd db ->").append(Db.class.getName()).append(", ").append(db).toString());
			}
			
			zweb.getIOC().registerInstance(dsKey, db);
			sb.append(new StringBuilder("\r\nadd db ->").append(dsKey).append(", ").append(db).toString());
		}
		
		if(zweb.getZWebConfig().getAppConfig().isDevMode()) {
			logger.info(sb.toString());
		}
		
		// give each Db access to all the other data sources
		for(String dsKey : dbMap.keySet()) {
			// Example: with keys default, a and b, the Db for a gets a map holding default and b.
			Map<String, Db> otherDb = new HashMap<>();
			otherDb.putAll(dbMap);
			otherDb.remove(dsKey);
			dbMap.get(dsKey).setOtherDb(otherDb);
		}
	}
	

	@Override
	public void stop() {
		// Clears the shared meta model config that start filled.
		zweb.getZWebConfig().getMetaModelConfig().clear();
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
