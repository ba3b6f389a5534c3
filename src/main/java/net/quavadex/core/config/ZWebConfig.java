/*
 * Holds the application's nested key/value configuration and exposes each top-level section
 * through a typed view, such as app, mvc, db, data sources, meta models, template engines and
 * request mappings. Most getters look up a fixed key and wrap what they find in a section class
 * that adds defaults. SqlConfig renders a SQL template with the default template engine and turns
 * ":name" tokens into "?" placeholders plus an ordered argument list. scanClasses gathers class
 * names from the configured classpath entries and jars, filters them by the scan_packages patterns
 * and loads them into a map that getScanClasses reads until clearScanClasses discards it.
 */
package net.quavadex.core.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import net.quavadex.core.ZWeb;
import net.quavadex.core.cache.CacheManager;
import net.quavadex.core.db.ZWebDb;
import net.quavadex.core.db.config.MetaModel;
import net.quavadex.core.mvc.config.HttpRequestMapping;
import net.quavadex.core.mvc.template.TemplateEngine;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.FileUtil;

/**
 * Root configuration object; its top-level keys ("app", "db", "mvc", "data_source", ...) select
 * the sections returned by the getters below.
 */
public class ZWebConfig extends MapConfig<String, Object> {
    public static class SqlConfig extends MapConfig<String, Object> {
        /**
         * Result of getSql: SQL text with "?" placeholders and the argument values in the same
         * order as those placeholders.
         */
        public static class Sql {
            public String sql;
            public List<Object> args = new ArrayList<>();

            @Override
            public String toString() {
                return "Sql [sql=" + sql + ", args=" + args + "]";
            }

        }

        /**
         * Used twice: once to render the whole SQL template, then once per parameter token to
         * evaluate its value expression.
         */
        private TemplateEngine te;

        /**
         * Its whole map is copied into the render data, so SQL templates can read any top-level
         * configuration entry.
         */
        private ZWebConfig zwebConfig;

        public SqlConfig(TemplateEngine te, Map map, ZWebConfig zwebConfig) {
            super(map);
            this.te = te;
            this.zwebConfig = zwebConfig;
        }

        /**
         * Rewraps the nested section so deeper lookups keep the engine and root config, e.g.
         * getSqlConfig().getConfig("user").getSql("find", u).
         */
        @Override
        public SqlConfig getConfig(String key) {
            Config<String, Object> cfg = super.getConfig(key);
            return new SqlConfig(te, cfg, zwebConfig);
        }

        /**
         * Looks up the template text for key, renders it, then replaces each ":name" token with
         * "?" and collects its value; a missing or blank entry throws RuntimeException.
         */
        public Sql getSql(String key, Object... args) {
            Sql sql = new Sql();
            String content = this.getString(key);
            if (CommonUtil.isBlank(content)) {
                throw new RuntimeException("key ->" + key + " not found");
            }
            // The config entries go in first, so a top-level key named "args" or "CommonUtil" is
            // shadowed by the values put below.
            Map<String, Object> datas = new HashMap<String, Object>();
            datas.putAll(zwebConfig.getMap());
            datas.put("args", args);
            datas.put("CommonUtil", CommonUtil.class);
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    datas.put("data_" + i, args[i]);
                }
            }
            // When the engine yields null, the returned Sql has null text and an empty argument
            // list.
            String tpl = te.render(content, datas);
            if (tpl == null) {
                return sql;
            }
            // Only runs of spaces are collapsed, since tokens are found below by splitting on
            // single spaces.
            tpl = tpl.replaceAll(" +", " ");
            String _sql = tpl;

            List<Object> _args = new ArrayList<>();
            // Without any colon the rendered text is used as is and no arguments are collected.
            if (!tpl.contains(":")) {
                // no match params , return _sql , _args

            } else {
                // Tokens are visited left to right, so arguments are appended in the order their
                // placeholders appear.
                for (String sp : tpl.split(" ")) {
                    String _sp = sp.trim();
                    if (!_sp.startsWith(":")) {
                        continue;
                    }

                    // The (\s|$) guard keeps ":id" from matching inside ":idx"; a token repeated
                    // later is replaced here at once, and its later visit adds another value, so
                    // the count of "?" and arguments still agree.
                    _sql = _sql.replaceAll(Pattern.quote(_sp) + "(\\s|$)", "? ");
                    String _key = _sp.substring(1);// :xxx
                    boolean keyAsValue = false;
                    // "::abc" passes the literal string "abc" as the argument instead of
                    // evaluating an expression.
                    if (_key.startsWith(":")) { // ::xxx
                        keyAsValue = true;
                        _key = _key.substring(1);// xxx
                    }
                    String leftWrap = "";
                    // A leading or trailing "%" is removed from the key and added back around the
                    // value, e.g. ":%name%" with name "bo" gives "%bo%" for LIKE clauses.
                    if (_key.startsWith("%")) {
                        _key = _key.substring(1);
                        leftWrap = "%";
                    }
                    String rightWrap = "";
                    if (_key.endsWith("%")) {
                        _key = _key.substring(0, _key.length() - 1);
                        rightWrap = "%";
                    }
                    Object argVal = null;
                    if (keyAsValue) {// "::" passes the key itself as the value
                        argVal = _key;
                    } else {
                        // The lookahead accepts any key beginning with args[N]: ":args[1]" renders
                        // "${args[1]}", the second vararg; ":name" renders "${args[0].name}", a
                        // property of the first argument.
                        if (_key.matches("(?=args\\[\\d+\\]).*")) {
                            _key = "${" + _key + "}";
                        } else {
                            // 兼容第二种写法,其默认指向Sql对象.args[0]
                            _key = "${args[0]." + _key + "}";
                        }
                        argVal = te.render(_key, datas);
                    }

                    if (argVal != null) {
                        // Values reading "true" or "false" in any case become Boolean and skip the
                        // "%" wrapping; every other value is passed as a string, e.g. 5 with ":%n"
                        // gives "%5".
                        if ("true".equalsIgnoreCase(String.valueOf(argVal))
                                || "false".equalsIgnoreCase(String.valueOf(argVal))) {
                            argVal = Boolean.valueOf(String.valueOf(argVal));
                            _args.add(argVal);
                        } else {
                            _args.add(leftWrap + String.valueOf(argVal) + rightWrap);
                        }
                    } else {
                        // A null value is still added so later arguments keep their positions.
                        _args.add(argVal);
                    }
                }
            }
            sql.sql = _sql;
            sql.args = _args;
            return sql;
        }
    }

    public final static Logger logger = Logger.getLogger(ZWebConfig.class.getName());

    /**
     * Loaded classes keyed by fully qualified name; filled by scanClasses and read through
     * getScanClasses.
     */
    private Map<String, Class<?>> scanClasses = new ConcurrentHashMap<>();

    public Collection<Class<?>> getScanClasses() {
        return scanClasses.values();
    }

    /**
     * Must be the last call on this map: the field becomes null, so any later getScanClasses or
     * scanClasses call throws NullPointerException.
     */
    public void clearScanClasses() {
        scanClasses.clear();
        scanClasses = null;
    }

    /**
     * Merges the given class names with names found on the classpath and in jars, then loads each
     * new one into scanClasses and logs the time each phase took.
     */
    public void scanClasses(List<String> aClasses) {
        // once scanned, only the listed classes are added
        boolean scanned = !scanClasses.isEmpty();
        Set<String> classes = new HashSet<>();
        if (aClasses != null) {
            classes.addAll(aClasses);
        }
        List<String> regexs = getAppConfig().getScanPackages(); // regular expression
        // An absent list, or one holding a single blank entry, is passed on as null instead of as
        // a pattern list.
        if (regexs == null || regexs.isEmpty() || (regexs.size() == 1 && CommonUtil.isBlank(regexs.get(0)))) {
            regexs = null;
        }

        long start = System.currentTimeMillis();

        List<String> classpath = getAppConfig().getClassPath();
        // Classpath scanning runs only on the first call; later calls just add the explicitly
        // listed classes.
        if (!scanned && classpath != null && !classpath.isEmpty()) {
            for (String cp : classpath) {
                if (CommonUtil.isBlank(cp)) {
                    continue;
                }
                List<String> _classes = ClassUtil.getClassFromClassPath(cp, regexs);
                if (_classes != null) {
                    classes.addAll(_classes);
                }
            }
        }

        long end = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n+-- Scan-ClassPath Cost : " + (end - start) + "(ms); Format : "
                + CommonUtil.calculateTime(start, end));
        start = System.currentTimeMillis();

        List<String> scanJars = getAppConfig().getScanJars();
        // The jar list is resolved on every call, but jars are only read when nothing has been
        // loaded yet.
        List<File> jars = ClassUtil.getJars(scanJars);
        if (!scanned && jars != null && !jars.isEmpty()) {
            for (File jar : jars) {

                sb.append("\r\nScan jar::" + jar.getAbsolutePath());
                List<String> classesInJar = ClassUtil.getClassFromJar(jar, regexs);
                if (classesInJar == null) {
                    continue;
                }
                classes.addAll(classesInJar);
            }
        }

        end = System.currentTimeMillis();
        sb.append("\r\n+-- Scan-JAR Cost : " + (end - start) + "(ms); Format : "
                + CommonUtil.calculateTime(start, end));

        // ZWebDb is the only class under the framework package that is still loaded.
        String pkgName = ZWeb.class.getPackage().getName();// 框架包内的class就不要load到内存中了
        start = System.currentTimeMillis();
        for (String clazz : classes) {
            if (CommonUtil.isBlank(clazz)) {
                continue;
            }
            // Names already loaded are skipped, so repeated calls add only new classes.
            if (scanClasses.containsKey(clazz)) {
                continue;
            }
            if (clazz.startsWith(pkgName)) {
                if (!(clazz.equals(ZWebDb.class.getName()))) {
                    continue;
                }
            }
            // Any Throwable from loading, such as a linkage error, is swallowed so one bad class
            // does not stop the scan; a null result is skipped too.
            try {
                Class<?> cls = ClassUtil.loadClass(clazz);
                if (cls == null) {
                    continue;
                }
                scanClasses.put(clazz, cls);
            } catch (Throwable e) {
                // ignore
            }
        }
        end = System.currentTimeMillis();

        // The count covers the whole map, including classes loaded by earlier calls.
        sb.append("\r\n+-- Load-Classes(" + scanClasses.size() + ") Cost : " + (end - start)
                + "(ms); Format : " + CommonUtil.calculateTime(start, end));
        sb.append("\r\n+------------------------------------------------------------------------+");

        logger.info(sb.toString());
    }

    /**
     * Takes over the map of the given config, e.g. one parsed from YAML.
     */
    public ZWebConfig(Config<String, Object> config) {
        super(config.getMap());
    }

    protected List<String> _getListString(String id, String key) {
        return _getListString(id, key, ",");
    }

    /**
     * Reads key from the top-level section id; returns null when that section is absent and throws
     * ClassCastException when its value is not a Config.
     */
    protected List<String> _getListString(String id, String key, String split) {
        Config<String, ?> config = (Config<String, ?>) this.getMap().get(id);
        if (config == null) {
            return null;
        }
        return config.getListString(key, split);
    }

    protected String _getString(String id, String key) {

        return _getString(id, key, null);
    }

    protected String _getString(String id, String key, String defaultVal) {
        Config<String, ?> config = (Config<String, ?>) this.getMap().get(id);
        if (config == null) {
            return defaultVal;
        }
        return config.getString(key, defaultVal);
    }

    /**
     * Replaces any existing section under id, while addConfig keeps the first one registered.
     */
    public void setConfig(String id, Config<String, ?> configuration) {
        this.getMap().put(id, configuration);
    }

    public void addConfig(String id, Config<String, ?> configuration) {
        if (!this.getMap().containsKey(id)) {
            this.getMap().put(id, configuration);
        }
    }

    /**
     * A missing "app" section is created and stored, so later calls and scanClasses see the same
     * map; each call returns a fresh wrapper.
     */
    public AppConfig getAppConfig() {
        Config<String, Object> config = this.getConfig("app");
        if (config == null) {
            config = new AppConfig(new ConcurrentHashMap<>(1));
            this.setConfig("app", config);
        }
        return new AppConfig(config);
    }

    /**
     * Reads db.sql; when absent, an empty SqlConfig is stored into the db section's map and then
     * wrapped like an existing one.
     */
    public SqlConfig getSqlConfig() {
        DbConfig dbCfg = this.getDbConfig();
        Config<String, Object> config = null;
        if (dbCfg != null) {
            config = dbCfg.getConfig("sql");
        }
        if (config == null) {
            config = new SqlConfig(this.getDefaultTemplateEngine(), new ConcurrentHashMap<>(1), this);
            dbCfg.getMap().put("sql", config);
        }

        return new SqlConfig(this.getDefaultTemplateEngine(), config, this);
    }

    public Config<String, Object> getIocConfig() {

        return this.getConfig("ioc");
    }

    /**
     * Both getters wrap the section as found, without creating a missing one.
     */
    public MVCConfig getMVCConfig() {
        Config<String, Object> cfg = this.getConfig("mvc");
        return new MVCConfig(cfg);
    }

    public DbConfig getDbConfig() {
        Config<String, Object> cfg = this.getConfig("db");
        return new DbConfig(cfg);
    }

    public List<Config<String, ?>> getPluginConfigs() {
        return this.getListConfig("plugins");
    }

    /**
     * The cache manager is stored as a plain entry under "cache-manager" and cast on read.
     */
    public CacheManager getCacheManager() {
        return (CacheManager) this.get("cache-manager");
    }

    public void setCacheManager(CacheManager cm) {
        this.put("cache-manager", cm);
    }

    public Config<String, DataSource> getDataSourceConfig() {
        return this.getConfig("data_source");
    }

    /**
     * Does nothing when no "data_source" section exists; it overwrites an existing name, whereas
     * addDataSource keeps the first one.
     */
    public void setDataSource(String dsName, DataSource ds) {
        Config<String, DataSource> config = getDataSourceConfig();
        if (config != null) {
            config.put(dsName, ds);
        }
    }

    public void addDataSource(String dsName, DataSource ds) {
        Config<String, DataSource> config = getDataSourceConfig();
        if (config != null && !config.containsKey(dsName)) {
            config.put(dsName, ds);
        }
    }

    /**
     * The default data source is the entry named "default".
     */
    public DataSource getDefaultDataSource() {
        return this.getDataSource("default");
    }

    public DataSource getDataSource(String dsName) {
        Config<String, DataSource> config = getDataSourceConfig();
        if (config == null) {
            return null;
        }
        return config.get(dsName);
    }

    public List<String> getListeners() {
        return this.getListString("listeners");
    }

    public Config<String, MetaModel> getMetaModelConfig() {
        return this.getConfig("meta_model");
    }

    /**
     * Requires the "meta_model" section to exist, unlike addMetaModel, which silently does nothing
     * without it.
     */
    public void setMetaModel(String className, MetaModel mm) {
        Config<String, MetaModel> config = getMetaModelConfig();
        config.put(className, mm);
    }

    public void addMetaModel(String className, MetaModel mm) {
        Config<String, MetaModel> config = getMetaModelConfig();
        if (config != null && !config.containsKey(className)) {
            config.put(className, mm);
        }
    }

    public MetaModel getMetaModel(Class<?> entityClass) {
        return getMetaModel(entityClass.getName());
    }

    public MetaModel getMetaModel(String className) {
        Config<String, MetaModel> config = getMetaModelConfig();
        if (config == null) {
            return null;
        }
        return config.get(className);
    }

    /**
     * The default engine is the "default_template_engine" entry of the "template_engine" section,
     * or null when that section is missing.
     */
    public TemplateEngine getDefaultTemplateEngine() {
        Config<String, TemplateEngine> config = getTemplateEngineConfig();
        return config == null ? null : config.get("default_template_engine");
    }

    public Config<String, TemplateEngine> getTemplateEngineConfig() {

        return this.getConfig("template_engine");
    }

    public void setTemplateEngineConfig(Config<String, TemplateEngine> engines) {
        this.setConfig("template_engine", engines);
    }

    public Config<String, HttpRequestMapping> getHttpRequestMappingConfig() {

        return this.getConfig("http_request_mapping");
    }

    public Config<String, HttpRequestMapping> getControllerClassConfig() {
        return this.getConfig("controller_class");
    }

    /**
     * Mappings are keyed as uri + "_" + method, e.g. "/user" and "GET" give "/user_GET"; the
     * mapping section must exist.
     */
    public HttpRequestMapping getHttpRequestMapping(String uri, String httpMethod) {
        return getHttpRequestMapping(uri + "_" + httpMethod);
    }

    public HttpRequestMapping getHttpRequestMapping(String key) {
        return this.getHttpRequestMappingConfig().get(key);
    }

    /**
     * View of the "app" section: name, root, mode and where scanning looks for classes.
     */
    public static class AppConfig extends MapConfig<String, Object> {
        public AppConfig(Map map) {
            super(map);
        }

        public String getName() {
            return this.getName(null);
        }

        public String getName(String defaultVal) {
            return this.getString("name", defaultVal);
        }

        /**
         * "root" wins, then "_root", then an empty string; the overload below ignores "_root".
         */
        public String getRoot() {
            String _root = this.getString("_root", "");
            return this.getString("root", _root);
        }

        public String getRoot(String defaultVal) {
            return this.getString("root", defaultVal);
        }

        public void setRoot(String root) {
            this.put("root", root);
        }

        public String getMode() {
            return this.getString("mode", "prod");
        }

        /**
         * Only the exact, case-sensitive value "dev" counts as dev mode; a missing mode means
         * "prod".
         */
        public boolean isDevMode() {
            return "dev".equals(getMode());
        }

        public String getServer() {
            return this.getString("server", "ZWeb Application(0.0.1)");
        }

        public List<String> getScanJars() {
            return this.getListString("scan_jars");
        }

        public List<String> getScanPackages() {
            return this.getListString("scan_packages");
        }

        /**
         * The first entry is the top classpath of ClassUtil's location; each configured entry
         * follows with "${root}" replaced by the normalized root.
         */
        public List<String> getClassPath() {
            List<String> rs = new ArrayList<>();
            List<String> list = getListString("classpath");
            if (list == null) {
                list = new ArrayList<>();
            }
            // Backslashes become "/" so entries use one separator style.
            String classpath = FileUtil.getTopClassPath(ClassUtil.class).replace("\\", "/");
            rs.add(classpath);
            for (String cp : list) {
                String _root = this.getRoot();
                String root = _root.replace(File.separator, "/");
                // The trailing slash is dropped so "${root}/lib" with root "C:\app\" becomes
                // "C:/app/lib" rather than "C:/app//lib".
                if (root.endsWith("/")) {
                    root = root.substring(0, root.length() - 1);
                }
                rs.add(cp.replace("${root}", root));
            }
            return rs;
        }
    }

    public static class MVCConfig extends MapConfig<String, Object> {

        public MVCConfig(Map map) {
            super(map);
        }

        /**
         * Controller scan patterns, with ".*" given as the default.
         */
        public List<String> getScan() {
            return this.getListString("scan", ".*");
        }

        public List<String> getControllers() {
            return this.getListString("controllers");
        }

        public String getExceptionHandler() {
            return this.getString("exception_handler");
        }

        /**
         * A missing template section yields an empty one, so getPath falls back to "/".
         */
        public TemplateConfig getTemplateConfig() {
            Config<String, Object> config = this.getConfig("template");
            if (config == null) {
                return new TemplateConfig(new HashMap<>(1));
            }
            return new TemplateConfig(config);
        }

        public HttpConfig getHttpConfig() {
            return new HttpConfig(this.getConfig("http"));
        }

        public InterceptorConfig getInterceptorConfig() {
            return new InterceptorConfig(this.getConfig("interceptor"));
        }

        public static class TemplateConfig extends MapConfig<String, Object> {
            public TemplateConfig(Map map) {
                super(map);
            }

            public String getPath() {
                return this.getString("path", "/");
            }
        }

        public static class HttpConfig extends MapConfig<String, Object> {
            public HttpConfig(Map map) {
                super(map);
            }

            /**
             * Both charsets default to "utf-8" when not configured.
             */
            public String getInputCharset() {
                return this.getString("input_charset", "utf-8");
            }

            public String getOutputCharset() {
                return this.getString("output_charset", "utf-8");
            }

            public String getBaseUrl() {
                return this.getString("base_url");
            }

            /**
             * Names of the keys under which the base URL and context path are published,
             * defaulting to "base_url" and "context_path".
             */
            public String getBaseUrlKey() {
                return this.getString("base_url_key", "base_url");
            }

            public String getContextPathKey() {
                return this.getString("context_path_key", "context_path");
            }
        }

        public static class InterceptorConfig extends MapConfig<String, Object> {

            public InterceptorConfig(Map map) {
                super(map);
            }

            /**
             * Returns null rather than an empty list when no "before" entries exist, so callers
             * must check; entries keep their configured order.
             */
            public List<InterClassConfig> getBeforeConfig() {
                List<Config<String, ?>> configs = this.getListConfig("before");
                if (configs != null && !configs.isEmpty()) {
                    List<InterClassConfig> list = new ArrayList<>(configs.size());
                    for (Config<String, ?> cfg : configs) {
                        list.add(new InterClassConfig(cfg));
                    }
                    return list;
                }
                return null;
            }

            /**
             * Same as getBeforeConfig but for the "after" list.
             */
            public List<InterClassConfig> getAfterConfig() {
                List<Config<String, ?>> configs = this.getListConfig("after");
                if (configs != null && !configs.isEmpty()) {
                    List<InterClassConfig> list = new ArrayList<>(configs.size());
                    for (Config<String, ?> cfg : configs) {
                        list.add(new InterClassConfig(cfg));
                    }
                    return list;
                }
                return null;
            }

            /**
             * One interceptor entry: the class and method to call, plus the HTTP method, URI rule
             * and exclusions that decide where it applies.
             */
            public static class InterClassConfig extends MapConfig<String, Object> {

                public InterClassConfig(Map map) {
                    super(map);
                }

                public String getClazz() {
                    return this.getString("class");
                }

                public String getMethod() {
                    return this.getString("method");
                }

                public String getHttpMethod() {
                    return this.getString("http_method");
                }

                public String getUriRule() {
                    return this.getString("uri_rule");
                }

                public List<String> getExclude() {
                    return this.getListString("exclude");
                }

                @Override
                public String toString() {
                    return "[class: " + getClazz() + ", method: " + getMethod() + ", uri_rule: " + getUriRule() + "]";
                }

            }
        }
    }

    public static class DbConfig extends MapConfig<String, Object> {

        /**
         * Key name for the meta model entry within the db configuration.
         */
        public static final String META_MODEL_KEY = "meta_model";

        public DbConfig(Map map) {
            super(map);
        }
    }

    /**
     * Loads zweb.config.yml from the classpath and prints several sections; each line assumes its
     * section and list entries exist in that file.
     */
    public static void main(String[] args) {
        String path = "classpath:zweb.config.yml";
        File f = new File(ZWeb.Constants.resolve_path(path));
        Config<String, Object> yamlConfig = new YmlConfig(f);

        ZWebConfig config = new ZWebConfig(yamlConfig);

        System.out.println(config.getMap());
        System.out.println(config.getAppConfig().getMap());
        System.out.println(config.getListeners());
        System.out.println(config.getPluginConfigs().get(0).getString("class"));
        System.out.println(config.getConfig("mvc").getConfig("template").getMap());
        System.out.println(config.getDbConfig().getConfig("dataSources").getConfig("test").getMap());
        System.out.println(config.getConfig("orm").getMap());
        System.out.println(config.getIocConfig().getConfig("pet").getMap());
        System.out.println(config.getIocConfig().getConfig("pet").getListConfig("setters").get(0).getString("name"));
        System.out.println(config.getIocConfig().getListString("include").get(0));
        System.out.println(config.getMVCConfig().getInterceptorConfig().getBeforeConfig().get(0));
    }

}
