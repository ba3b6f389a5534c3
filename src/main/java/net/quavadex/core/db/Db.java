package net.quavadex.core.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import net.quavadex.core.cache.CacheManager;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.config.MetaModel;

/**
 * Each instance works on one data source; other data sources are reached by key through getDb,
 * which setOtherDb fills.
 */
public interface Db {
	

	/**
	 * add a custom db event handler
	 * @param handler {@link DbEventHandler}
	 * @return void
	 */
	void addDbEventHandler(DbEventHandler handler);
	
	/**
	 * set a new db event handler
	 * @param handler {@link DbEventHandler}
	 * @return void
	 */
	void setDbEventHandler(DbEventHandler handler);
	
	/**
	 * get all db event handlers
	 * @return List&lt;DbEventHandler&gt;
	 */
	List<DbEventHandler> getHandlers();
	
	/**
	 * set all db event handlers
	 * @param handlers List&lt;DbEventHandler&gt;
	 * @return void
	 */
	void setHandlers(List<DbEventHandler> handlers);
	
	/**
	 * set data source key name
	 * @param key dataSource key
	 * @return void
	 */
	void setDsKey(String key);
	
	/**
	 * set {@link DataSource}
	 * @param ds {@link DataSource}
	 * @return void
	 */
	void setDataSource(DataSource ds);
	
	/**
	 * set meta models cache
	 * @param metaModels Config&lt;String, MetaModel&gt;
	 * @return void
	 */
	void setMetaModels(Config<String, MetaModel> metaModels);
	
	/**
	 * add {@link MetaModel} to meta model cache
	 * @param key the key(fully name of entity) of {@link MetaModel}
	 * @param metaModel the {@link MetaModel}
	 * @return void
	 */
	void addMetaModel(String key, MetaModel metaModel);
	
	/**
	 * set showLog switch
	 * @param showLog boolean
	 * @return void
	 */
	void setShowLog(boolean showLog);
	
	/**
	 * set batch cascade for {@link Db#batchCreate(Object[])} , {@link Db#batchUpdate(Object[])}, {@link Db#batchDeleteById(Class, Object...)}
	 * @param batchCascade Boolean
	 * @return void
	 */
	void setBatchCascade(Boolean batchCascade);
	
	/**
	 * set batch cascade threshold for {@link Db#setBatchCascade(Boolean)}
	 * @param batchCascadeThreshold Integer
	 * @return void
	 */
	void setBatchCascadeThreshold(Integer batchCascadeThreshold);
	
	/**
	 * get {@link Db} by data source key name
	 * @param name data source key name
	 * @return {@link Db}
	 */
	Db getDb(String name);
	
	/**
	 * set other Db instances
	 * @param otherDb Map&lt;String, Db&gt;
	 * @return void
	 */
	void setOtherDb(Map<String, Db> otherDb);
	
	/**
	 * Db need {@link ZWebConfig} instance to get meta model cache
	 * @param config {@link ZWebConfig}
	 * @return void
	 */
	void setConfig(ZWebConfig config);
	
	/**
	 * get full table name, {@link String}
	 * @param clazz {@link Class} 
	 * @return full table name
	 */
	String getFullTable(Class<?> clazz);
	
	/**
	 * get {@link MetaModel}
	 * @param clazz {@link Class}
	 * @return {@link MetaModel}
	 */
	MetaModel getMetaModel(Class<?> clazz);
	
	/**
	 * get all meta models, Config&lt;String, MetaModel&gt;
	 * @return Config&lt;String, {@link MetaModel}&gt;
	 */
	Config<String, MetaModel> getMetaModels();
	
	/**
	 * get {@link DataSource}
	 * @return {@link DataSource}
	 */
	DataSource getDataSource();
	
	/**
	 * same as {@link Db#getMetaModels}
	 * @return Config&lt;String, {@link MetaModel}&gt;
	 */
	Map<String, MetaModel> getTableKeyConfig();
	
	/**
	 * same as {@link Db#getMetaModels}
	 * @return {@link Config}&lt;{@link String}, {@link MetaModel}&gt;
	 */
	Config<String, MetaModel> getClassKeyConfig();
	
	/**
	 * create a record by giving a java bean.
	 * if you give some fields, it will create the columns that you determined, 
	 * default is all fields.
	 * @param entity {@link MetaModel}
	 * @param fields field names, default is all fields
	 * @return primary key
	 */
	Number create(Object entity, String...fields);
	
	/**
	 * create a record by giving a Map&lt;String, Object&gt; and table name.
	 * @param tableName {@link String}
	 * @param naturalMap Map&lt;String, Object&gt;
	 * @param fields field names, default is all fields
	 * @return primary key
	 */
	Number create(String tableName, Map<String, Object> naturalMap, String...fields) ;
	
	
	/**
	 * batch create records by giving a java bean instance array
	 * @param fields field names, default is all fields
	 * @return primary keys
	 */
	Number[] batchCreate(Object[] list, String...fields) ;
	
	/**
	 * update a record by giving a java bean
	 * if you give some fields, defalut is all fields.
	 * @param entity {@link MetaModel}
	 * @param fields field names, default is all fields
	 * @return count of updated records
	 */
	int update(Object entity, String...fields);
	
	/**
	 * update a record by give a table name and Map&lt;String, Object&gt;
	 * @param tableName {@link String}
	 * @param naturalMap Map&lt;String, Object&gt;
	 * @param fields field names, default is all fields
	 * @return primary key
	 */
	Number update(String tableName, Map<String, Object> naturalMap, String...fields);
	
	/**
	 * update a record by giving a table name, Map&lt;String, Object&gt;, where sql, and parameters
	 * will update all fields 
	 * @param tableName {@link String}
	 * @param values Map&lt;String, Object&gt;
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return primary key
	 */
	Number updateByWhere(String tableName, Map<String, Object> values, String whereSql, Object...params);
	
	/**
	 * update a record by giving a table name, Map&lt;String, Object&gt;, update column names, 
	 * where sql, and parameters
	 * @param tableName {@link String}
	 * @param values Map&lt;String, Object&gt;
	 * @param columns update column names
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params parameters
	 * @return primary key
	 */
	Number updateColumnsByWhere(String tableName, Map<String, Object> values, String[] columns, String whereSql, Object...params);
	
	/**
	 * update some fiedlds by giving a java bean
	 * @param entity {@link MetaModel}
	 * @param fields field names
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return count of updated records
	 */
	int updateFieldsByWhere(Object entity, String[] fields, String whereSql, Object... params);
	
	/**
	 * update all fields by giving a java bean
	 * same as {@link Db#update(Object, String...)}
	 * @param entity {@link MetaModel}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return count of updated records
	 */
	int updateByWhere(Object entity, String whereSql, Object... params);
	
	/**
	 * batch update records by giving java beans, and determine fields of update
	 * @param list array of java beans
	 * @param fields the fields of update
	 * @return counts of updated for each java bean
	 */
	int[] batchUpdate(Object[] list, String...fields) ;
	
	/**
	 * same as {@link Db#create(Object, String...)} or {@link Db#update(Object, String...)}
	 * @param entity java bean
	 * @param fields the fields of save
	 * @return primary key
	 */
	Number save(Object entity, String...fields) ;
	
	
	/**
	 * delete all records by giving a java bean class
	 * @param clazz {@link Class}
	 * @return counts of delete
	 */
	int delete(Class<?> clazz);
	
	/**
	 * delete one record by giving java bean class and primary key
	 * @param clazz {@link Class}
	 * @param primaryKey the primary key
	 * @return counts of delete
	 */
	int deleteById(Class<?> clazz, Object primaryKey);
	
	/**
	 * delete one record by id
	 * @param primaryKey the primary key
	 * @return counts of delete
	 */
	int deleteById(Object primaryKey);
	
	/**
	 * delete records by giving java bean class and name 
	 * @param clazz {@link Class}
	 * @param name name
	 * @return counts of delete
	 */
	int deleteByName(Class<?> clazz, Object name);
	
	/**
	 * delete records by name
	 * @param name name
	 * @return counts of delete
	 */
	int deleteByName(Object name);
	
	/**
	 * delete records by giving java bean class and category 
	 * @param clazz {@link Class}
	 * @param category category
	 * @return counts of delete
	 */
	int deleteByCategory(Class<?> clazz, Object category);
	
	/**
	 * delete records by category
	 * @param category category
	 * @return counts of delete
	 */
	int deleteByCategory(Object category);
	
	/**
	 * batch delete records by giving java bean class and primary keys
	 * @param clazz {@link Class}
	 * @param primaryKeys primary keys
	 * @return counts of delete
	 */
	int[] batchDeleteById(Class<?> clazz, Object... primaryKeys);
	
	/**
	 * delete some records by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return counts of delete
	 */
	int deleteByWhere(Class<?> clazz, String whereSql, Object... params);
	
	/**
	 * batch delete some records by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return counts of delete
	 */
	int[] batchDeleteByWhere(Class<?> clazz, String whereSql, Object[]... params);
	
	/**
	 * execute a sql command
	 * @param sql sql command
	 * @param params parameters
	 * @return counts of execute
	 */
	int execute(String sql, Object...params);
	
	/**
	 * batch execute a sql command
	 * @param sql sql command
	 * @param params parameters
	 * @return counts for each execute
	 */
	int[] batchExecute(String sql, Object[]...params);
	
	/**
	 * whether a record exists
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return true or false
	 */
	boolean exists(Class<?> clazz, String whereSql, Object...params);
	
	/**
	 * select all records
	 * @param clazz {@link Class}
	 * @return java beans
	 */
	<T> List<T> select(Class<T> clazz);
	
	/**
	 * select one record by giving java bean class and primary key
	 * @param clazz {@link Class}
	 * @param primaryKey the primary key
	 * @return java bean
	 */
	<T> T selectById(Class<T> clazz, Object primaryKey);
	
	/**
	 * select one record by giving java bean class and name 
	 * @param clazz {@link Class}
	 * @param name name
	 * @return java bean
	 */
	<T> T selectByName(Class<T> clazz, Object name);
	
	/**
	 * select records by giving java bean class and category 
	 * @param clazz {@link Class}
	 * @param category category
	 * @return java beans
	 */
	<T> List<T> selectByCategory(Class<T> clazz, Object category);
	
	/**
	 * select one record by giving java bean
	 * @param bean java bean
	 * @return java bean with value
	 */
	<T> T selectById(T bean);
	
	/**
	 * select one record by giving java bean
	 * @param bean java bean
	 * @return java bean with value
	 */
	<T> T selectByName(T bean);
	
	/**
	 * select records by giving java bean
	 * @param bean java bean
	 * @return java beans with values
	 */
	<T> List<T> selectByCategory(T bean);
	
	/**
	 * cascade select java bean with value by giving fields
	 * @param entity java bean
	 * @param fields fields
	 * @return java bean
	 */
	<T> T cascadeSelect(T entity, String...fields);
	
	/**
	 * cascade select java beans with values by giving fields
	 * @param entities java beans
	 * @param fields fields
	 * @return java beans
	 */
	<T> List<T> cascadeSelect(List<T> entities, String... fields);
	
	
	
	/**
	 * select a record by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return java bean
	 */
	<T> T selectOneByWhere(Class<T> clazz, String whereSql, Object... params);
	
	/**
	 * select a record without cache by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return java bean
	 */
	<T> T selectOneByWhereWithoutCache(Class<T> clazz, String whereSql, Object... params);
	
	/**
	 * select a record by giving java bean class, sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param params where parameters
	 * @return java bean
	 */
	<T> T selectOne(Class<T> clazz, String whereSql, Object... params);
	
	/**
	 * select a record by giving java bean class and {@link ZWebConfig.SqlConfig.Sql}
	 * @param clazz {@link Class}
	 * @param sql {@link ZWebConfig.SqlConfig.Sql}
	 * @return java bean
	 */
	<T> T selectOne(Class<T> clazz, ZWebConfig.SqlConfig.Sql sql);
	
	/**
	 * select a record without cache by giving java bean class, sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param params where parameters
	 * @return java bean
	 */
	<T> T selectOneWithoutCache(Class<T> clazz, String whereSql, Object... params);
	
	/**
	 * select count of records
	 * @param clazz {@link Class}
	 * @return counts of select
	 */
	long selectCount(Class<?> clazz);
	
	/**
	 * select count of records without cache
	 * @param clazz {@link Class}
	 * @return counts of select
	 */
	long selectCountWithoutCache(Class<?> clazz);
	
	/**
	 * select count of records by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return counts of select
	 */
	long selectCountByWhere(Class<?> clazz, String whereSql, Object...params);
	
	/**
	 * select count of records without cache by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return counts of select
	 */
	long selectCountByWhereWithoutCache(Class<?> clazz, String whereSql, Object...params);
	
	/**
	 * select records by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return java beans
	 */
	<T> List<T> selectByWhere(Class<T> clazz, String whereSql, Object... params);
	
	/**
	 * select records without cache by giving java bean class, where sql, and parameters
	 * @param clazz {@link Class}
	 * @param whereSql where sql, parameter in where sql use '?'
	 * @param params where parameters
	 * @return java beans
	 */
	<T> List<T> selectByWhereWithoutCache(Class<T> clazz, String whereSql, Object... params);
	
	/**
	 * select records by giving java bean class, sql, and parameters
	 * @param clazz {@link Class}
	 * @param querySql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param params query parameters
	 * @return java beans
	 */
	<T> List<T> select(Class<T> clazz, String querySql, Object... params);
	
	/**
	 * select records by giving java bean class and {@link ZWebConfig.SqlConfig.Sql}
	 * @param clazz {@link Class}
	 * @param sql {@link ZWebConfig.SqlConfig.Sql}
	 * @return java beans
	 */
	<T> List<T> select(Class<T> clazz, ZWebConfig.SqlConfig.Sql sql);
	
	/**
	 * select records without cache by giving java bean class, sql, and parameters
	 * @param clazz {@link Class}
	 * @param querySql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param params query parameters
	 * @return java beans
	 */
	<T> List<T> selectWithoutCache(Class<T> clazz, String querySql, Object... params);
	
	/**
	 * select a record by giving java bean class, {@link ResultSetHandler}, sql and parameter query parameters
	 * @param clazz {@link Class}
	 * @param querySql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param handler {@link ResultSetHandler}
	 * @param params query parameters
	 * @return java bean
	 */
	<T> T selectOne(Class<T> clazz, String querySql, ResultSetHandler<T> handler, Object... params);
	
	/**
	 * select a record without cache by giving java bean class, {@link ResultSetHandler}, sql and query parameters
	 * @param clazz {@link Class}
	 * @param querySql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param handler {@link ResultSetHandler}
	 * @param params query parameters
	 * @return java bean
	 */
	<T> T selectOneWithoutCache(Class<T> clazz, String querySql, ResultSetHandler<T> handler, Object... params);
	
	/**
	 * select records by giving java bean class, {@link ResultSetHandler}, sql and query parameters
	 * @param clazz {@link Class}
	 * @param querySql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param handler {@link ResultSetHandler}
	 * @param params query parameters
	 * @return java beans
	 */
	<T> List<T> select(Class<T> clazz, String querySql, ResultSetHandler<List<T>> handler, Object... params);
	
	/**
	 * select records without cache by giving java bean class, {@link ResultSetHandler}, sql and query parameters
	 * @param clazz {@link Class}
	 * @param querySql get sql from sqlConfig, parameter in where sql use '${#}'
	 * @param handler {@link ResultSetHandler}
	 * @param params query parameters
	 * @return java beans
	 */
	<T> List<T> selectWithoutCache(Class<T> clazz, String querySql, ResultSetHandler<List<T>> handler, Object... params);
	
	/**
	 * call a sql procedure
	 * @param sql sql procedure
	 * @param handler {@link CallableStatementHandler}
	 * @param params parameters
	 * @return void
	 */
	void call(String sql, CallableStatementHandler handler, Object... params);
	
	/**
	 * call sql procedure and get more result set MetaData.
	 * @param sql sql procedure
	 * @param params parameters
	 * @return List&lt;{@link MetaData}&gt;
	 */
	List<MetaData> callMultiMetaData(String sql, Object... params);
	
	/**
	 * call sql procedure and get MetaData.
	 * @param sql sql procedure
	 * @param params parameters
	 * @return {@link MetaData}
	 */
	MetaData callMetaData(String sql, Object... params);
	
	/**
	 * call sql query and get sql query MetaData
	 * @param sql sql query
	 * @param params parameters
	 * @return {@link MetaData}
	 */
	MetaData selectMetaData(String sql, Object... params);
	
	/**
	 * call sql procedure and invoke procedure
	 * @param clazz {@link Class}
	 * @param sql procedure name
	 * @param params parameters
	 * @return List&lt;List&lt;T&gt;&gt;
	 */
	<T> List<List<T>> callMulti(Class<T> clazz, String sql, Object... params);
	
	/**
	 * call sql procedure and invoke procedure, get first result set
	 * @param clazz {@link Class}
	 * @param sql procedure name
	 * @param params parameters
	 * @return List&lt;T&gt;
	 */
	<T> List<T> call(Class<T> clazz, String sql, Object... params);
	
	/**
	 * call sql procedure and invoke procedure, get first result set
	 * @param clazz {@link Class}
	 * @param sql procedure name
	 * @param params parameters
	 * @return T
	 */
	<T> T callOne(Class<T> clazz, String sql, Object... params);
	
	/**
	 * get CacheManager
	 * @return {@link CacheManager}
	 */
	CacheManager getCacheManager();
	
	/**
	 * set CacheManager
	 * @param cm CacheManager
	 * @return void
	 */
	void setCacheManager(CacheManager cm);
	
	/**
	 * get all group from cache
	 * @return Set&lt;String&gt;
	 */
	Set<String> groupsFromCache();
	
	/**
	 * get all keys of group from cache
	 * @param group {@link String}
	 * @return Set&lt;String&gt;
	 */
	Set<String> keysFromCache(String group);
	
	/**
	 * get SQL from cache by giving group and key
	 * @param group {@link String}
	 * @param key {@link String}
	 * @return String
	 */
	String sqlFromCache(String group, String key);
	
	/**
	 * purge all caches
	 * @return void
	 */
	void purgeAllCache();
	
	/**
	 * purge cache of giving java bean class
	 * @param clazz {@link Class}
	 * @return void
	 */
	void purgeCache(Class<?> clazz);
	
	/**
	 * purge all caches except java bean caches.
	 * @return void
	 */
	void purgeOtherCache();
	
	/**
	 * purge cache of giving group
	 * @param group {@link String}
	 * @return void
	 */
	void purgeCache(String group);
	
	/**
	 * purge cache of giving group and key
	 * @param group {@link String}
	 * @param key {@link String}
	 * @return void
	 */
	void purgeCache(String group, String key);
	
	
	/**
	 * SQLLog stored and output to {@link DbEventHandler}
	 *
	 */
	public static class SQLLog {
		// SQL
		public String sql;
		// parameters
		public List<Object> args;
		// time cost of execute sql 
		public Long timeCost;
		// operate table name
		public String tableName;
		// result of execute
		public Number result;
		// data source
		public DataSource dataSource;
		// meta model
		public MetaModel metaModel;
		// meta data
		public MetaData metaData;
		
		/**
		 * Not set by the constructor, so it is false until assigned.
		 */
		public boolean isCache;
		
		/**
		 * init method
		 * @param sql
		 * @param args
		 * @param timeCost
		 * @param tableName
		 * @param result
		 * @param dataSource
		 */
		public SQLLog(String sql, List<Object> args, Long timeCost, String tableName, Number result, DataSource dataSource) {
			// metaModel, metaData and isCache keep their defaults here; set them afterwards.
			this.sql = sql;
			// The list reference is stored as given, so later changes to that list show in the
			// log.
			this.args = args;
			this.timeCost = timeCost;
			this.tableName = tableName;
			this.result = result;
			this.dataSource = dataSource;
		}
		/**
		 * setter of {@link #metaModel}
		 * @param metaModel
		 */
		public void setMetaModel(MetaModel metaModel) {
			this.metaModel = metaModel;
		}
		/**
		 * setter of {@link #metaData}
		 * @param metaData
		 */
		public void setMetaData(MetaData metaData) {
			this.metaData = metaData;
		}
		/**
		 * getter of {@link #dataSource}
		 * @return
		 */
		public DataSource getDataSource() {
			return dataSource;
		}
		/**
		 * setter of {@link #dataSource}
		 * @param dataSource
		 */
		public void setDataSource(DataSource dataSource) {
			this.dataSource = dataSource;
		}
	}
	
	/**
	 * all db event define in this
	 *
	 */
	public static class Event {
		/**
		 * Events reach handlers as plain strings; compare them with equals against these
		 * constants.
		 */
		public static final String INSERT = "insert";
		public static final String UPDATE = "update";
		public static final String REMOVE = "remove";
		public static final String QUERY = "query";
		public static final String EXECUTE = "execute";
	}
	
	
	/**
	 * Returned by callMetaData, callMultiMetaData and selectMetaData.
	 */
	public static class MetaData{
		public String catalog;
		public String schema;
		public String table;
		/**
		 * Starts empty rather than null.
		 */
		public List<Column> columns = new ArrayList<Column>();
		
		/**
		 * Column MetaData
		 *
		 */
		public static class Column{
			public String name;
			public String label;
			public String dataType;
			/**
			 * Zero when the size was never set.
			 */
			public int size;
			public String comment;
			
			@Override
			public String toString() {
				// Null fields print as null, e.g. Column [name=id, label=id, dataType=null,
				// size=0, comment=null].
				return new StringBuilder("Column [name=").append(name)
				.append(", label=").append(label)
				.append(", dataType=").append(dataType)
				.append(", size=").append(size)
				.append(", comment=").append(comment)
				.append("]").toString();
			}
		}

		@Override
		public String toString() {
			// Columns print through List.toString, each entry using Column.toString.
			return new StringBuilder("MetaData [catalog=").append(catalog)
					.append(", schema=").append(schema)
					.append(", table=").append(table)
					.append(", columns=").append(columns)
					.append("]").toString();
		}
	}
	
	/**
	 * Db event handler, custom.
	 *
	 */
	public interface DbEventHandler {
		/**
		 * execute when giving db event happen
		 * @param event {@link Event}
		 * @param sqlLog {@link SQLLog}
		 * @return void
		 */
		void on(String event, SQLLog sqlLog);
	}
	
	
	/**
	 * Sql Parameter
	 *
	 */
	public static abstract class SQLParam{
		/**
		 * Kind codes for paramType, set by the IN, OUT and INOUT constructors.
		 */
		protected static final byte PARAM_TYPE_IN = 1;
		protected static final byte PARAM_TYPE_OUT = 2;
		/**
		 * 3 equals IN | OUT (1 | 2), so a bit test for either code also matches INOUT.
		 */
		protected static final byte PARAM_TYPE_INOUT = 3;
		
		/**
		 * The SQLParam constructor is private, so only classes nested in Db can extend it. The
		 * subclass constructors are private too, so callers get instances only from the static
		 * factories.
		 */
		protected byte paramType ;
		/**
		 * Its meaning depends on the kind: the input for IN and INOUT, but the SQL type code for
		 * OUT.
		 */
		protected Object value;
		// SQL type code of an INOUT parameter (its value is the input)
		protected Integer dataType;
		

		/**
		 * init
		 * @param paramType
		 */
		private SQLParam(byte paramType) {
			this.paramType =paramType;
		}
		
	}
	

	/** 
	 * IN param
	 *
	 */
	public static class IN extends SQLParam{
		
		/**
		 * init
		 */
		private IN() {
			super(PARAM_TYPE_IN);
		}
		/**<pre>
		 * get IN SQLParam, 
		 * your procedure like this callPcd(${in}, ?)
		</pre>
		 * @param value
		 * @return
		 */
		public static SQLParam param(Object value) {
			// Any object, null included, is stored unchecked as the input.
			IN in = new IN();
			in.value = value;
			return in;
		}

	}
	
	/**
	 * InOut param
	 *
	 */
	public static class INOUT extends SQLParam{

		/**
		 * init
		 */
		private INOUT() {
			super(PARAM_TYPE_INOUT);
		}
		/**<pre>
		 * get INOUT SQLParam, 
		 * your procedure like this callPcd(?, ${inout}) and you want get some return data by this parm
		</pre>
		 * @param dataType
		 * @return
		 */
		public static SQLParam param(Integer dataType) {
			// A single Integer is taken as the type code and the input is null; pass both
			// arguments to supply an input.
			return param(null, dataType);
		}
		
		/**
		 * INOUT SQLParam with its input value
		 * @param value
		 * @param dataType
		 * @return
		 */
		public static SQLParam param(Object value, Integer dataType) {
			// Unlike OUT, the type code goes into dataType and value keeps the input.
			INOUT inout = new INOUT();
			inout.value = value;
			inout.dataType = dataType;
			return inout;
		}
		
		/**
		 * Each shortcut below sets only the java.sql.Types code and leaves the input null.
		 */
		public static SQLParam BIT() {
			return param(Types.BIT);
		}
		public static SQLParam TINYINT() {
			return param(Types.TINYINT);
		}
		public static SQLParam SMALLINT() {
			return param(Types.SMALLINT);
		}
		public static SQLParam INTEGER() {
			return param(Types.INTEGER);
		}
		public static SQLParam BIGINT() {
			return param(Types.BIGINT);
		}
		public static SQLParam FLOAT() {
			return param(Types.FLOAT);
		}
		public static SQLParam REAL() {
			return param(Types.REAL);
		}
		public static SQLParam DOUBLE() {
			return param(Types.DOUBLE);
		}
		public static SQLParam NUMERIC() {
			return param(Types.NUMERIC);
		}
		public static SQLParam DECIMAL() {
			return param(Types.DECIMAL);
		}
		public static SQLParam CHAR() {
			return param(Types.CHAR);
		}
		public static SQLParam VARCHAR() {
			return param(Types.VARCHAR);
		}
		public static SQLParam LONGVARCHAR() {
			return param(Types.LONGVARCHAR);
		}
		public static SQLParam DATE() {
			return param(Types.DATE);
		}
		public static SQLParam TIME() {
			return param(Types.TIME);
		}
		public static SQLParam TIMESTAMP() {
			return param(Types.TIMESTAMP);
		}
		public static SQLParam BINARY() {
			return param(Types.BINARY);
		}
		public static SQLParam VARBINARY() {
			return param(Types.VARBINARY);
		}
		public static SQLParam LONGVARBINARY() {
			return param(Types.LONGVARBINARY);
		}
		/**
		 * Declares Types.NULL as the type code; it does not mean a null input.
		 */
		public static SQLParam NULL() {
			return param(Types.NULL);
		}
		public static SQLParam REF() {
			return param(Types.REF);
		}
		public static SQLParam OTHER() {
			return param(Types.OTHER);
		}
		public static SQLParam JAVA_OBJECT() {
			return param(Types.JAVA_OBJECT);
		}
		public static SQLParam BLOB() {
			return param(Types.BLOB);
		}
		public static SQLParam CLOB() {
			return param(Types.CLOB);
		}
		public static SQLParam BOOLEAN() {
			return param(Types.BOOLEAN);
		}
		
	}
	
	/**
	 * OUT param 
	 *
	 */
	public static class OUT extends SQLParam{
		/**
		 * init
		 */
		private OUT() {
			super(PARAM_TYPE_OUT);
		}
		/**<pre>
		 * get OUT SQLParam, 
		 * your procedure like this callPcd(?, ${out}) and you want get some return data by this parm
		</pre>
		 * @param dataType
		 * @return
		 */
		public static SQLParam param(Integer dataType) {
			// The type code is kept in value and dataType stays null, the reverse of INOUT.
			OUT out = new OUT();
			out.value = dataType;
			return out;
		}
		
		/**
		 * These are the same type shortcuts as INOUT, each producing an OUT param.
		 */
		public static SQLParam BIT() {
			return param(Types.BIT);
		}
		public static SQLParam TINYINT() {
			return param(Types.TINYINT);
		}
		public static SQLParam SMALLINT() {
			return param(Types.SMALLINT);
		}
		public static SQLParam INTEGER() {
			return param(Types.INTEGER);
		}
		public static SQLParam BIGINT() {
			return param(Types.BIGINT);
		}
		public static SQLParam FLOAT() {
			return param(Types.FLOAT);
		}
		public static SQLParam REAL() {
			return param(Types.REAL);
		}
		public static SQLParam DOUBLE() {
			return param(Types.DOUBLE);
		}
		public static SQLParam NUMERIC() {
			return param(Types.NUMERIC);
		}
		public static SQLParam DECIMAL() {
			return param(Types.DECIMAL);
		}
		public static SQLParam CHAR() {
			return param(Types.CHAR);
		}
		public static SQLParam VARCHAR() {
			return param(Types.VARCHAR);
		}
		public static SQLParam LONGVARCHAR() {
			return param(Types.LONGVARCHAR);
		}
		public static SQLParam DATE() {
			return param(Types.DATE);
		}
		public static SQLParam TIME() {
			return param(Types.TIME);
		}
		public static SQLParam TIMESTAMP() {
			return param(Types.TIMESTAMP);
		}
		public static SQLParam BINARY() {
			return param(Types.BINARY);
		}
		public static SQLParam VARBINARY() {
			return param(Types.VARBINARY);
		}
		public static SQLParam LONGVARBINARY() {
			return param(Types.LONGVARBINARY);
		}
		public static SQLParam NULL() {
			return param(Types.NULL);
		}
		public static SQLParam REF() {
			return param(Types.REF);
		}
		public static SQLParam OTHER() {
			return param(Types.OTHER);
		}
		public static SQLParam JAVA_OBJECT() {
			return param(Types.JAVA_OBJECT);
		}
		public static SQLParam BLOB() {
			return param(Types.BLOB);
		}
		public static SQLParam CLOB() {
			return param(Types.CLOB);
		}
		public static SQLParam BOOLEAN() {
			return param(Types.BOOLEAN);
		}
		
	}
	
	/**
	 * db exception, unchecked
	 *
	 */
	public class DbException extends RuntimeException{
		/**
		 * Classes nested in an interface are implicitly static, so this needs no enclosing Db
		 * instance.
		 */
		private static final long serialVersionUID = 1L;

		public DbException(String err) {
			super(err);
		}
		public DbException(String err, Throwable cause) {
			super(err, cause);
		}
		
	}
	
}
