/*
 * Maps registered model classes to SQL and runs it through JdbcHelper on one DataSource, acting as
 * a data-access facade for plain objects. Models are looked up two ways: metaModels is keyed by
 * class name, and tableKeyConfig, built by init, is keyed by full table name and is matched as a
 * substring against raw SQL. Before doing any work, most operations compare the model's write or
 * read data-source key with dsKey and hand the call to the matching Db in otherDb. Cached reads
 * are stored under the group dsKey_className, or dsKey_other when a query spans several tables,
 * and writes purge those groups in finally blocks. Single statements are reported as SQLLog events
 * to the handlers and optionally to the logger, while batches go only to the logger.
 */
package net.quavadex.core.db;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.sql.DataSource;

import net.quavadex.core.ZWeb;
import net.quavadex.core.cache.CacheManager;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.annotation.LockTable;
import net.quavadex.core.db.annotation.SerialNumber;
import net.quavadex.core.db.annotation.Version;
import net.quavadex.core.db.config.DbEventHandlerImpl;
import net.quavadex.core.db.config.MetaModel;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.ioc.annotation.Resource;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

/**
 * A singleton that keeps mutable configuration in fields. Call init, or a constructor that runs
 * it, before any table-based lookup, because tableKeyConfig stays null until then. The cache,
 * handlers and delegate databases can be set later through the setters.
 */
@Resource(scope=Resource.Scope.singleton)
public class ZWebDb implements Db {
	/**
	 * A static logger, so every instance writes to the same logger. It is used by getDataSource,
	 * logSql and logBatchExecute.
	 */
	public static Logger logger = Logger.getLogger(ZWebDb.class.getName());
	
	/**
	 * When true, getDataSource logs each lookup and both log methods write formatted SQL. The
	 * DbEventHandlers in logSql are notified even when this is false.
	 */
	private boolean showLog = true;
	/**
	 * When false, cascadeSelect(List) loads relations one pojo at a time no matter how long the
	 * list is.
	 */
	private boolean isBatchCascade = true;
	/**
	 * The smallest list size that uses batched cascading. With the default of 10, a list of 9
	 * pojos runs one query per pojo and join field, while a list of 10 goes through
	 * batchCascadeSelect.
	 */
	private int batchCascadeThreshold = 10;
	/**
	 * Keyed by the fully qualified class name, as every lookup uses getName(). init replaces this
	 * placeholder map.
	 */
	private Config<String, MetaModel> metaModels = new MapConfig<String, MetaModel>(1);
	/**
	 * Full table name to model, used to route and cache raw SQL by finding table names inside the
	 * statement text. It is null until init runs, and addMetaModel assumes it already exists.
	 */
	private Map<String, MetaModel> tableKeyConfig = null;
	/**
	 * The name of this instance. It is compared with each model's read or write key to decide
	 * whether to delegate, and it prefixes every cache group name.
	 */
	private String dsKey = null;
	private DataSource dataSource = null;
	/**
	 * The other databases that calls are delegated to, keyed by data-source name. setOtherDb
	 * merges entries into this map, and getDb reads from it.
	 */
	private Map<String, Db> otherDb = new ConcurrentHashMap<String, Db>();
	private CacheManager cacheManager = null;
	private ZWebConfig config = null;
	/**
	 * A copy-on-write list, so logSql can iterate it while handlers are added from other threads.
	 * If it is still empty at the first logged statement, logSql adds a DbEventHandlerImpl.
	 */
	private List<DbEventHandler> handlers = new CopyOnWriteArrayList<DbEventHandler>();
	
	@Override
	public void setConfig(ZWebConfig config) {
		this.config = config;
	}

	/**
	 * Delegates to init, so the table index is ready as soon as construction finishes.
	 */
	public ZWebDb(String dsKey, DataSource ds, Config<String, MetaModel> metaModels){
		init(dsKey, ds, metaModels);
	}
	
	/**
	 * Rebuilds the table index from scratch out of the model entries. If two models report the
	 * same full table name, the one iterated last wins. The cache manager, handlers and otherDb
	 * are not touched here.
	 */
	public void init(String dsKey, DataSource ds, Config<String, MetaModel> metaModels){
		this.dsKey = dsKey;
		this.dataSource = ds;
		this.metaModels = metaModels;
		
		// A fresh map on each call, so tables from an earlier init do not survive a re-init.
		this.tableKeyConfig = new ConcurrentHashMap<String, MetaModel>();
		Iterator<Map.Entry<String, MetaModel>> it = this.metaModels.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, MetaModel> e = it.next();
			MetaModel mm = e.getValue();
			String table = mm.getFullTable();
			this.tableKeyConfig.put(table, mm);
		}
	}
	
	@Override
	public Db getDb(String dsKey){
		Db db = otherDb.get(dsKey);
		if(db == null){
			throw new DbException("dataSource->"+dsKey+" not found");
		}
		return db;
	}
	
	@Override
	public DataSource getDataSource(){
		DataSource ds = this.dataSource;
		
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		if(showLog){
			logger.info("get dataSource -> "+dsKey);
		}
		return ds;
	}
	
	@Override
	public Config<String, MetaModel> getMetaModels(){
		return this.metaModels;
	}
	
	@Override
	public MetaModel getMetaModel(Class<?> model){
		return this.metaModels.get(model.getName());
	}
	
	@Override
	public String getFullTable(Class<?> model){
		MetaModel mm = this.metaModels.get(model.getName());
		if(mm == null){
			return null;
		}
		return mm.getFullTable();
	}
	
	@Override
	public Number create(String table, Map<String, Object> map, String... columnNames) {
		DataSource ds = this.getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		boolean useCache = false;
		Class<?> type = null;
		String sql = null;
		Number idVal = null;
		List<Object> args = new ArrayList<Object>();
		long timeCost = 0;
		try{
			// An unregistered table leaves mm null, so no cache is purged and the insert still
			// runs.
			MetaModel mm = this.tableKeyConfig.get(table);
			if(mm != null){
				useCache = mm.useCache();
				type = mm.getType();
			}
			
			String fmt = "INSERT INTO %s(%s) VALUES(%s)";
			List<String> columnNameList = null;
			// Copied into a list only so that contains() can be used for the filter below.
			if(columnNames != null && columnNames.length > 0){
				columnNameList = new ArrayList<String>(Arrays.asList(columnNames));
			}
			
			StringBuilder columns = new StringBuilder();
			StringBuilder values = new StringBuilder();
			Set<String> cols = map.keySet();
			for (String col : cols) {
				Object val = map.get(col);
				if (columnNameList != null && !columnNameList.contains(col)) {
					continue;
				}
				
				if (val == null) {
					continue;
				}

				if (columns.length() > 0) {
					columns.append(",");
				}
				columns.append(col);

				if (values.length() > 0) {
					values.append(",");
				}
				values.append("?");

				args.add(val);
			}
			
			// The table and column names are formatted straight into the statement, and only the
			// values are bound as parameters.
			sql = String.format(fmt, table, columns.toString(), values.toString());
			
			List<Number> idSet = new ArrayList<Number>();
			long start = System.currentTimeMillis();
			Number id = JdbcHelper.execute(ds.getConnection(), sql, args.toArray());
			timeCost = System.currentTimeMillis() - start;
			idSet.add(id);
			
			// The single-element list just carries the one result. A null result becomes the
			// return value 0.
			idVal = idSet.get(0);
			if (idVal == null) {
				return 0;
			}
			
			return idVal;
		}catch(SQLException e){
			throw new DbException("创建数据失败",e);
		}finally{
			// The finally block also runs when the insert throws. In that case idVal is null and
			// timeCost is 0 in the logged SQLLog. Only the model's class group is purged here, not
			// the "other" group.
			if(useCache){
				if(getCacheManager() != null){
					purgeCache(type);
				}
			}
			
			SQLLog log = new SQLLog(sql, args, timeCost, table, idVal, ds);
			this.logSql("execute", log);
		}
	}
	
	@Override
	public Number create(Object pojo,String... fieldNames){
		DataSource ds = this.getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		MetaModel mm = null;
		boolean useCache = false;
		Number idVal = null;
		String sql = null;
		List<Object> args = new ArrayList<Object>();
		long timeCost = 0;
		
		try{
			// The throw happens inside try, so the finally block still logs. useCache is still
			// false at that point, so the cache branch that uses pojo is skipped.
			if(pojo == null){
				throw new DbException("pojo cant be null");
			}else{
				// The pojo's class must be registered, because mm is dereferenced right away when
				// the write data-source key is read.
				mm = this.metaModels.get(pojo.getClass().getName());
				
				String dsKey = mm.getWDataSource();
				// A non-blank write key naming another database sends the whole call there. That
				// database then logs and purges its own caches.
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					return this.getDb(dsKey).create(pojo, fieldNames);
				}
				
				String fmt = "INSERT INTO %s(%s) VALUES(%s)";
				ReflectUtil ru = ReflectUtils.get(pojo.getClass());

				List<String> fieldNameList = null;
				// When fieldNames is given, it limits the plain columns. Timestamp, version and
				// serial-number fields set mustContinue below and are written even when not
				// listed.
				if(fieldNames != null && fieldNames.length > 0){
					fieldNameList = new ArrayList<String>(Arrays.asList(fieldNames));
				}
				StringBuilder columns = new StringBuilder();
				StringBuilder values = new StringBuilder();
				
				// These lists run in parallel, with one entry per serial-number field in field
				// order. Index i in the transaction reads the matching prefix, query, start,
				// length, argument slot and field name.
				boolean needHandleSerialNumberField = false;
				String lockSql = null;
				String updatelockSql = null;
				List<String> selectMaxSNSqls = new ArrayList<String>();
				List<Integer> snArgIndex = new ArrayList<Integer>();
				List<String> snFieldNames = new ArrayList<String>();
				List<String> snPrefixs = new ArrayList<String>();
				List<Long> snStarts = new ArrayList<Long>();
				List<Integer> snLengths = new ArrayList<Integer>();
				// Counts the placeholders added so far, so it equals args.size() and marks where
				// the next value lands.
				int argIndex = 0;
				for(int i=0, size=mm.getInsertableFields().size(); i<size; i++){
					MetaModel.MetaField mf = mm.getInsertableFields().get(i);
					String fieldName = mf.getFieldName();
					String col= mf.getColumnName();
					boolean mustContinue = false;
					
					boolean containsSN = false;
					// Checks whether the current field is itself a serial-number field. This
					// decides both whether the id column is skipped and whether a serial number is
					// generated.
					for(MetaModel.MetaField snf : mm.getSerialNumberFields()){
						if(fieldName.equals(snf.getFieldName())){
							containsSN = true;
							break;
						}
					}
					
					// The id column is left out, so the database supplies the key, whenever the
					// model has a serial-number field list and the id is not one of them. If that
					// list is null, the id is written like any other field.
					if(mm.getIdField() != null && fieldName.equals(mm.getIdField().getFieldName())){
						if(mm.getSerialNumberFields() != null && !containsSN){
							continue;
						}
					}
					
					// Reads the pojo's current value first. The branches below may replace it.
					Object val = ru.invoke(pojo, ru.getGetter(fieldName));

					// Creation and last-modified fields are always set to now on insert, whatever
					// the pojo holds. The Java type is chosen by the field's type name: Date,
					// sql.Date, Timestamp or epoch millis for long/Long. Any other type gets a
					// 14-digit yyyyMMddHHmmss string.
					if (
						(mm.getLastModifiedField() != null && fieldName.equals(mm.getLastModifiedField().getFieldName())) ||
						(mm.getCreationTimeField() != null && fieldName.equals(mm.getCreationTimeField().getFieldName()))
					) {
						if (Date.class.getName().equals(mf.getType())) {
							val = new java.util.Date();
						} else if (java.sql.Date.class.getName().equals(mf.getType())) {
							val = new java.sql.Date(new java.util.Date().getTime());
						} else if (Timestamp.class.getName().equals(mf.getType())) {
							val = new java.sql.Timestamp(new java.util.Date().getTime());
						} else if ("long".equals(mf.getType()) || Long.class.getName().equals(mf.getType())) {
							val = new java.util.Date().getTime();
						} else {
							val = CommonUtil.getNowTime("yyyyMMddHHmmss");
						}
						mustContinue = true;
					} else if (
						(mm.getVersionField() != null && fieldName.equals(mm.getVersionField().getFieldName()))
					) {
						// The version column starts at the @Version start value, ignoring anything
						// the pojo set.
						Version versionAnn = ru.getField(fieldName).getAnnotation(Version.class);
						val = versionAnn.start();
						mustContinue = true;
					} else if(val == null && (mm.getSerialNumberFields() != null && containsSN)) {
						SerialNumber snAnn = mf.getSerialNumber();
						int snLength = snAnn.length();
						long snStart = snAnn.start();
						String snPrefix = snAnn.prefix();
						// Rules for resolving the prefix. An empty prefix becomes today's
						// yyyyMMdd. "$fields.x" becomes the value of getter x, and "$methods.m"
						// becomes the result of method m. Otherwise, the first ${fields.x}
						// placeholder is replaced, or, only when there is none, the first
						// ${methods.m} placeholder. For example, "ORD-${fields.shop}-" with shop =
						// 7 becomes "ORD-7-". A null value or a missing method throws DbException.
						if(snPrefix == null || (snPrefix != null && snPrefix.equals(""))) {
							snPrefix = CommonUtil.getNowTime("yyyyMMdd");
						} else if(snPrefix != null && snPrefix.startsWith("$fields.")) {
							String tmpField = snPrefix.replace("$fields.", "");
							Object _val = ru.invoke(pojo, ru.getGetter(tmpField));
							if(_val == null) {
								throw new DbException("@SerialNumber.prefix->"+snPrefix+" is null");
							} else {
								snPrefix = String.valueOf(_val);
							}
						} else if(snPrefix != null && snPrefix.startsWith("$methods.")) {
							String methodName = snPrefix.replace("$methods.", "");
							Method m = ru.getMethod(methodName);
							if(m == null) {
								throw new DbException("@SerialNumber.prefix->"+snPrefix+" can not found the method");
							}
							
							Object _val = ru.invoke(pojo, m);
							if(_val == null) {
								throw new DbException("@SerialNumber.prefix->"+snPrefix+" is null");
							} else {
								snPrefix = String.valueOf(_val);
							}
						} else if(snPrefix != null) {
							// The pattern is greedy, so with several closing braces the match runs
							// to the last one.
							String fieldRef = CommonUtil.findOneByRegex(snPrefix, "\\$\\{fields\\..*\\}");
							if(CommonUtil.isNotBlank(fieldRef)) {
								String tmpField = fieldRef.replace("${fields.", "").replace("}", "");
								Object _val = ru.invoke(pojo, ru.getGetter(tmpField));
								if(_val == null) {
									throw new DbException("@SerialNumber.prefix->"+snPrefix+" is null");
								} else {
									snPrefix = snPrefix.replace(fieldRef, String.valueOf(_val));
								}
							} else {
								String methodRef = CommonUtil.findOneByRegex(snPrefix, "\\$\\{methods\\..*\\}");
								if(CommonUtil.isNotBlank(methodRef)) {
									String methodName = methodRef.replace("${methods.", "").replace("}", "");
									Method m = ru.getMethod(methodName);
									if(m == null) {
										throw new DbException("@SerialNumber.prefix->"+snPrefix+" can not found the method");
									}
									Object _val = ru.invoke(pojo, m);
									if(_val == null) {
										throw new DbException("@SerialNumber.prefix->"+snPrefix+" is null");
									} else {
										snPrefix = snPrefix.replace(methodRef, String.valueOf(_val));
									}
								}
							}
						}
						
						// The prefix is still resolved first, so the lookups above can still
						// throw. With an empty prefix, the max query's LIKE pattern becomes just
						// "%", which matches every row.
						if(snAnn.ignorePrefix()) {
							snPrefix = "";
						}
						snPrefixs.add(snPrefix);
						
						// A lock table name without a dot is qualified with the model's catalog,
						// so it resolves in the same catalog as the data table.
						LockTable lockTableAnn = snAnn.lockTable();
						String lockTable = lockTableAnn.name();
						if(!lockTable.contains(".") && !CommonUtil.isBlank(mm.getCatalog())) {
							lockTable = mm.getCatalog()+"."+lockTable;
						}
						String lockColumn = lockTableAnn.column();
						
						String _fmt = "select %s from %s where %s = '%s' for update";
						// Selects the lock row whose lock column holds this model's full table
						// name. FOR UPDATE keeps it locked until the surrounding transaction ends,
						// which serializes concurrent serial-number inserts on the same table.
						lockSql = String.format(_fmt, lockColumn, lockTable, lockColumn, mm.getFullTable());
						
						// the prefix is bound as a parameter, it may come from the pojo's values
						String selectMaxSNSql = String.format("select max(REPLACE(%s,?,'')+0) from %s where %s like ?",
								col, mm.getFullTable(), col);
						
						// The query strips the prefix from the column and adds 0 to make it
						// numeric. For example, with prefix "ORD-7-" and stored values
						// "ORD-7-0005" and "ORD-7-0012", max returns 12. This relies on a database
						// that turns strings into numbers under +0.
						selectMaxSNSqls.add(selectMaxSNSql);
						needHandleSerialNumberField = true;
						// Writes the table name back over itself. This takes a write lock on the
						// lock row in addition to the FOR UPDATE read.
						updatelockSql = String.format("update %s set %s = '%s' where %s = '%s'", lockTable, lockColumn, mm.getFullTable(), lockColumn, mm.getFullTable());
						// An empty string holds the argument slot until the transaction computes
						// the real value. Because it is non-null, it also passes the nullUpdatable
						// check below.
						val = "";
						
						// Records the slot before argIndex is incremented, so it points at the
						// placeholder this field is about to add.
						snArgIndex.add(argIndex);
						snStarts.add(snStart);
						snLengths.add(snLength);
						snFieldNames.add(fieldName);
						mustContinue = true;
					} else if (
						(mf.getType().equals(JoinType.ManyToOne.toString()) || mf.getType().equals(JoinType.OneToOne.toString())) && val != null
					) {
						ReflectUtil _ru = ReflectUtils.get(val.getClass());
						val = _ru.invoke(val, _ru.getGetter(mf.getReference().getFieldName()));
					}

					// A field is written if it was forced above, if there is no filter, or if it
					// is in the filter. Null values are then dropped unless the field is
					// nullUpdatable, so the column list can differ from pojo to pojo.
					if (mustContinue || fieldNameList == null || fieldNameList.contains(fieldName)) {
						boolean nullUpd = mf.getNullUpdatable();
						if(!nullUpd && val == null) {
							continue;
						}

						if (columns.length() > 0) {
							columns.append(",");
						}
						columns.append(col);

						if (values.length() > 0) {
							values.append(",");
						}
						values.append("?");

						args.add(val);
						argIndex++;
					}
				}
				useCache = mm.useCache();
				// The column list comes only from fields that passed the checks above. The
				// placeholders and args were added in the same order.
				sql = String.format(fmt, mm.getFullTable(), columns.toString(), values.toString());
				
				List<Number> idSet = new ArrayList<Number>();
				// Final copies, so the anonymous Transaction can capture them.
				final String _sql = sql;
				final String locksql = lockSql;
				final String updatesql = updatelockSql;
				List<Object> snSet = new ArrayList<Object>();
				long start = System.currentTimeMillis();
				if(needHandleSerialNumberField) {
					// serial numbers are computed under a lock row, inside one transaction
					Transactions.execute(new Transaction() {
						@Override
						public void run() throws Throwable {
							// The order matters. The lock row is read FOR UPDATE and touched
							// before any max is read, so a second insert on the same table waits
							// here until this transaction's INSERT has committed and its number is
							// visible.
							ZWebDb.this.selectOneWithoutCache(String.class, locksql);
							ZWebDb.this.execute(updatesql);
							for(int i=0, size=selectMaxSNSqls.size(); i<size; i++) {
								String selectMaxSql = selectMaxSNSqls.get(i);
								String prefix = snPrefixs.get(i);
								String numStr = ZWebDb.this.selectOneWithoutCache(String.class, selectMaxSql, prefix, prefix+"%");
								long snStart = snStarts.get(i);
								// A serial number starts from the annotation's start value when no
								// matching row exists. Otherwise it starts from the stored
								// maximum, converted through double and then intValue. The result
								// is then incremented: start 0 with no rows gives 1, and a max of
								// 12 gives 13.
								long number = snStart;
								if(numStr != null) {
									Number d = CommonUtil.toDouble(numStr);
									if(d != null) {
										number = d.intValue();
									}
								}
								number ++;
								
								int snLength = snLengths.get(i);
								StringBuilder zero = new StringBuilder("");
								// Left-pads with zeros to snLength. Length 4 and number 13 give
								// "0013". A number already longer than snLength, such as 12345, is
								// kept whole, and a length of 0 or less disables padding.
								if(snLength > 0) {
									int length = snLength - String.valueOf(number).length();
									if(length > 0) {
										for(int zeroIdx=0; zeroIdx<length; zeroIdx++) {
											zero.append("0");
										}
									}
								}
								String val = new StringBuilder(String.valueOf(prefix)).append(zero.toString()).append(number).toString();
								// Replaces the empty-string placeholder at the recorded slot, so
								// the INSERT below binds the generated value.
								args.set(snArgIndex.get(i), val);
								snSet.add(val);
							}
							// Runs inside the same transaction as the lock, so the new number is
							// committed together with the lock release.
							Number id = JdbcHelper.execute(ds.getConnection(), _sql, args.toArray());
							idSet.add(id);
						}
					});
				} else {
					Number id = JdbcHelper.execute(ds.getConnection(), sql, args.toArray());
					idSet.add(id);
				}
				
				// In the serial-number case, the measured time includes the lock, the max queries
				// and the insert.
				timeCost = System.currentTimeMillis() - start;
				idVal = idSet.get(0);
				// A null generated key returns 0 before any write-back, so serial numbers
				// generated in that case are not copied into the pojo either.
				if (idVal == null) {
					return 0;
				} else {
					if (mm.getIdField() != null){
						try{
							// The id is injected as its string form. Injection errors are printed
							// and swallowed, so the insert still counts as successful.
							ClassUtil.injectFieldValue(pojo, mm.getIdField().getFieldName(), new String[]{String.valueOf(idVal)});
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
					
					if(!snFieldNames.isEmpty()) {
						// snSet was filled in the same order as snFieldNames, so index snIdx pairs
						// each field with its generated value.
						for(int snIdx=0; snIdx<snFieldNames.size(); snIdx++) {
							String fieldName = snFieldNames.get(snIdx);
							Object val = snSet.get(snIdx);
							try{
								ClassUtil.injectFieldValue(pojo, fieldName, new String[]{String.valueOf(val)});
							}catch(Throwable e){
								e.printStackTrace();
							}
						}
					}
				}

				return idVal;
			}
		}catch(SQLException e){
			throw new DbException("创建数据失败",e);
		}finally{
			if (useCache) {
				// Purges both the class's group and the shared "other" group, because cached
				// multi-table queries may include this table.
				if(getCacheManager() != null){
					String group = pojo.getClass().getName();
					purgeCache(this.dsKey+"_"+group);
					purgeOtherCache();
				}
			}
			
			String tableName = "";
			if(mm != null){
				tableName = mm.getFullTable();
			}
			SQLLog log = new SQLLog(sql, args, timeCost, tableName, idVal, ds);
			this.logSql("insert", log);
		}
	}
	
	@Override
	public Number[] batchCreate(Object[] pojos,String... fieldNames){
		boolean useCache = false;
		
		try{
			// A null or empty array returns null and runs nothing.
			if(pojos == null || pojos.length == 0){
				return null;
			}
			
			// The first pojo's model is used for all of them, so the array is expected to hold a
			// single registered class.
			MetaModel mm = this.metaModels.get(pojos[0].getClass().getName());
			
			String dsKey = mm.getWDataSource();
			if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
				return this.getDb(dsKey).batchCreate(pojos, fieldNames);
			}
			
			// useCache is set only after the empty check. This means the finally block reaches
			// pojos[0] only for non-empty arrays.
			useCache = mm.useCache();
			String fmt = "INSERT INTO %s(%s) VALUES(%s)";
			List<String> sqls = new ArrayList<String>(pojos.length);
			List<Object[]> argList = new ArrayList<Object[]>(pojos.length);
			Number[] r = new Number[pojos.length];
			for(int i=0, size=pojos.length; i<size; i++){
				Object pojo = pojos[i];
				ReflectUtil ru = ReflectUtils.get(pojo.getClass());

				List<String> fieldNameList = null;
				if(fieldNames != null && fieldNames.length > 0){
					fieldNameList = new ArrayList<String>(Arrays.asList(fieldNames));
				}

				List<Object> args = new ArrayList<Object>();
				
				StringBuilder columns = new StringBuilder();
				StringBuilder values = new StringBuilder();
				
				//序列号不批量处理
				if(!(mm.getSerialNumberFields() == null || mm.getSerialNumberFields().isEmpty())) {
					// The model is the same for every pojo, so either all pojos go through create
					// one by one or none do. Returning at the last index keeps the batch step from
					// running with an empty sqls list.
					r[i] = create(pojo, fieldNames);
					if((i + 1) >= pojos.length) {
						return r;
					}
					continue;
				}
				
				// This differs from create in three ways. The field filter is applied before the
				// forced fields, so timestamp and version fields not named in fieldNames are left
				// out. The id column is not skipped. An unknown timestamp type keeps the pojo's
				// own value.
				for(MetaModel.MetaField mf : mm.getInsertableFields()){
					String fieldName = mf.getFieldName();
					
					if(fieldNameList != null && !fieldNameList.contains(fieldName)){
						continue;
					}
					
					Object val = ru.invoke(pojo, ru.getGetter(fieldName));
					if (
						(mm.getLastModifiedField() != null && fieldName.equals(mm.getLastModifiedField().getFieldName())) ||
						(mm.getCreationTimeField() != null && fieldName.equals(mm.getCreationTimeField().getFieldName()))
					) {
						if (Date.class.getName().equals(mf.getType())) {
							val = new java.util.Date();
						} else if (java.sql.Date.class.getName().equals(mf.getType())) {
							val = new java.sql.Date(new java.util.Date().getTime());
						} else if (Timestamp.class.getName().equals(mf.getType())) {
							val = new java.sql.Timestamp(new java.util.Date().getTime());
						} else if ("long".equals(mf.getType()) || Long.class.getName().equals(mf.getType())) {
							val = new java.util.Date().getTime();
						}
					} else if (
						(mm.getVersionField() != null && fieldName.equals(mm.getVersionField().getFieldName()))
					) {
						Version versionAnn = ru.getField(fieldName).getAnnotation(Version.class);
						val = versionAnn.start();
					} else if (
						(mf.getType().equals(JoinType.ManyToOne.toString()) || mf.getType().equals(JoinType.OneToOne.toString()))
						&& val != null
					) {
						ReflectUtil _ru = ReflectUtils.get(val.getClass());
						val = _ru.invoke(val, _ru.getGetter(mf.getReference().getFieldName()));
					}
					//字段可否为空，
					boolean nullUpd = mf.getNullUpdatable();
					if(!nullUpd && val == null) {
						continue;
					}
					
					String col= mf.getColumnName();
					if(columns.length() > 0){
						columns.append(",");
					}
					columns.append(col);
					
					if(values.length() > 0){
						values.append(",");
					}
					values.append("?");
					
					args.add(val);
				}
				
				// Rows built from pojos with different null fields produce different column lists.
				// batchExecuteRows checks whether they can still share one batch.
				String _sql = String.format(fmt, mm.getFullTable(), columns.toString(), values.toString());
				sqls.add(_sql);
				argList.add(args.toArray(new Object[0]));
			}
			
			Object[][] args = new Object[argList.size()][];
			for(int i=0; i<argList.size(); i++){
				args[i] = argList.get(i);
			}
			// The DataSource is fetched only after all SQL has been built, so reflection errors
			// surface before any statement runs.
			DataSource ds = getDataSource();
			if(ds == null){
				throw new DbException("dataSource->"+mm.getWDataSource()+" not found");
			}
			
			Number[] idVals = null;
			long timeCost = 0;
			// Logging sits in a finally block, so a failed batch is still written with idVals
			// null. sqls.get(0) stands in for the whole batch.
			try {
				long start = System.currentTimeMillis();
				idVals = batchExecuteRows(ds, sqls, args);
				timeCost = System.currentTimeMillis() - start;
			} finally {
				logBatchExecute(sqls.get(0), idVals, timeCost, args);
			}
			
			if(idVals == null){
				return null;
			}
			
			for(int i=0, size=idVals.length; i<size; i++){
				// Rows without a generated key are skipped. The position in idVals matches the
				// position in pojos.
				if(idVals[i] == null){
					continue;
				}
				long idVal = idVals[i].longValue();
				Object pojo = pojos[i];
				
				if (mm.getIdField() == null) {
					continue;
				}

				try{
					ClassUtil.injectFieldValue(pojo, mm.getIdField().getFieldName(), new String[]{String.valueOf(idVal)});
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
			
			return idVals;
		}catch(SQLException e){
			throw new DbException("",e);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					String group = pojos[0].getClass().getName();
					purgeCache(this.dsKey+"_"+group);
					purgeOtherCache();
				}
			}
		}
	}
	
	@Override
	public Number update(String table, Map<String, Object> map, String... columnNames) {
		// the row whose @Id column (from the table's model) holds the map's value
		String idColumn = this.tableKeyConfig.get(table).getIdField().getColumnName();
		return updateColumnsByWhere(table, map, columnNames, idColumn + " = ?", map.get(idColumn));
	}
	
	@Override
	public Number updateByWhere(String table, Map<String, Object> map, String where, Object ... _args) {
		return updateColumnsByWhere(table, map, null, where, _args);
	}
	
	@Override
	public Number updateColumnsByWhere(String table, Map<String, Object> map, String[] columnNames, String where, Object ... _args) {
		DataSource ds = this.getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		boolean useCache = false;
		Class<?> type = null;
		String sql = null;
		Number idVal = null;
		List<Object> args = new ArrayList<Object>();
		long timeCost = 0;
		try{
			// An unregistered table means no cache purge. The update still runs.
			MetaModel mm = this.tableKeyConfig.get(table);
			if(mm != null){
				useCache = mm.useCache();
				type = mm.getType();
			}
			
			String fmt = "UPDATE %s SET %s";
			List<String> columnNameList = null;
			if(columnNames != null && columnNames.length > 0){
				columnNameList = new ArrayList<String>(Arrays.asList(columnNames));
			}
			
			StringBuilder columns = new StringBuilder();
			StringBuilder values = new StringBuilder();
			Set<String> cols = map.keySet();
			for (String col : cols) {
				Object val = map.get(col);
				if (columnNameList != null && !columnNameList.contains(col)) {
					continue;
				}
				if (val == null) {
					continue;
				}

				if (columns.length() > 0) {
					columns.append(", ");
				}
				columns.append(col).append(" = ?");

				if (values.length() > 0) {
					values.append(",");
				}
				values.append("?");

				args.add(val);
			}
			
			sql = String.format(fmt, table, columns.toString(), values.toString());
			
			// With a blank where, no WHERE clause is added and _args are dropped, so the statement
			// applies to every row of the table.
			if (CommonUtil.isNotBlank(where)) {
				sql = sql + " WHERE "+where;
				if (_args != null) {
					for (Object arg : _args) {
						args.add(arg);
					}
				}
			}
			
			List<Number> idSet = new ArrayList<Number>();
			long start = System.currentTimeMillis();
			Number id = JdbcHelper.execute(ds.getConnection(), sql, args.toArray());
			timeCost = System.currentTimeMillis() - start;
			idSet.add(id);
			
			// Same single-result pattern as create: a null result from JdbcHelper becomes 0.
			idVal = idSet.get(0);
			if (idVal == null) {
				return 0;
			}
			
			return idVal;
		}catch(SQLException e){
			throw new DbException("批量创建数据失败",e);
		}finally{
			if(useCache){
				if(getCacheManager() != null){
					purgeCache(type);
				}
			}
			
			SQLLog log = new SQLLog(sql, args, timeCost, table, idVal, ds);
			this.logSql("update", log);
		}
	}
	
	@Override
	public int update(Object pojo, String... fields) {
		return updateFieldsByWhere(pojo, fields, null);
	}
	
	@Override
	public int updateByWhere(Object pojo, String where, Object ... args) {
		return updateFieldsByWhere(pojo, null, where, args);
	}
	
	@Override
	public int updateFieldsByWhere(Object pojo, String[] fieldNames, String where, Object ... _args){
		DataSource ds = this.getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		MetaModel mm = null;
		boolean useCache = false;
		String sql = null;
		List<Object> args = new ArrayList<Object>();
		Number rs = null;
		long timeCost = 0;
		try{
			if(pojo == null){
				throw new DbException("pojo can not be null");
			}else{
				// Like create, this expects a registered class and uses the model's write data
				// source for delegation.
				mm = this.metaModels.get(pojo.getClass().getName());
				String dsKey = mm.getWDataSource();
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					return this.getDb(dsKey).updateFieldsByWhere(pojo, fieldNames, where, _args);
				}
				
				String fmt = "UPDATE %s SET %s WHERE %s = ?";
				ReflectUtil ru = ReflectUtils.get(pojo.getClass());
				
				// An update needs both an @Id field and a non-null id value. Either one missing
				// throws DbException before any SQL is built.
				if (mm.getIdField() == null) {
					throw new DbException(pojo+" can not found @Id field");
				}
				
				Object idValue = ru.invoke(pojo, ru.getGetter(mm.getIdField().getFieldName()));
				if(idValue == null){
					throw new DbException(pojo+"'s @Id field is null.");
				}
				
				List<String> fieldNameList = null;
				if(fieldNames != null && fieldNames.length > 0){
					fieldNameList = new ArrayList<String>(Arrays.asList(fieldNames));
				}
				StringBuilder columns = new StringBuilder();
				String checkedVersion = null;
				// Only updatable fields are considered. Fields outside fieldNames are skipped,
				// except last-modified and version, which are always written.
				for(MetaModel.MetaField mf : mm.getUpdatableFields()){
					String fieldName = mf.getFieldName();
					String columnName = mf.getColumnName();
					boolean mustContinue = false;
					
					Method getter = ru.getGetter(fieldName);
					Object val = ru.invoke(pojo, getter);
					// Only the last-modified field is refreshed. The creation time is not in this
					// branch, so it keeps whatever the pojo holds.
					if (
						mm.getLastModifiedField() != null && fieldName.equals(mm.getLastModifiedField().getFieldName())
					) {
						if (Date.class.getName().equals(mf.getType())) {
							val = new java.util.Date();
						} else if(java.sql.Date.class.getName().equals(mf.getType())) {
							val = new java.sql.Date(new java.util.Date().getTime());
						} else if(Timestamp.class.getName().equals(mf.getType())) {
							val = new java.sql.Timestamp(new java.util.Date().getTime());
						} else if ("long".equals(mf.getType()) || Long.class.getName().equals(mf.getType())) {
							val = new java.util.Date().getTime();
						} else {
							val = CommonUtil.getNowTime("yyyyMMddHHmmss");
						}
						mustContinue = true;
					} else if (
						(mm.getVersionField() != null && fieldName.equals(mm.getVersionField().getFieldName()))
					) {
						// Reads the stored version through selectOne, the cached read path for
						// this type. If the pojo's version is set and differs from a non-blank
						// stored version, this is a conflict unless the db config's
						// ignore_version_conflict or the pojo's ignore field is true. The new
						// value is the stored version plus the increment: stored "3" with
						// increment 1 writes 4 and adds "and version = ?" bound to "3".
						String _sql = String.format("select %s from %s where %s = ?", columnName, mm.getFullTable(), mm.getIdField().getColumnName());
						String version = selectOne(String.class, _sql, idValue);
						if (CommonUtil.isNotBlank(version) && val != null && !version.equals(String.valueOf(val))) {
							// 系统默认设置
							Boolean ignore = config.getDbConfig().getBoolean("ignore_version_conflict", false);
							if (!ignore) {
								// 注解
								if(mm.getIgnoreVersionConflictField() != null) {
									// The ignore field's getter must return a Boolean. A null
									// result counts as not ignored.
									ignore = (Boolean)ru.invoke(pojo, ru.getGetter(mm.getIgnoreVersionConflictField().getFieldName()));
								}
								if (ignore == null || !ignore) {
									throw new VersionConflictException();
								}
							}
						}
						if (CommonUtil.isNotBlank(version) && version.equals(String.valueOf(val))) {
							// the row is updated only while it still has the version read here
							checkedVersion = version;
						}
						Version versionAnn = ru.getField(fieldName).getAnnotation(Version.class);
						// A blank stored version, for example a row inserted without one, restarts
						// at the annotation's start value instead of adding the increment.
						if(CommonUtil.isBlank(version)) {
							val = versionAnn.start();
						} else {
							val = CommonUtil.add(version, versionAnn.increment());
						}
						
						mustContinue = true;
					}
					// mustContinue exempts the forced fields from the field filter, but not from
					// the null check below.
					if (!mustContinue && fieldNameList != null && !fieldNameList.contains(fieldName)) {
						continue;
					}

					boolean nullUpd = mf.getNullUpdatable();
					if(!nullUpd && val == null) {
						continue;
					}
					
					String col= mf.getColumnName();
					if(columns.length() > 0){
						columns.append(", ");
					}
					columns.append(col).append(" = ?");
					
					// For join fields, the related object's referenced value is bound, and null is
					// bound when there is no related object. The null check above has already
					// removed null values for fields that are not nullUpdatable.
					if (mf.getType().equals(JoinType.ManyToOne.toString()) || mf.getType().equals(JoinType.OneToOne.toString())) {
						if (val != null) {
							ReflectUtil _ru = ReflectUtils.get(val.getClass());
							Object _val = _ru.invoke(val, _ru.getGetter(mf.getReference().getFieldName()));
							
							args.add(_val);
						}else{
							args.add(null);
						}
					} else {
						args.add(val);
					}
				}
				
				useCache = mm.useCache();
				// The id argument must come right after the SET arguments, because the format
				// places "WHERE id = ?" after them.
				args.add(idValue);
				sql = String.format(fmt, mm.getFullTable(), columns.toString(), mm.getIdField().getColumnName());
				if (checkedVersion != null) {
					sql += " and " + mm.getVersionField().getColumnName() + " = ?";
					args.add(checkedVersion);
				}
				
				long start = System.currentTimeMillis();
				if(!CommonUtil.isBlank(where)) {
					// The caller's condition is wrapped in parentheses, so an OR inside it cannot
					// widen the id match.
					sql += " and ("+where+")";
					args.addAll(Arrays.asList(_args));
				}
				
				rs = JdbcHelper.execute(ds.getConnection(), sql, args.toArray());
				timeCost = System.currentTimeMillis() - start;
				// A null result returns 0 without the version check.
				if(rs == null){
					return 0;
				}
				// The conflict is raised only when there was no extra where. With a caller
				// condition, zero rows may just mean that condition failed.
				if (rs.intValue() == 0 && checkedVersion != null && CommonUtil.isBlank(where)) {
					// another update changed the version after it was read
					throw new VersionConflictException();
				}
				
				return rs.intValue();
			}
		}catch(SQLException e){
			throw new DbException("",e);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					String group = pojo.getClass().getName();
					purgeCache(this.dsKey+"_"+group);
					purgeOtherCache();
				}
			}
			
			String tableName = "";
			if(mm != null){
				tableName = mm.getFullTable();
			}
			SQLLog log = new SQLLog(sql, args, timeCost, tableName, rs, ds);
			this.logSql("update", log);
		}
	}

	@Override
	public int[] batchUpdate(Object[] pojos, String... fields) {
		return this.batchUpdateFieldsByWhere(pojos, fields, null);
	}

	public int[] batchUpdateByWhere(Object[] pojos, String where, Object... args) {
		return this.batchUpdateFieldsByWhere(pojos, null, where, args);
	}

	/**
	 * The batch form of updateFieldsByWhere. Each pojo gets its own UPDATE with the same id,
	 * version and join handling, and the statements run through batchExecuteRows. Row counts are
	 * returned per pojo.
	 */
	public int[] batchUpdateFieldsByWhere(Object[] pojos, String[] fieldNames, String where, Object... aArgs) {
		boolean useCache = false;
		try{
			if(pojos == null || pojos.length == 0){
				return null;
			}
			
			MetaModel mm = this.metaModels.get(pojos[0].getClass().getName());
			String dsKey = mm.getWDataSource();
			if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
				// The delegate is cast to ZWebDb to reach this method, so the Db registered under
				// that key must be a ZWebDb.
				return ((ZWebDb) this.getDb(dsKey)).batchUpdateFieldsByWhere(pojos, fieldNames, where, aArgs);
			}
			
			String fmt = "UPDATE %s SET %s WHERE %s = ?";
			List<String> sqls = new ArrayList<String>(pojos.length);
			List<Object[]> argList = new ArrayList<Object[]>(pojos.length);
			for(Object pojo : pojos){
				ReflectUtil ru = ReflectUtils.get(pojo.getClass());
				
				if (mm.getIdField() == null) {
					throw new DbException(pojo+" can not found @Id field");
				}
				
				Object idValue = ru.invoke(pojo, ru.getGetter(mm.getIdField().getFieldName()));
				if(idValue == null){
					throw new DbException(pojo+"'s @Id field is null.");
				}
				
				List<String> fieldNameList = null;
				if(fieldNames != null && fieldNames.length > 0){
					fieldNameList = new ArrayList<String>(Arrays.asList(fieldNames));
				}

				List<Object> args = new ArrayList<Object>();
				
				StringBuilder columns = new StringBuilder();
				String checkedVersion = null;
				for(MetaModel.MetaField mf : mm.getUpdatableFields()){
					String fieldName = mf.getFieldName();
					String columnName = mf.getColumnName();
					boolean mustContinue = false;
					
					Object val = ru.invoke(pojo, ru.getGetter(fieldName));
					if (
						mm.getLastModifiedField() != null && fieldName.equals(mm.getLastModifiedField().getFieldName())
					) {
						if (Date.class.getName().equals(mf.getType())) {
							val = new java.util.Date();
						} else if(java.sql.Date.class.getName().equals(mf.getType())) {
							val = new java.sql.Date(new java.util.Date().getTime());
						} else if(Timestamp.class.getName().equals(mf.getType())) {
							val = new java.sql.Timestamp(new java.util.Date().getTime());
						} else if ("long".equals(mf.getType()) || Long.class.getName().equals(mf.getType())) {
							val = new java.util.Date().getTime();
						} else {
							val = CommonUtil.getNowTime("yyyyMMddHHmmss");
						}
						mustContinue = true;
					} else if (
						(mm.getVersionField() != null && fieldName.equals(mm.getVersionField().getFieldName()))
					) {
						String _sql = String.format("select %s from %s where %s = ?", columnName, mm.getFullTable(), mm.getIdField().getColumnName());
						String version = selectOne(String.class, _sql, idValue);
						// Unlike the single-row update, only the pojo's ignore field can suppress
						// a version conflict here. The db config's ignore_version_conflict setting
						// is not consulted.
						if (CommonUtil.isNotBlank(version) && val != null && !version.equals(String.valueOf(val))) {
							// 注解
							Boolean ignore = false;
							if(mm.getIgnoreVersionConflictField() != null) {
								ignore = (Boolean)ru.invoke(pojo, ru.getGetter(mm.getIgnoreVersionConflictField().getFieldName()));
							}
							if (ignore == null || !ignore) {
								throw new VersionConflictException();
							}
						}
						if (CommonUtil.isNotBlank(version) && version.equals(String.valueOf(val))) {
							// the row is updated only while it still has the version read here
							checkedVersion = version;
						}
						Version versionAnn = ru.getField(fieldName).getAnnotation(Version.class);
						if(CommonUtil.isBlank(version)) {
							val = versionAnn.start();
						} else {
							val = CommonUtil.add(version, versionAnn.increment());
						}
						mustContinue = true;
					}
					
					if (!mustContinue && fieldNameList != null && !fieldNameList.contains(fieldName)) {
						continue;
					}

					boolean nullUpd = mf.getNullUpdatable();
					if(!nullUpd && val == null) {
						continue;
					}
					
					String col= mf.getColumnName();
					if(columns.length() > 0){
						columns.append(", ");
					}
					columns.append(col).append(" = ?");
					
					if (mf.getType().equals(JoinType.ManyToOne.toString()) || mf.getType().equals(JoinType.OneToOne.toString())) {
						if (val != null) {
							ReflectUtil _ru = ReflectUtils.get(val.getClass());
							Object _val = _ru.invoke(val, _ru.getGetter(mf.getReference().getFieldName()));
							
							args.add(_val);
						}else{
							args.add(null);
						}
					} else {
						args.add(val);
					}
				}
				
				args.add(idValue);
				String sql = String.format(fmt, mm.getFullTable(), columns.toString(), mm.getIdField().getColumnName());
				if (checkedVersion != null) {
					sql += " and " + mm.getVersionField().getColumnName() + " = ?";
					args.add(checkedVersion);
				}
				
				if(!CommonUtil.isBlank(where)) {
					// The same where and arguments are appended to every row's statement.
					sql += " and ("+where+")";
					args.addAll(Arrays.asList(aArgs));
				}
				sqls.add(sql);
				
				argList.add(args.toArray(new Object[0]));
			}
			Object[][] args = new Object[argList.size()][];
			for(int i=0; i<argList.size(); i++){
				args[i] = argList.get(i);
			}
			
			DataSource ds = getDataSource();
			if(ds == null){
				throw new DbException("dataSource->"+mm.getWDataSource()+" not found");
			}
			
			useCache = mm.useCache();
			Number[] rs = null;
			long timeCost = 0;
			try {
				long start = System.currentTimeMillis();
				rs = batchExecuteRows(ds, sqls, args);
				timeCost = System.currentTimeMillis() - start;
			} finally {
				logBatchExecute(sqls.get(0), rs, timeCost, args);
			}
			
			// Counts are returned as reported. A zero count for a row with a checked version does
			// not raise VersionConflictException here.
			if(rs == null){
				return null;
			}
			
			int[] r = new int[rs.length];
			for(int i=0, j=r.length; i<j; i++){
				r[i] = rs[i].intValue();
			}
			
			return r;
		}catch(SQLException e){
			throw new DbException("修改数据失败",e);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					String group = pojos[0].getClass().getName();
					purgeCache(dsKey+"_"+group);
					purgeOtherCache();
				}
			}
		}
	}

	@Override
	public Number save(Object pojo, String... fieldNames) {
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		
		Object idVal = null;
		if(mm.getIdField() != null){
			idVal = ru.invoke(pojo, ru.getGetter(mm.getIdField().getFieldName()));
		}
		
		if(idVal == null){
			return this.create(pojo, fieldNames);
		}else{
			return this.update(pojo, fieldNames);
		}
	}

	@Override
	public int delete(Class<?> type) {
		boolean useCache = false;
		try{
			MetaModel mm = this.metaModels.get(type.getName());
			useCache = mm.useCache();
			
			String sql = String.format("DELETE FROM %s", mm.getFullTable());
			return this.execute(sql);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					purgeCache(this.dsKey+"_"+type);
					purgeOtherCache();
				}
			}
		}
	}

	@Override
	public int deleteById(Class<?> type, Object idValue) {
		MetaModel mm = this.metaModels.get(type.getName());
		return this.deleteByWhere(type, mm.getIdField().getColumnName()+" = ?", idValue);
	}

	@Override
	public int deleteById(Object pojo) {
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		
		Method idGetter = ru.getGetter(mm.getIdField().getFieldName());
		if(idGetter == null){
			return 0;
		}
		
		Object idVal = ru.invoke(pojo, idGetter);
		
		Class<?> type = pojo.getClass();
		
		return deleteById(type, idVal);
	}

	@Override
	public int deleteByName(Class<?> type, Object nameValue) {
		MetaModel mm = this.metaModels.get(type.getName());
		return this.deleteByWhere(type, mm.getNameField().getColumnName()+" = ?", nameValue);
	}
	
	@Override
	public int deleteByCategory(Class<?> type, Object cateValue){
		MetaModel mm = this.metaModels.get(type.getName());
		return this.deleteByWhere(type, mm.getCategoryField().getColumnName()+" = ?", cateValue);
	}

	@Override
	public int deleteByName(Object pojo) {
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		
		Method nameGetter = ru.getGetter(mm.getNameField().getFieldName());
		if(nameGetter == null){
			return 0;
		}
		
		Object nameVal = ru.invoke(pojo, nameGetter);
		
		Class<?> type = pojo.getClass();
		
		return deleteByName(type, nameVal);
	}
	
	@Override
	public int deleteByCategory(Object pojo) {
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		
		Method cateGetter = ru.getGetter(mm.getCategoryField().getFieldName());
		if(cateGetter == null){
			return 0;
		}
		
		Object cateVal = ru.invoke(pojo, cateGetter);
		
		Class<?> type = pojo.getClass();
		
		return deleteByCategory(type, cateVal);
	}
	
	@Override
	public <T> List<T> cascadeSelect(List<T> pojos, String... fieldNames) {
		if (pojos == null) {
			return null;
		}
		
		List<T> newPojos = new ArrayList<T>(pojos.size());
		if(!isBatchCascade || pojos.size() < batchCascadeThreshold){
			for (T p : pojos) {
				p = cascadeSelect(p, fieldNames);
				newPojos.add(p);
			}
			
			return newPojos;
		}

		newPojos = batchCascadeSelect(pojos, fieldNames);
		return newPojos;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> batchCascadeSelect(List<T> pojos, String... fieldNames){
		if (pojos == null) {
			return null;
		}
		
		List<T> newPojos = new ArrayList<T>(pojos.size());
		Map<String, CascadeData> map = new HashMap<String, CascadeData>();
		for (T p : pojos) {
			batchCascadeSelect(map, p, fieldNames);
		}
		
		for (CascadeData meta : map.values()) {
			List<Object[]> valueArgsList = meta.getValueArgsList();
			List<String> valueStrList = meta.getValueStringList();
			List<T> targetPojos = new ArrayList<T>();
			// One query per segment. For example, 2500 distinct keys give three queries with 1000,
			// 1000 and 500 placeholders, and their results are merged.
			for (int segIdx = 0; segIdx < valueStrList.size(); segIdx++) {
				String valueStr = valueStrList.get(segIdx);
				List<T> targetPojoSeg = this.selectByWhere((Class<T>) meta.targetClass,
						meta.refer.getColumnName()+" in ("+valueStr+")", valueArgsList.get(segIdx));
				
				if (targetPojoSeg != null) {
					targetPojos.addAll(targetPojoSeg);
				}
			}
			if (targetPojos.isEmpty()) {
				continue;
			}
			
			// Keys are matched with HashMap equality. The stub's key value and the loaded target's
			// value must therefore be equal under equals: a Long 5 does not match an Integer 5.
			Map<Object, T> valueMap = new HashMap<Object, T>();
			ReflectUtil ru = ReflectUtils.get(meta.targetClass);
			Method tarGetter = ru.getGetter(meta.refer.getFieldName());
			for (T targetPojo : targetPojos) {
				Object value = ru.invoke(targetPojo, tarGetter);
				// If several targets share a referenced value, the last one loaded wins.
				valueMap.put(value, targetPojo);
			}
			
			ReflectUtil ru2 = ReflectUtils.get(meta.clazz);
			Method tarSetter = ru2.getSetter(meta.field.getFieldName());
			Method getter = ru2.getGetter(meta.field.getFieldName());
			for (T p : pojos) {
				Object fkObj = ru2.invoke(p, getter);
				if (fkObj == null) {
					continue;
				}
				
				ReflectUtil tarRu = ReflectUtils.get(fkObj.getClass());
				Method fkGetter = tarRu.getGetter(meta.refer.getFieldName());
				Object fkVal = tarRu.invoke(fkObj, fkGetter);
				Object targetObj = valueMap.get(fkVal);
				// Pojos whose key matched no loaded row keep their original stub.
				if(targetObj == null){
					continue;
				}
				ru2.invoke(p, tarSetter, targetObj);
			}
		}
		
		for (T p : pojos) {
			newPojos.add(p);
		}
		
		return newPojos;
	}
	
	/**
	 * Collects one join field's keys across all pojos. The class, field, reference and target
	 * class are overwritten by each pojo that adds a value, so the last pojo's target class is the
	 * one that gets queried.
	 */
	private class CascadeData{
		Class<?> clazz;
		MetaModel.MetaField field;
		MetaModel.MetaField refer;
		/**
		 * A set, so a key shared by many pojos is queried once. A null key can also be stored, and
		 * in an IN list it matches no row.
		 */
		Set<Object> values = new HashSet<Object>();
		Class<?> targetClass;
		/**
		 * The maximum number of values bound in one IN list.
		 */
		int BATCH_CASCADE_UNIT = 1000;

		void putValue(Object value){
			values.add(value);
		}
		
		/**
		 * Built from getValueArgsList, so each placeholder string lines up with the argument
		 * segment at the same index, as long as values does not change between the two calls.
		 */
		List<String> getValueStringList() {
			List<String> valueStringList = new ArrayList<String>();
			for (Object[] seg : getValueArgsList()) {
				StringBuilder valueString = new StringBuilder();
				for (int i = 0; i < seg.length; i++) {
					if (i > 0) {
						valueString.append(",");
					}
					valueString.append("?");
				}
				valueStringList.add(valueString.toString());
			}
			
			return valueStringList;
		}
		
		/**
		 * Cuts the set into segments of at most BATCH_CASCADE_UNIT in iteration order. An empty
		 * set gives an empty list, so no query runs for that field.
		 */
		List<Object[]> getValueArgsList() {
			List<Object[]> valueArgsList = new ArrayList<Object[]>();
			if (values == null || values.size() == 0) {
				return valueArgsList;
			}
			
			List<Object> seg = new ArrayList<Object>();
			for (Object value : values) {
				seg.add(value);
				if (seg.size() == BATCH_CASCADE_UNIT) {
					valueArgsList.add(seg.toArray());
					seg = new ArrayList<Object>();
				}
			}
			
			if (!seg.isEmpty()) {
				valueArgsList.add(seg.toArray());
			}
			
			return valueArgsList;
		}
	}
	
	/**
	 * The collecting pass. It skips fields that are not joins, fields outside the filter, fields
	 * without a getter, null related objects, fields without a reference, and targets without a
	 * getter for the referenced field.
	 */
	private void batchCascadeSelect(Map<String, CascadeData> cascadeMap,
			Object pojo, String... fieldNames) {
		if(pojo == null) {
			return;
		}
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		List<String> fields = null;
		if(fieldNames != null && fieldNames.length> 0){
			fields = new ArrayList<String>(fieldNames.length);
			fields.addAll(Arrays.asList(fieldNames));
		}
		
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		for (MetaModel.MetaField mf : mm.getAllFields()) {
			if (!JoinType.ManyToOne.toString().equals(mf.getType()) &&
					!JoinType.OneToOne.toString().equals(mf.getType())) {
				continue;
			}
			
			if (fields != null && !fields.contains(mf.getFieldName())) {
				continue;
			}
			
			Method getter = ru.getGetter(mf.getFieldName());
			if (getter == null) {
				continue;
			}
			
			Object targetPojo = ru.invoke(pojo, getter);
			if(targetPojo == null) {
				continue;
			}
			
			MetaModel.MetaField refer = mf.getReference();
			if (refer == null) {
				continue;
			}
			
			ReflectUtil tarRu = ReflectUtils.get(targetPojo.getClass());
			Method fkGetter = tarRu.getGetter(refer.getFieldName());
			if (fkGetter == null) {
				continue;
			}
			
			Object fkVal = tarRu.invoke(targetPojo, fkGetter);
			Class<?> tarType = targetPojo.getClass();
			
			// Keyed by the join field's name, so the same field across all pojos shares one
			// CascadeData entry.
			CascadeData cascadeData = cascadeMap.get(mf.getFieldName());
			if(cascadeData == null) {
				cascadeData = new CascadeData();
				cascadeMap.put(mf.getFieldName(), cascadeData);
			}
			cascadeData.clazz = pojo.getClass();
			cascadeData.field = mf;
			cascadeData.refer = refer;
			cascadeData.targetClass = tarType;
			cascadeData.putValue(fkVal);
		}
	}
	
	@Override
	public <T> T cascadeSelect(T pojo, String... fieldNames) {
		if (pojo == null) {
			return null;
		}
		
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		List<String> fields = null;
		if(fieldNames != null && fieldNames.length> 0){
			fields = new ArrayList<String>(fieldNames.length);
			fields.addAll(Arrays.asList(fieldNames));
		}
		
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		for (MetaModel.MetaField mf : mm.getAllFields()) {
			if (!JoinType.ManyToOne.toString().equals(mf.getType()) &&
					!JoinType.OneToOne.toString().equals(mf.getType())) {
				continue;
			}
			
			if (fields != null && !fields.contains(mf.getFieldName())) {
				continue;
			}
			
			Method getter = ru.getGetter(mf.getFieldName());
			if (getter == null) {
				continue;
			}
			
			Object targetPojo = ru.invoke(pojo, getter);
			if(targetPojo == null) {
				continue;
			}
			
			MetaModel.MetaField refer = mf.getReference();
			if (refer == null) {
				continue;
			}
			
			ReflectUtil tarRu = ReflectUtils.get(targetPojo.getClass());
			Method fkGetter = tarRu.getGetter(refer.getFieldName());
			if (fkGetter == null) {
				continue;
			}
			
			Object fkVal = tarRu.invoke(targetPojo, fkGetter);
			Class<?> tarType = targetPojo.getClass();
			// The lookup goes through the cached selectOne path, so a cached target may be
			// returned.
			targetPojo = this.selectOneByWhere(tarType,
					refer.getColumnName()+" = ?", fkVal);
			
			if (targetPojo == null) {
				continue;
			}
			
			Method tarSetter = ru.getSetter(mf.getFieldName());
			ru.invoke(pojo, tarSetter, targetPojo);
		}
		
		return pojo;
	}

	@Override
	public int[] batchDeleteById(Class<?> type, Object... idValues){
		MetaModel mm = this.metaModels.get(type.getName());
		
		Object[][] args = new Object[idValues.length][1];
		for(int i=0; i<idValues.length; i++){
			args[i][0] = idValues[i];
		}
		
		return this.batchDeleteByWhere(type, mm.getIdField().getColumnName()+" = ?", args);
	}
	
	@Override
	public int deleteByWhere(Class<?> type, String where, Object... args) {
		boolean useCache = false;
		try{
			MetaModel mm = this.metaModels.get(type.getName());
			useCache = mm.useCache();
			
			String sql = String.format("DELETE FROM %s WHERE %s", mm.getFullTable(), where);
			return this.execute(sql, args);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					purgeCache(this.dsKey+"_"+type);
					purgeOtherCache();
				}
			}
		}
	}
	
	@Override
	public int[] batchDeleteByWhere(Class<?> type, String where, Object[]... args){
		boolean useCache = false;
		try{
			MetaModel mm = this.metaModels.get(type.getName());
			useCache = mm.useCache();
			
			String sql = String.format("DELETE FROM %s WHERE %s", mm.getFullTable(), where);
			return this.batchExecute(sql, args);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					purgeCache(this.dsKey+"_"+type);
					purgeOtherCache();
				}
			}
		}
	}

	@Override
	public int execute(String sql, Object... args) {
		DataSource ds = getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		MetaModel mm = null;
		int rows = 0;
		List<String> groups = new ArrayList<String>();
		long timeCost = 0;
		boolean useCache = false;
		try{
			String lowSql = sql.toLowerCase();
			Iterator<String> it = tableKeyConfig.keySet().iterator();
			while(it.hasNext()){
				String table = it.next();
				if(lowSql.indexOf(table.toLowerCase()) != -1){
					mm = tableKeyConfig.get(table);
					String group = mm.getType().getName();
					groups.add(group);
				}
			}
			
			if(mm != null){
				String dsKey = mm.getWDataSource();
				// Only the last matched model's write key is checked, so one statement touching
				// tables from different data sources is sent to a single one of them.
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					Db db = this.getDb(dsKey);
					if(db == null){
						throw new DbException("dataSource->"+dsKey+" not found");
					}
					return db.execute(sql, args);
				}
				
				useCache = mm.useCache();
			}
			
			long start = System.currentTimeMillis();
			// Uses intValue of the count JdbcHelper reports.
			rows = JdbcHelper.execute(ds.getConnection(), sql, args).intValue();
			timeCost = System.currentTimeMillis() - start;
			
			return rows;
		}catch(SQLException e){
			throw new DbException("执行sql失败:"+sql+" "+Arrays.asList(args), e);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					// Purges each matched table's group and then "other", so cached joins over
					// these tables are dropped as well.
					for(String group : groups){
						purgeCache(this.dsKey+"_"+group);
					}
					purgeOtherCache();
				}
			}
			
			String tableName = "";
			if(mm != null){
				tableName = mm.getFullTable();
			}
			SQLLog log = new SQLLog(sql, Arrays.asList(args), timeCost, tableName, rows, ds);
			this.logSql("execute", log);
		}
	}

	@Override
	public int[] batchExecute(String sql, Object[]... args) {
		List<String> groups = new ArrayList<String>();
		boolean useCache = false;
		try{
			String lowSql = sql.toLowerCase();
			MetaModel mm = null;
			Iterator<String> it = tableKeyConfig.keySet().iterator();
			while(it.hasNext()){
				String table = it.next();
				if(lowSql.indexOf(table.toLowerCase()) != -1){
					mm = tableKeyConfig.get(table);
					String group = mm.getType().getName();
					groups.add(group);
				}
			}
			
			if(mm != null){
				String dsKey = mm.getWDataSource();
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					Db db = this.getDb(dsKey);
					if(db == null){
						throw new DbException("dataSource->"+dsKey+" not found");
					}
					return db.batchExecute(sql, args);
				}
				
				useCache = mm.useCache();
			}
			
			DataSource ds = getDataSource();
			Number[] rs = null;
			long timeCost = 0;
			try {
				long start = System.currentTimeMillis();
				rs = JdbcHelper.batchExecute(ds.getConnection(), sql, args);
				timeCost = System.currentTimeMillis() - start;
			} finally {
				logBatchExecute(sql, rs, timeCost, args);
			}

			if(rs == null){
				return null;
			}
			
			// Turns the Number counts into ints, one per argument row and in the same order.
			int[] r = new int[rs.length];
			for(int i=0, j=r.length; i<j; i++){
				r[i] = rs[i].intValue();
			}
			return r;
		}catch(SQLException e){
			throw new DbException("批量执行SQL失败："+sql,e);
		}finally{
			if (useCache){
				if(getCacheManager() != null){
					for(String group : groups){
						purgeCache(this.dsKey+"_"+group);
					}
					purgeOtherCache();
				}
			}
		}
	}

	@Override
	public <T> List<T> select(Class<T> type) {
		MetaModel mm = this.metaModels.get(type.getName());
		String sql = String.format("SELECT * FROM %s", mm.getFullTable());
		return this.select(type, sql);
	}

	@Override
	public <T> T selectById(Class<T> type, Object idVal) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		return this.selectOneByWhere(type, mm.getIdField().getColumnName()+" = ?", idVal);
	}

	@Override
	public <T> T selectByName(Class<T> type, Object nameVal) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		return this.selectOneByWhere(type, mm.getNameField().getColumnName()+" = ?", nameVal);
	}
	
	@Override
	public <T> List<T> selectByCategory(Class<T> type, Object cateVal) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		return this.selectByWhere(type, mm.getCategoryField().getColumnName()+" = ?", cateVal);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T selectById(T pojo) {
		if (pojo == null) {
			return null;
		}
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = new ReflectUtil(pojo.getClass());
		
		Method idGetter = ru.getGetter(mm.getIdField().getFieldName());
		if(idGetter == null){
			return pojo;
		}
		
		Object idVal = ru.invoke(pojo, idGetter);
		
		Class<T> type = (Class<T>) pojo.getClass();
		pojo = this.selectById(type, idVal);
		return pojo;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T selectByName(T pojo) {
		if (pojo == null) {
			return null;
		}
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		
		Method nameGetter = ru.getGetter(mm.getNameField().getFieldName());
		if(nameGetter == null){
			return pojo;
		}
		
		Object nameVal = ru.invoke(pojo, nameGetter);
		
		Class<T> type = (Class<T>) pojo.getClass();
		pojo = this.selectByName(type, nameVal);
		return pojo;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> selectByCategory(T pojo){
		if (pojo == null) {
			return null;
		}
		MetaModel mm = this.metaModels.get(pojo.getClass().getName());
		ReflectUtil ru = ReflectUtils.get(pojo.getClass());
		
		Method cateGetter = ru.getGetter(mm.getCategoryField().getFieldName());
		if(cateGetter == null){
			return null;
		}
		
		Object cateVal = ru.invoke(pojo, cateGetter);
		
		Class<T> type = (Class<T>) pojo.getClass();
		return this.selectByCategory(type, cateVal);
	}

	@Override
	public <T> T selectOneByWhere(Class<T> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		String sql = String.format("SELECT * FROM %s t0 WHERE %s", mm.getFullTable(),
				where);
		
		return this.selectOne(type, sql, args);
	}
	
	@Override
	public <T> T selectOneByWhereWithoutCache(Class<T> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		String sql = String.format("SELECT * FROM %s t0 WHERE %s", mm.getFullTable(),
				where);
		
		return this.selectOneWithoutCache(type, sql, args);
	}
	
	@Override
	public boolean exists(Class<?> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		String sql = String.format("SELECT EXISTS(SELECT 1 FROM %s t0 WHERE %s)", mm.getFullTable(),
				where);
		
		int i = selectOne(int.class, sql, args);
		if(i == 1){
			return true;
		}
		
		return false;
	}

	@Override
	public <T> T selectOne(Class<T> type, String sql, Object... args) {
		return this.selectOne(type, sql, new SingleValuedResultHandler<T>(type, this.metaModels), args);
	}
	
	@Override
	public <T> T selectOne(Class<T> type, ZWebConfig.SqlConfig.Sql sql) {
		return this.selectOne(type, sql.sql, sql.args.toArray());
	}

	@Override
	public <T> T selectOneWithoutCache(Class<T> type, String sql, Object... args) {
		return this.selectOneWithoutCache(type, sql, new SingleValuedResultHandler<T>(type, this.metaModels), args);
	}

	@Override
	public long selectCount(Class<?> type) {
		MetaModel mm = this.metaModels.get(type.getName());
		String sql = String.format("SELECT COUNT(*) FROM %s", mm.getFullTable());
		
		return this.selectOne(long.class, sql);
	}
	
	@Override
	public long selectCountWithoutCache(Class<?> type){
		MetaModel mm = this.metaModels.get(type.getName());
		String sql = String.format("SELECT COUNT(*) FROM %s", mm.getFullTable());
		return this.selectOneWithoutCache(long.class, sql);
	}

	@Override
	public long selectCountByWhere(Class<?> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		String sql = String.format("SELECT COUNT(*) FROM %s t0 WHERE %s", mm.getFullTable(), where);
		
		return this.selectOne(long.class, sql, args);
	}
	
	@Override
	public long selectCountByWhereWithoutCache(Class<?> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		String sql = String.format("SELECT COUNT(*) FROM %s t0 WHERE %s", mm.getFullTable(), where);
		return this.selectOneWithoutCache(long.class, sql, args);
	}

	@Override
	public <T> List<T> selectByWhere(Class<T> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		String sql = String.format("SELECT * FROM %s t0 WHERE %s", mm.getFullTable(), where);
		return this.select(type, sql, args);
	}
	
	@Override
	public <T> List<T> selectByWhereWithoutCache(Class<T> type, String where, Object... args) {
		MetaModel mm = this.metaModels.get(type.getName());
		
		String sql = String.format("SELECT * FROM %s t0 WHERE %s", mm.getFullTable(), where);
		return this.selectWithoutCache(type, sql, args);
	}

	@Override
	public <T> List<T> select(Class<T> type, String sql, Object... args) {
		return this.select(type, sql, new ListValuedResultHandler<T>(type, this.metaModels), args);
	}
	
	@Override
	public <T> List<T> select(Class<T> type, ZWebConfig.SqlConfig.Sql sql) {
		return this.select(type, sql.sql, sql.args.toArray());
	}

	@Override
	public <T> List<T> selectWithoutCache(Class<T> type, String sql, Object... args) {
		return this.selectWithoutCache(type, sql, new ListValuedResultHandler<T>(type, this.metaModels), args);
	}
	
	@Override
	public <T> T selectOne(Class<T> type, String sql, ResultSetHandler<T> handler, Object... args) {
		DataSource ds = getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		MetaModel mm = null;
		boolean hitCache = false;
		T r = null;
		long timeCost = 0;
		long row = 0;
		try{
			boolean useCache = false;
			String group = "other";
			// For a registered type, the type's own model sets the group. Otherwise the SQL text
			// is searched for table names. With exactly one match, that model's group and cache
			// setting apply. With a second match, the group becomes "other", while mm and useCache
			// stay from the first match.
			if(!this.metaModels.containsKey(type.getName())){
				int c = 0;
				String lowSql = sql.toLowerCase();
				for (String table : tableKeyConfig.keySet()) {
					if(lowSql.indexOf(table.toLowerCase()) == -1){
						continue;
					}
					c++;
					if(c > 1){
						group = "other";
						break;
					}
					
					mm = tableKeyConfig.get(table);
					group = mm.getType().getName();
				}
				
				if(mm != null){
					String dsKey = mm.getRDataSource();
					if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
						return this.getDb(dsKey).selectOne(type,
								sql, handler, args);
					}
					useCache = mm.useCache();
				}
			}else{
				group = type.getName();
				mm = this.metaModels.get(type.getName());
				String dsKey = mm.getRDataSource();
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					return this.getDb(dsKey).selectOne(type,
							sql, handler, args);
				}
				
				useCache = mm.useCache();
			}
			
			// The key combines type, SQL and arguments. The "_one" suffix keeps single results
			// apart from the "_list" entries that select stores for the same SQL.
			String key = new StringBuffer(type.getName()).
					append("-").append(sql).
					append("-").append(Arrays.asList(args)).toString() + "_one";
			
			if (useCache) {
				if (getCacheManager() != null) {
					r = getCacheManager().load(this.dsKey+"_"+group, key);
					if (r != null) {
						hitCache = true;
					}
				}
			}
			
			if(r == null){
				long start = System.currentTimeMillis();
				r = JdbcHelper.query(ds.getConnection(), sql, handler, args);
				timeCost = System.currentTimeMillis() - start;
				if(r != null){
					if(this.metaModels.containsKey(type.getName())){
						List<MetaModel.MetaField> autoFields = this.metaModels.get(type.getName()).getAutoFetchFields();
						for(MetaModel.MetaField f : autoFields){
							// Relations are fetched before storing, so cached objects already hold
							// their auto-fetched relations.
							this.cascadeSelect(r, f.getFieldName());
						}
					}
				
					if(useCache){
						if(getCacheManager() != null){
							getCacheManager().store(this.dsKey+"_"+group, key, r, sql+" "+Arrays.asList(args));
						}
					}
				}
			}
			
			// Reports 1 for any non-null result. The actual number of rows read is not counted.
			row = r == null ? 0 : 1;

			return r;
		}catch(SQLException e){
			throw new DbException("查询失败",e);
		}finally{
			if(!hitCache){
				String tableName = "";
				if(mm != null){
					tableName = mm.getFullTable();
				}
				SQLLog log = new SQLLog(sql, Arrays.asList(args), timeCost, tableName, row, ds);
	 			this.logSql("query", log);
			}
		}
	}
	
	@Override
	public <T> T selectOneWithoutCache(Class<T> type, String sql, ResultSetHandler<T> handler, Object... args) {
		DataSource ds = getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		MetaModel mm = null;
		T r = null;
		long timeCost = 0;
		long row = 0;
		if(!this.metaModels.containsKey(type.getName())){
			int c = 0;
			String lowSql = sql.toLowerCase();
			for (String table : tableKeyConfig.keySet()) {
				if(lowSql.indexOf(table.toLowerCase()) == -1){
					continue;
				}
				c++;
				if(c > 1){
					break;
				}
				
				mm = tableKeyConfig.get(table);
			}
			
			if(mm != null){
				String dsKey = mm.getRDataSource();
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					return this.getDb(dsKey).selectOneWithoutCache(type,
							sql, handler, args);
				}
			}
		}else{
			mm = this.metaModels.get(type.getName());
			String dsKey = mm.getRDataSource();
			if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
				return this.getDb(dsKey).selectOneWithoutCache(type,
						sql, handler, args);
			}
		}
			
		try {
			long start = System.currentTimeMillis();
			r = JdbcHelper.query(ds.getConnection(), sql, handler,args);
			timeCost = System.currentTimeMillis() - start;
			if (r != null) {
				if (this.metaModels.containsKey(type.getName())) {
					List<MetaModel.MetaField> autoFields = this.metaModels.get(type.getName()).getAutoFetchFields();
					for (MetaModel.MetaField f : autoFields) {
						this.cascadeSelect(r, f.getFieldName());
					}
				}
				
				row = 1;
			}
		} catch (SQLException e) {
			throw new DbException("查询失败", e);
		} finally {
			String tableName = "";
			if (mm != null) {
				tableName = mm.getFullTable();
			}

			SQLLog log = new SQLLog(sql, Arrays.asList(args), timeCost, tableName, row, ds);
			this.logSql("query", log);
		}

		return r;
	}

	@Override
	public <T> List<T> select(Class<T> type, String sql, ResultSetHandler<List<T>> handler, Object... args) {
		DataSource ds = getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		MetaModel mm = null;
		boolean hitCache = false;
		
		String group = "other";
		boolean useCache = false;
		if(!this.metaModels.containsKey(type.getName())){
			int c = 0;
			String lowSql = sql.toLowerCase();
			for (String table : tableKeyConfig.keySet()) {
				if(lowSql.indexOf(table.toLowerCase()) == -1){
					continue;
				}
				c++;
				if(c > 1){
					group = "other";
					break;
				}
				
				mm = tableKeyConfig.get(table);
				group = mm.getType().getName();
			}
			
			if(mm != null){
				String dsKey = mm.getRDataSource();
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					return this.getDb(dsKey).select(type, sql, handler, args);
				}

				useCache = mm.useCache();
			}

		}else{
			group = type.getName();
			mm = this.metaModels.get(type.getName());
			String dsKey = mm.getRDataSource();
			if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
				return this.getDb(dsKey).select(type, sql, handler, args);
			}
			
			useCache = mm.useCache();
		}
		
		long timeCost = 0;
		long row = 0;
		try {			
			String key = new StringBuffer(type.getName()).
					append("-").append(sql).
					append("-").append(Arrays.asList(args)).toString() + "_list";
			
			List<T> r = null;
			
			if (useCache) {
				if (getCacheManager() != null) {
					r = getCacheManager().load(this.dsKey+"_"+group, key);
					if (r != null) {
						hitCache = true;
					}
				}
			}
			
			if (r == null) {
				long start = System.currentTimeMillis();
				r = JdbcHelper.query(ds.getConnection(), sql, handler, args);
				timeCost = System.currentTimeMillis() - start;
				if(r != null){
					if(this.metaModels.containsKey(type.getName())){
						List<MetaModel.MetaField> autoFields = this.metaModels.get(type.getName()).getAutoFetchFields();
						for(MetaModel.MetaField f : autoFields){
							// Cascades over the whole list at once, so lists of
							// batchCascadeThreshold or more use batched IN queries.
							this.cascadeSelect(r, f.getFieldName());
						}
					}
					
					if (useCache) {
						if (getCacheManager() != null) {
							getCacheManager().store(this.dsKey+"_"+group, key, r, sql+" "+Arrays.asList(args));
						}
					}
				}
			}
			
			row = r == null ? 0 : r.size();
			return r;
		} catch(SQLException e){
			throw new DbException("查询失败:"+sql+" "+Arrays.asList(args), e);
		} finally {
			if(!hitCache){
				String tableName = "";
				if(mm != null){
					tableName = mm.getFullTable();
				}
				SQLLog log = new SQLLog(sql, Arrays.asList(args), timeCost, tableName, row, ds);
				this.logSql("query", log);
			}
		}
	}
	
	@Override
	public <T> List<T> selectWithoutCache(Class<T> type, String sql, ResultSetHandler<List<T>> handler, Object... args){
		DataSource ds = getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		MetaModel mm = null;
		long timeCost = 0;
		long row = 0;
		try{
			if(!this.metaModels.containsKey(type.getName())){
				int c = 0;
				String lowSql = sql.toLowerCase();
				for (String table : tableKeyConfig.keySet()) {
					if(lowSql.indexOf(table.toLowerCase()) == -1){
						continue;
					}
					c++;
					if(c > 1){
						break;
					}
					
					mm = tableKeyConfig.get(table);
				}
				
				if(mm != null){
					String dsKey = mm.getRDataSource();
					if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
						return this.getDb(dsKey).select(type, sql, handler, args);
					}
				}
			}else{
				mm = this.metaModels.get(type.getName());
				String dsKey = mm.getRDataSource();
				if(!CommonUtil.isBlank(dsKey) && !this.dsKey.equals(dsKey)){
					return this.getDb(dsKey).select(type, sql, handler, args);
				}
			}
			
			long start = System.currentTimeMillis();
			List<T> r = JdbcHelper.query(ds.getConnection(), sql, handler, args);
			timeCost = System.currentTimeMillis() - start;
			if(r != null && this.metaModels.containsKey(type.getName())){
				List<MetaModel.MetaField> autoFields = this.metaModels.get(type.getName()).getAutoFetchFields();
				for(MetaModel.MetaField f : autoFields){
					this.cascadeSelect(r, f.getFieldName());
				}
			}
			
			row = r == null ? 0 : r.size();
			return r;
		}catch(SQLException e){
			throw new DbException("查询失败："+sql+" "+Arrays.asList(args),e);
		}finally{
			String tableName = "";
			if(mm != null){
				tableName = mm.getFullTable();
			}
			SQLLog log = new SQLLog(sql, Arrays.asList(args), timeCost, tableName, row, ds);
			this.logSql("query", log);
		}
	}
	
	@Override
	public <T> List<T> call(Class<T> type, String sql, Object... args) {
		List<List<T>> r = this.callMulti(type, sql, args);
		return r == null ? null : r.isEmpty() ? null : r.get(0);
	}

	@Override
	public <T> T callOne(Class<T> type, String sql, Object... args) {
		List<T> r = this.call(type, sql, args);
		return r == null ? null : r.isEmpty() ? null : r.get(0);
	}
	
	@Override
	public <T> List<List<T>> callMulti(final Class<T> type, final String sql, final Object... args){
		final List<List<T>> r = new ArrayList<List<T>>();
		CallableStatementHandler handler = new CallableStatementHandler() {
			@Override
			public void handle(CallableStatement cs) {
				try {
					boolean hasMore = true;
					while(hasMore){
						ResultSet rs = cs.getResultSet();
						
						String colType = rs.getMetaData().getColumnTypeName(1);
						
						if("refcursor".equals(colType)){
							Object[] objs = new SingleValuedResultHandler<Object[]>(Object[].class).handle(rs);
							if(objs != null && objs.length > 0){
								for(Object obj : objs){
									if(obj instanceof ResultSet){
										ResultSet _rs = (ResultSet)obj;
										List<T> _list = new ListValuedResultHandler<T>(type).handle(_rs);
										if(_list != null && !_list.isEmpty()){
											r.add(_list);
										}
									}
								}
							}
						}else{
							List<T> list = new ListValuedResultHandler<T>(type).handle(rs);
							if(list != null && !list.isEmpty()){
								r.add(list);
							}
						}
						
						// Moves to the next result, and the loop ends once getMoreResults returns
						// false.
						hasMore = cs.getMoreResults();
					}
				} catch (Throwable e) {
					throw new DbException("调用存储过程失败："+sql+" "+Arrays.asList(args),e);
				}
			}
		};
		
		this.call(sql, handler, args);
		
		// Returns null rather than an empty list when nothing was collected.
		return r.isEmpty() ? null : r;
	}

	@Override
	public void call(String sql, CallableStatementHandler handler, Object... args) {
		DataSource ds = getDataSource();
		if(ds == null){
			throw new DbException("dataSource->default not found");
		}
		
		if(CommonUtil.isBlank(sql)){
			throw new DbException("sql can not be empty");
		}
		
		long timeCost = 0;
		long row = 0;
		List<SQLParam> params = new ArrayList<SQLParam>();
		List<Object> _args = new ArrayList<Object>();
		if(args != null && args.length > 0){
			for(Object arg : args){
				SQLParam p = null;
				if(arg instanceof SQLParam){
					p = (SQLParam)arg;
				}else{
					p = Db.IN.param(arg);
				}
				
				_args.add(p.paramType+":"+p.value);
				params.add(p);
			}
		}
		
		try {
			long start = System.currentTimeMillis();
			JdbcHelper.call(ds.getConnection(), sql, handler, params.toArray(new SQLParam[0]));
			timeCost = System.currentTimeMillis() - start;
		}catch(SQLException e){
			throw new DbException("调用存储过程失败:"+sql+" "+Arrays.asList(args),e);
		}finally{
			String tableName = "";
			
			SQLLog log = new SQLLog(sql, Arrays.asList(args), timeCost, tableName, row, ds);
			// Logged under the "query" event with no table name and a row count of 0.
			this.logSql("query", log);
		}
	}

	@Override
	public MetaData callMetaData(String sql, Object... args) {
		List<MetaData> r = this.callMultiMetaData(sql, args);
		return r == null ? null : r.isEmpty() ? null : r.get(0);
	}
	
	@Override
	public List<MetaData> callMultiMetaData(final String sql, final Object... args){
		final List<MetaData> result = new ArrayList<MetaData>();
		CallableStatementHandler handler = new CallableStatementHandler() {
			@Override
			public void handle(CallableStatement cs) {
				try {
					boolean hasMore = true;
					while(hasMore){
						ResultSet rs = cs.getResultSet();
						
						String colType = rs.getMetaData().getColumnTypeName(1);
						
						if("refcursor".equals(colType)){
							Object[] objs = new SingleValuedResultHandler<Object[]>(Object[].class).handle(rs);
							if(objs != null && objs.length > 0){
								for(Object obj : objs){
									if(obj instanceof ResultSet){
										ResultSet _rs = (ResultSet)obj;
										ResultSetMetaData rsmd = _rs.getMetaData();
										MetaData md = getMetaData(rsmd);
										result.add(md);
									}
								}
							}
						}else{
							ResultSetMetaData rsmd = rs.getMetaData();
							MetaData md = getMetaData(rsmd);
							result.add(md);
						}
						
						hasMore = cs.getMoreResults();
					}
				} catch (Throwable e) {
					throw new DbException("调用存储过程失败:"+sql+" "+Arrays.asList(args),e);
				}
			}
			
			// Catalog, schema and table are overwritten for each column, so the values of the last
			// column are the ones kept.
			private MetaData getMetaData(ResultSetMetaData rsmd) throws SQLException{
				MetaData md = new MetaData();
				for(int i=0; i<rsmd.getColumnCount(); i++){
					md.catalog = rsmd.getCatalogName(i+1);
					md.schema = rsmd.getSchemaName(i+1);
					md.table = rsmd.getTableName(i+1);
					
					MetaData.Column col = new MetaData.Column();
					col.name = rsmd.getColumnName(i+1);
					col.dataType = rsmd.getColumnTypeName(i+1);
					col.size = rsmd.getColumnDisplaySize(i+1);
					col.label = rsmd.getColumnLabel(i+1);
					
					md.columns.add(col);
				}
				
				return md;
			}
		};
		
		this.call(sql, handler, args);
		return result;
	}
	
	@Override
	public MetaData selectMetaData(final String sql, final Object... args){
		ResultSetHandler<MetaData> handler = new ResultSetHandler<MetaData>() {
			@Override
			public MetaData handle(ResultSet rs) throws SQLException {
				MetaData md = new MetaData();
				ResultSetMetaData rsmd = rs.getMetaData();
				for(int i=0; i<rsmd.getColumnCount(); i++){
					md.catalog = rsmd.getCatalogName(i+1);
					md.schema = rsmd.getSchemaName(i+1);
					md.table = rsmd.getTableName(i+1);
					
					MetaData.Column col = new MetaData.Column();
					col.name = rsmd.getColumnName(i+1);
					col.dataType = rsmd.getColumnTypeName(i+1);
					col.size = rsmd.getColumnDisplaySize(i+1);
					col.label = rsmd.getColumnLabel(i+1);
					
					md.columns.add(col);
				}
				
				return md;
			}
		};
		
		return this.selectOne(MetaData.class, sql, handler, args);
	}

	@Override
	public CacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void purgeCache(Class<?> type) {
		this.purgeCache(dsKey+"_"+type.getName());
	}
	
	@Override
	public void purgeOtherCache() {
		if(this.getCacheManager() != null){
			this.getCacheManager().purge(dsKey+"_other");
		}
	}

	@Override
	public void purgeCache(String group) {
		if(this.getCacheManager() != null){
			this.getCacheManager().purge(group);
		}
	}
	
	@Override
	public void purgeCache(String group, String key) {
		if(this.getCacheManager() != null){
			this.getCacheManager().purge(group, key);
		}
	}

	@Override
	public Set<String> groupsFromCache() {
		if(this.getCacheManager() == null){
			return null;
		}else{
			return this.getCacheManager().groups();
		}
	}
	
	@Override
	public Set<String> keysFromCache(String group) {
		if(this.getCacheManager() == null){
			return null;
		}else{
			return this.getCacheManager().keys(group);
		}
	}

	@Override
	public String sqlFromCache(String group, String key){
		if(this.getCacheManager() == null){
			return null;
		}else{
			return this.getCacheManager().sql(group, key);
		}
	}
	
	@Override
	public void purgeAllCache() {
		if(this.getCacheManager() == null){
			return;
		}else{
			this.getCacheManager().purge();
		}
	}

	@Override
	public Map<String, MetaModel> getTableKeyConfig() {
		return this.tableKeyConfig;
	}
	
	@Override
	public Config<String, MetaModel> getClassKeyConfig(){
		return this.metaModels;
	}
	
	/**
	 * One batch when every row has the same SQL; rows whose SQL differs (other null columns left out) run one statement each.
	 */
	private Number[] batchExecuteRows(DataSource ds, List<String> sqls, Object[][] args) throws SQLException {
		// Groups rows by SQL text. For example, three rows with two different column lists run as
		// three separate executes. The result array has one entry per row, in either case.
		if (new HashSet<String>(sqls).size() == 1) {
			return JdbcHelper.batchExecute(ds.getConnection(), sqls.get(0), args);
		}
		Number[] r = new Number[args.length];
		for (int i = 0; i < args.length; i++) {
			r[i] = JdbcHelper.execute(ds.getConnection(), sqls.get(i), args[i]);
		}
		return r;
	}
	
	/**
	 * Installs the default handler the first time anything is logged. The check runs under the
	 * instance lock, so two threads cannot both add one. Handlers hear about every statement even
	 * when showLog is false. Only the formatted logger output depends on showLog.
	 */
	private void logSql(String eventType, SQLLog log) {
		synchronized (this) {
			if (this.handlers.isEmpty()) {
				this.handlers.add(new DbEventHandlerImpl());
			}
		}
		
		for(DbEventHandler handler : this.handlers) {
			handler.on(eventType, log);
		}
		
		if (!this.showLog) {
			return;
		}
		
		if (log == null) {
			return;
		}
		
		String sql = log.sql;
		long timeCost = log.timeCost;
		Number result = log.result;
		@SuppressWarnings("unchecked")
		List<Object> args = log.args;
		String tc = "";
		// A time cost of 0, as for a failed or delegated call, leaves the timing out of the
		// header.
		if (timeCost > 0) {
			tc = "(" + timeCost + "ms)";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n---- ZWeb SQL" + tc + " ----");
		if (args != null && args.size() > 0) {
			sb.append("\r\n---- " + sql + " " + args + " ----");
		} else {
			sb.append("\r\n---- " + sql + " ----");
		}
		
		sb.append("\r\n---- r[" + result + "] ----");
		
		logger.info(sb.toString());
	}

	/**
	 * Writes only to the logger. Batches are not sent to the DbEventHandlers, and each argument
	 * row is shown as its own bracketed list.
	 */
	private void logBatchExecute(String sql, Number[] rs, long timeCost, Object[]... args) {
		if (!this.showLog) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		String tc = "";
		if (timeCost > 0) {
			tc = "(" + timeCost + "ms)";
		}
		sb.append("\r\n---- ZWeb SQL" + tc + " ----");
		
		if (args != null && args.length > 0) {
			StringBuilder sb2 = new StringBuilder();
			for (Object[] _args : args) {
				if (sb2.length() > 0) {
					sb2.append(",");
				}
				sb2.append(Arrays.asList(_args));
			}
			sb.append("\r\n---- " + sql + " [" + sb2.toString() + "]");
		} else {
			sb.append("\r\n---- " + sql + " ----");
		}
		
		if(rs == null){
			sb.append("\r\n---- r[] ----");
		}else{
			sb.append("\r\n---- r[" + Arrays.asList(rs) + "] ----");
		}
		
		logger.info(sb.toString());
	}

	@Override
	public void setShowLog(boolean showLog) {
		this.showLog = showLog;
	}

	@Override
	public void setBatchCascade(Boolean isBatchCascade) {
		if(isBatchCascade == null){
			return;
		}
		this.isBatchCascade = isBatchCascade.booleanValue();
	}

	@Override
	public void setBatchCascadeThreshold(Integer threshold) {
		if(threshold != null){
			this.batchCascadeThreshold = threshold;
		}
	}

	@Override
	public void setDsKey(String dsKey) {
		this.dsKey = dsKey;
	}

	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	@Override
	public void setMetaModels(Config<String, MetaModel> metaModels) {
		this.metaModels = metaModels;
	}

	@Override
	public void addMetaModel(String key, MetaModel mm) {
		this.metaModels.put(key, mm);
		this.tableKeyConfig.put(mm.getFullTable(), mm);
	}

	@Override
	public void setOtherDb(Map<String, Db> otherDb) {
		this.otherDb.putAll(otherDb);
	}
	
	@Inject(refer="${zweb}")
	@Deprecated
	private ZWeb zWeb;
	
	@Deprecated
	public ZWebDb(ZWeb zweb){
		this(zweb.getZWebConfig());
		this.setZWeb(zweb);
	}
	
	@Deprecated
	public ZWebDb(ZWebConfig zwebConfig){
		this.setConfig(zwebConfig);
		// SQL logging is on only in "dev" mode. The default data source is registered under the
		// key "default".
		this.setShowLog("dev".equals(zwebConfig.getAppConfig().getMode())?true:false);
		this.setCacheManager(zwebConfig.getCacheManager());
		this.init("default", zwebConfig.getDefaultDataSource(), zwebConfig.getMetaModelConfig());
	}
	
	@Deprecated
	private ZWebDb() {
		
	}
	
	@Deprecated
	public void setZWeb(ZWeb zweb) {
		zWeb = zweb;
	}

	@Override
	public void addDbEventHandler(DbEventHandler handler) {
		// Duplicate handlers, compared with equals, are not added again.
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	@Override
	public void setDbEventHandler(DbEventHandler handler) {
		// Replaces the list with a new one holding just this handler, which also drops the default
		// handler.
		handlers = new CopyOnWriteArrayList<DbEventHandler>();
		handlers.add(handler);
	}

	@Override
	public List<DbEventHandler> getHandlers() {
		// Returns the live list, so callers can change it directly.
		return handlers;
	}

	@Override
	public void setHandlers(List<DbEventHandler> handlers) {
		// Replaces the list with the caller's own. logSql iterates it without copying, so it
		// should be a thread-safe list like the default copy-on-write one.
		this.handlers = handlers;
	}
}
