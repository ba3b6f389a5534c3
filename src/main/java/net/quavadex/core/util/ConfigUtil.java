package net.quavadex.core.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.YmlConfig;

public class ConfigUtil {

	public static final Logger logger = Logger.getLogger(ConfigUtil.class.getName());

	/**
	 * copy Map to existed Config
	 * 
	 * @param map
	 *            source
	 * @param config
	 *            destination
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> void copy(Map map, Config<K, V> config) {
		// includeMap collects, for each key of a nested map that asks for includes, one Config
		// merging all its included files. This merge is applied at the end of the method.
		Map<Object, Config> includeMap = new HashMap<Object, Config>();
		Iterator<Map.Entry> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = it.next();

			// response recurse copy
			if (e.getValue() instanceof Map) {
				Map _map = (Map) e.getValue();
				Config _config = new MapConfig<K, V>();
				config.put((K) e.getKey(), (V) _config);

				/**
				 * —— support include value <br />
				 * eg.db datas can put db.yml
				 */
				if (_map.containsKey("include") && _map.get("include") instanceof String) {
					String path = (String) _map.get("include");
					// The map is copied so that the include key can be dropped without changing
					// the source map.
					Map rest = new HashMap(_map); // the keys beside include
					rest.remove("include");
					copy(rest, _config);

					List<String> filePath = new ArrayList<String>();
					if (path.endsWith("/*")) {

						String relativePath = path.replace("/*", "");

						String _path = ZWeb.Constants.resolve_path("classpath:" + relativePath);
						File dir = new File(_path);

						// A missing directory adds no files and fails silently. A path that exists
						// but is not a directory throws.
						if (dir.exists()) {
							if (!dir.isDirectory()) {
								throw new RuntimeException("inculde->" + path + "'s " + dir.getAbsolutePath() + " must be a directory");
							}

							fetchFile(filePath, dir, relativePath);
						}
					} else {
						filePath.add(path);
					}
					for (String p : filePath) {
						StringBuilder sb = new StringBuilder();
						sb.append("\r\n============ ZWeb Framework [ConfigUtil] ===============");
						sb.append("\r\n============ include file->" + p + " ===============");
						logger.info(sb.toString());
						Config cfg = new YmlConfig("classpath:" + p);
						// Several files under one key merge into the first file's Config, so a
						// later file overrides earlier files on shared keys.
						if (includeMap.containsKey(e.getKey())) {
							includeMap.get(e.getKey()).putAll(cfg);
						} else {
							includeMap.put(e.getKey(), cfg);
						}
					}
				} else if (_map.containsKey("includes") && _map.get("includes") instanceof List) {
					List<String> paths = (List<String>) _map.get("includes");
					Map rest = new HashMap(_map); // the keys beside includes
					rest.remove("includes");
					copy(rest, _config);

					for (String path : paths) {
						List<String> filePath = new ArrayList<String>();
						if (path.endsWith("/*")) {

							String relativePath = path.replace("/*", "");

							String _path = ZWeb.Constants.resolve_path("classpath:" + relativePath);
							File dir = new File(_path);

							if (dir.exists()) {
								if (!dir.isDirectory()) {
									throw new RuntimeException("inculdes->" + path + "'s " + dir.getAbsolutePath() + " must be a directory");
								}

								fetchFile(filePath, dir, relativePath);
							}
						} else {
							filePath.add(path);
						}
						for (String p : filePath) {
							StringBuilder sb = new StringBuilder();
							sb.append("\r\n============ ZWeb Framework [ConfigUtil] ===============");
							sb.append("\r\n============ include file->" + p + " ===============");
							logger.info(sb.toString());
							Config cfg = new YmlConfig("classpath:" + p);
							if (includeMap.containsKey(e.getKey())) {
								includeMap.get(e.getKey()).putAll(cfg);
							} else {
								includeMap.put(e.getKey(), cfg);
							}
						}
					}
				} else {
					copy(_map, _config);
				}

			} else if (e.getValue() instanceof List) {
				/**
				 * —— support include value <br />
				 * eg.db datas can put db.yml
				 */
				if ("includes".equals(e.getKey())) {
					List<String> paths = (List<String>) e.getValue();

					for (String path : paths) {
						List<String> filePath = new ArrayList<String>();
						if (path.endsWith("/*")) {

							String relativePath = path.replace("/*", "");

							String _path = ZWeb.Constants.resolve_path("classpath:" + relativePath);
							File dir = new File(_path);

							if (dir.exists()) {
								if (!dir.isDirectory()) {
									throw new RuntimeException("inculdes->" + path + "'s " + dir.getAbsolutePath() + " must be a directory");
								}

								fetchFile(filePath, dir, relativePath);
							}
						} else {
							filePath.add(path);
						}
						for (String p : filePath) {
							StringBuilder sb = new StringBuilder();
							sb.append("\r\n============ ZWeb Framework [ConfigUtil] ===============");
							sb.append("\r\n============ include file->" + p + " ===============");
							logger.info(sb.toString());
							Config cfg = new YmlConfig("classpath:" + p);
							config.putAll(cfg.getMap());
						}
					}
				} else {
					// An empty list is not stored. Otherwise only its Map elements are kept, each
					// converted to a MapConfig. A list with no maps is stored as it is.
					List<?> list = (List<?>) e.getValue();
					if (!list.isEmpty()) {
						List<Config> newList = new ArrayList<Config>(list.size());
						for (Object obj : list) {
							if (obj instanceof Map) {
								Map _map = (Map) obj;
								Config _config = new MapConfig<K, V>();
								newList.add(_config);
								copy(_map, _config);
							}
						}
						if (!newList.isEmpty()) {
							config.put((K) e.getKey(), (V) newList);
						} else {
							config.put((K) e.getKey(), (V) list);
						}
					}
				}
			} else {

				/**
				 * —— support include value <br />
				 * eg.db datas can put db.yml
				 */
				if ("include".equals(e.getKey())) {
					String path = (String) e.getValue();

					List<String> filePath = new ArrayList<String>();
					if (path.endsWith("/*")) {

						String relativePath = path.replace("/*", "");

						String _path = ZWeb.Constants.resolve_path("classpath:" + relativePath);
						File dir = new File(_path);

						if (dir.exists()) {
							if (!dir.isDirectory()) {
								throw new RuntimeException("inculde->" + path + "'s " + dir.getAbsolutePath() + " must be a directory");
							}

							fetchFile(filePath, dir, relativePath);
						}
					} else {
						filePath.add(path);
					}
					for (String p : filePath) {
						StringBuilder sb = new StringBuilder();
						sb.append("\r\n============ ZWeb Framework [ConfigUtil] ===============");
						sb.append("\r\n============ include file->" + p + " ===============");
						logger.info(sb.toString());
						Config cfg = new YmlConfig("classpath:" + p);
						config.putAll(cfg);
					}
				}

				// Every scalar is stored under its key, including the include path itself.
				config.put((K) e.getKey(), (V) e.getValue());
			}
		}

		// For example, given db: {include: db.yml, url: a}, where db.yml sets url: b, the child
		// first gets url a from the inline copy and this step then sets it to b.
		Iterator<Object> it2 = includeMap.keySet().iterator();
		while (it2.hasNext()) {
			Object o = it2.next();
			config.getConfig((K) o).putAll(includeMap.get(o));
		}
	}

	/**
	 * The filter acts as a tree visitor: results go into filePath, and the array returned by list
	 * is ignored. Given relativePath "conf", a.yml and sub/b.yml become conf/a.yml and
	 * conf/sub/b.yml, joined with the platform separator. The order follows File.list, which
	 * guarantees none.
	 */
	public static void fetchFile(final List<String> filePath, final File dir, final String relativePath) {
		dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir.getAbsolutePath() + File.separator + name);

				if (!file.exists()) {
					return false;
				}

				// Subdirectories are searched recursively with the relative path extended, and are
				// never added themselves. Only names ending in .yml are kept.
				if (file.isDirectory()) {
					fetchFile(filePath, file, relativePath + File.separator + name);
					return false;
				}
				boolean isYml = name.endsWith(".yml");
				if (isYml) {
					filePath.add(relativePath + File.separator + name);
				}
				return isYml;
			}
		});

	}
}
