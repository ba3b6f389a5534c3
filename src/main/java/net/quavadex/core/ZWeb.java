package net.quavadex.core;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.Db;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.plugin.PluginManager;
import net.quavadex.core.task.TaskManager;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.FileUtil;

/**
 * 该类是zweb的核心类, 用以协调启动或关闭zweb的所有服务
 * 管理插件: 通过zweb声明插件, 由PluginManager来统一安装, 统一启动或关闭所有单/多个线程, 提供Plugin-Event-Listener回调机制
 * IoC容器: zweb先初始化ioc插件, 使用ioc.getInstance(...)方法获取实例的时候, zweb将通过插件返回对应的class实例.
 * Listener: zweb的整个生命周期内, 当且仅当调用startup()和shutdown()方法时才会触发用户添加或配置文件配置的监听器通知
 * 线程管理: zweb服务的所有线程统一通过zweb.startup()方法启动, 统一通过zweb.shutdown()方法停止. 不接受用户的异步线程, 后果自负.
 */
public interface ZWeb {

  /**
   * zweb version
   */
  public static final String VERSION = "2.0-alpha";

  public static final String AUTHOR = "maintainer@mail.example";

  /**
   * zweb的常量域
   */
  public static class Constants {
    /**
     * zweb class-path, 在web环境下, 即指向/WEB-INF/classes/
     */
    public static final String classpath = CommonUtil.uriDecoding(ZWeb.Constants.class.getResource("/").getFile());

    /**
     * zweb的系统配置路径
     */
    public static final String config_xml = resolve_path("classpath:zweb-config.xml");

    /**
     * zweb项目的根目录
     */
    public static final String root = root();

    /**
     * Runs during static initialization, before root is assigned, so it may only rely on
     * classpath, which is declared and set first.
     */
    public static final String root() {
      // Separators become "/" and a single trailing slash is dropped below, so callers can append
      // "/name" without doubling the slash.
      String root = FileUtil.getParent(classpath, 2).replace(File.separator, "/");
      if (root.endsWith("/")) {
        root = new String(root.substring(0, root.length() - 1));
      }

      return root;
    }

    /**
     * Calls root() rather than reading the root field: config_xml is initialized through this
     * method before root is assigned, so the field would still be null here.
     */
    public static final String resolve_path(String path) {
      // Every occurrence of both markers is replaced; e.g. "classpath:zweb.config.yml" becomes the
      // classpath followed by "zweb.config.yml", and "${root}/data" becomes the root followed by
      // "/data".
      return path.replace("classpath:", classpath).replace("${root}", root());
    }

    public static interface Configs {

      public static interface Types {

        public static final String PROPERTIES = "properties";
        public static final String XML = "xml";
        public static final String JSON = "json";

      }

      /**
       * key of config node of app配置域的名称
       */
      public static final String APP_ID = "app";

      /**
       * key of config node of plugins配置域的名称
       */
      public static final String PLUGIN_ID = "plugins";

      /**
       * key of config node of mvc配置域的名称
       */
      public static final String MVC_ID = "mvc";

      /**
       * key of config node of orm配置域的名称
       */
      public static final String ORM_ID = "orm";

      /**
       * key of config node of task配置域的名称
       */
      public static final String TASK_ID = "task";

      /**
       * key of config node of http-request-mapping配置域的名称
       */
      public static final String HTTP_REQUEST_MAPPING_ID = "http_request_mapping";

      /**
       * key of config node of controller-class配置域的名称
       */
      public static final String CONTROLLER_CLASS_ID = "controller_class";

      /**
       * key of config node of model配置域的名称
       */
      public static final String META_MODEL_ID = "meta_model";

      /**
       * key of config node of template-engine配置域的名称
       */
      public static final String TEMPLATE_ENGINE_ID = "template_engine";

      /**
       * key of config node of default-template-engine配置域的名称
       */
      public static final String DEFAULT_TEMPLATE_ENGINE_ID = "default_template_engine";

      /**
       * key of config node of { db } 配置域名称
       */
      public static final String DB_ID = "db";

      /**
       * key of config node of { sql } 配置域名称
       */
      public static final String SQL_ID = "sql";

      public static final String SQL_OPT = "sql_opt";

      public static final String BATCH_CASCADE = "batch_cascade";

      /**
       * 批量层叠阈值(仅当级联模式设定为BATCH情况下才会生效)
       */
      public static final String BATCH_CASCADE_THRESHOLD = "batch_cascade_threshold";

      /**
       * key of config node of listener配置域的名称
       */
      public static final String LISTENER_ID = "listeners";

      /**
       * key of config node of data-source配置域的名称
       */
      public static final String DATA_SOURCE_ID = "data_source";

      /**
       * key of config node of zweb Ioc容器配置域的名称
       */
      public static final String IOC_ID = "ioc";

      /**
       * key of zweb default ioc id
       */
      public static final String DEFAULT_IOC_ID = "zweb-ioc";

      /**
       * Key that getDb() without arguments looks up in the default IoC container.
       */
      public static final String DEFAULT_DS_ID = "default";

      public static final String APP_MODE_PROD = "prod";
      public static final String APP_MODE_DEV = "dev";

    }
  }

  /**
   * Epoch milliseconds. In GenericZWeb a value set before startup() is kept as the start of the
   * reported cost instead of startup()'s own clock reading.
   */
  void setStart(long start);

  /**
   * 获取zweb的所有IoC容器实例
   * @return
   */
  Map<String, IOC> getAllIOC();

  /**
   * 获取zweb的IoC容器
   * zweb加载所有插件完毕后, 调用此方法才能返回IoC实例, 否则返回NULL
   * @return zweb的IoC容器
   */
  IOC getIOC();

  /**
   * 获取zweb的IoC容器
   * zweb加载所有插件完毕后, 调用此方法才能返回IoC实例, 否则返回NULL
   * @param id The IoC Id, prefer-ioc等类似插件可在启动的时候将自定义的IoC注册zweb, 当然须先定义IoC plugin.
   * @return zweb的IoC容器
   */
  IOC getIOC(String id);

  /**
   * 获取默认数据源
   * @return
   */
  Db getDb();

  /**
   * 获取指定数据源id的数据库连接
   * @param dsKey
   * @return
   */
  Db getDb(String dsKey);

  /**
   * 获取zweb的插件管理器
   * @return zweb的插件管理器
   */
  PluginManager getPluginManager();

  /**
   * 设置zweb定时任务管理器
   * @param taskManager
   */
  void setTaskManager(TaskManager taskManager);

  /**
   * 获取zweb定时任务管理器
   */
  TaskManager getTaskManager();

  /**
   * 获取zweb的所有配置
   * @return zweb配置
   */
  @Deprecated
  ZWebConfig getZWebConfig();

  /**
   * 获取zweb的所有配置
   * @return zweb配置
   */
  ZWebConfig getConfig();

  /**
   * 添加一个监听器, 监听器可获得zweb执行startup(), shutdown()时调用的通知
   * @param listener
   */
  void addListener(Listener listener);

  /**
   * 获取监听器列表
   * @return
   */
  List<Listener> getListeners();

  /**
   * 安装一个插件
   * @param plugin
   */
  void addPlugin(Plugin plugin);

  /**
   * 开启服务, 本方法在web容器启动的时候调用
   * 一、安装zweb-ioc插件, 如果用户定义了其它的IoC插件, 则按照配置顺序, 第一个IoC插件会生效, 其它配置的IoC插件将不会安装.
   *     这里会将zweb的配置映射到IoC容器中, IoC plugins根据自身的实现机理, 获取zweb配置
   * 二、安装普通插件, 所有通过本接口的 addPlugin(Plugin plugin)方法显式添加的插件, 不包括前面的所有IoC插件, 由PluginManager负责安装
   *     ORM插件, 定时任务插件, JMS插件, etc.
   * 三、启动所有监听器以通知他们服务已开启, 这里的监听器包含通过配置文件配置和通过本接口 addListener(ZWeb.Listener) 添加的所有监听器
   */
  ZWeb startup();

  /**
   * 关闭服务, 本方法在web容器关闭的时候调用
   * 一、先通知所有监听器(包括用户添加的和通过配置文件声明的), 他们关联的服务即将关闭, 让他们安全退出
   * 二、安全停止所有线程和服务, 并释放资源
   */
  ZWeb shutdown();

  /**
   * zweb监听器
   */
  public static interface Listener {

    /**
     * 该方法在zweb触发startup()时调用
     * @param zweb
     */
    void onStartup(ZWeb zweb);

    /**
     * 该方法在zweb触发shutdown()时调用
     * @param zweb
     */
    void onShutdown(ZWeb zweb);

  }

}
