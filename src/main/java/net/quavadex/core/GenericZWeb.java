/*
 * Runs the framework's lifecycle over three pieces of shared state: the plugins queued by
 * addPlugin, the listener list, and a map of IoC containers keyed by plugin ID. The constructor
 * logs the classpath and root and settles the app root value. startup installs the IoC plugins
 * first, registers their containers, then installs the remaining plugins and lazily initialises
 * the containers. It then loads the configured listeners and notifies every listener, logs timing
 * and scan counts, and clears the scanned classes. shutdown notifies listeners before stopping
 * plugins, and getIOC returns null until startup has registered a container.
 */
package net.quavadex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.Db;
import net.quavadex.core.db.Transactions;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.ioc.IoCPlugin;
import net.quavadex.core.ioc.ZWebIoCPlugin;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.plugin.PluginManager;
import net.quavadex.core.task.TaskManager;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;

public class GenericZWeb implements ZWeb {

  public static final Logger logger = Logger.getLogger(GenericZWeb.class.getName());

  /**
   * Boxed so that null means "not set"; startup only fills it in when setStart was not called
   * earlier, so a caller can backdate the measured start.
   */
  public Long start;

  public void setStart(long start) {
    this.start = start;
  }

  private ZWebConfig zwebConfig = null;
  private PluginManager pluginManager = null;
  private TaskManager taskManager = null;
  /**
   * Keyed by the installing plugin's ID; the default container sits under DEFAULT_IOC_ID.
   */
  private Map<String, IOC> ioc = new ConcurrentHashMap<String, IOC>();
  /**
   * Listeners are notified in insertion order on both startup and shutdown.
   */
  private List<Listener> listeners = new ArrayList<ZWeb.Listener>();
  /**
   * Order matters: the first IoCPlugin in this list is the only user IoC plugin that startup
   * installs.
   */
  private List<Plugin> plugins = new ArrayList<Plugin>();

  /**
   * 构造方法
   * @param zwebConfig
   * @param pluginManager
   */
  public GenericZWeb(ZWebConfig zwebConfig, PluginManager pluginManager) {
    this.zwebConfig = zwebConfig;
    this.pluginManager = pluginManager;
    // The manager gets its back-reference before any plugin is installed through it.
    this.pluginManager.setZWeb(this);

    String root = ZWeb.Constants.root;
    StringBuilder sb = new StringBuilder();
    sb.append("\r\n+---------------------- ZWeb Framework [INFO] ---------------------------+");
    sb.append(new StringBuilder("\r\n+-- ClassPath : ").append(ZWeb.Constants.classpath).toString());
    sb.append(new StringBuilder("\r\n+-- Root : ").append(ZWeb.Constants.root).toString());
    sb.append("\r\n+------------------------------------------------------------------------+");
    logger.info(sb.toString());

    zwebConfig.getAppConfig().put("_root", root); // 初始化app配置中root值, 供xml配置中以${_root}来引用
    // A null or blank configured root falls back to the computed one; otherwise ${root}
    // placeholders are expanded, e.g. "${root}/data" with root "/srv/app" becomes "/srv/app/data".
    if (zwebConfig.getAppConfig().getRoot() == null || zwebConfig.getAppConfig().getRoot().trim().length() == 0) {
      zwebConfig.getAppConfig().setRoot(root);
    } else {
      String _root = zwebConfig.getAppConfig().getRoot();
      zwebConfig.getAppConfig().setRoot(_root.replace("${root}", root));
    }
  }

  /**
   * 获取插件管理器
   * @return
   */
  public PluginManager getPluginManager() {
    return pluginManager;
  }

  @Deprecated
  public ZWebConfig getZWebConfig() {
    return zwebConfig;
  }

  public ZWebConfig getConfig() {
    return zwebConfig;
  }

  /**
   * 添加一个监听器, 监听器可获得zweb执行startup(), shutdown()时调用的通知
   * @param listener
   */
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  /**
   * 获取监听器列表
   * @return
   */
  public List<Listener> getListeners() {
    return listeners;
  }

  /**
   * 安装一个插件
   * @param plugin
   */
  public void addPlugin(Plugin plugin) {
    plugins.add(plugin);
  }

  /**
   * 开启服务, 本方法在web容器启动的时候调用
   * 一、安装zweb-ioc插件, 如果用户定义了其它的IoC插件, 则按照配置顺序, 第一个IoC插件会生效, 其它配置的IoC插件将不会安装.
   *     这里会将zweb的配置映射到IoC容器中, IoC plugins根据自身的实现机理, 获取zweb配置
   * 二、安装普通插件, 所有通过本接口的 addPlugin(Plugin plugin)方法显式添加的插件, 不包括前面的所有IoC插件, 由PluginManager负责安装
   *     ORM插件, 定时任务插件, JMS插件, etc.
   * 三、启动所有监听器以通知他们服务已开启, 这里的监听器包含通过配置文件配置和通过本接口 addListener(ZWeb.Listener) 添加的所有监听器
   */
  public final GenericZWeb startup() {
    // Keeps a value already given through setStart.
    if (start == null) {
      start = System.currentTimeMillis();
    }

    // 安装插件
    handlePlugins();

    // 初始化监听器
    handleListeners();

    // log, 统计asm扫描类数量等信息
    long end = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder();
    sb.append("\r\n+---------------------- Time-Consuming Statistics -----------------------+");
    sb.append(new StringBuilder("\r\n+-- Start at : ").append(start).append("(ms)").toString());
    sb.append(new StringBuilder("\r\n+-- End at : ").append(end).append("(ms)").toString());
    sb.append(new StringBuilder("\r\n+-- Cost : ").append(end - start).append("(ms); Format : ").append(CommonUtil.calculateTime(start, end)).toString());
    sb.append("\r\n+------------------------------------------------------------------------+");

    sb.append("\r\n+---------------------- Class-Scanner Statistics ------------------------+");
    // Each count falls back to 0 when its config section is null.
    int mappingCount = zwebConfig.getHttpRequestMappingConfig() == null ? 0 : zwebConfig.getHttpRequestMappingConfig().size();
    sb.append(new StringBuilder("\r\n+-- MVC.Controller : ").append(mappingCount).toString());
    int modelCount = zwebConfig.getMetaModelConfig() == null ? 0 : zwebConfig.getMetaModelConfig().size();
    sb.append(new StringBuilder("\r\n+-- ORM.Model : ").append(modelCount).toString());
    int resourceCount = zwebConfig.getIocConfig() == null ? 0 : zwebConfig.getIocConfig().size();
    sb.append(new StringBuilder("\r\n+-- IoC.Resource : ").append(resourceCount).toString());
    sb.append("\r\n+------------------------------------------------------------------------+");
    logger.info(sb.toString());

    // 清空配置类扫描结果
    zwebConfig.clearScanClasses();

    return this;
  }

  /**
   * Installs the built-in IoC plugin and at most one user IoC plugin, creating and registering a
   * container only when install reports success. It then installs the non-IoC plugins and calls
   * lazyInit on each created container once all those installs are done.
   */
  private void handlePlugins() {
    List<IOC> iocList = new ArrayList<IOC>();
    List<Plugin> iocPlugins = new ArrayList<Plugin>();
    // Always installed first under DEFAULT_IOC_ID, which is the key the no-argument getIOC()
    // reads.
    Plugin defaultIoCPlugin = new ZWebIoCPlugin(); // 初始化zweb默认ioc插件
    defaultIoCPlugin.ID = ZWeb.Constants.Configs.DEFAULT_IOC_ID;
    iocPlugins.add(defaultIoCPlugin);

    // 寻找是否有显式声明ioc插件, 如果有,则将其声明的插件也一并安装
    // 并且只支持一个插件, 以找到的第一个为准, 不支持多ioc插件
    for (Plugin plugin : plugins) {
      // The break means any later IoCPlugin in the list is ignored here and also skipped by the
      // install loop below, so it is never installed.
      if (plugin instanceof IoCPlugin) {
        iocPlugins.add(plugin);
        break;
      }
    }

    // 安装ioc插件
    for (Plugin iocPlugin : iocPlugins) {
      // When install returns false, create() is not called and no container is registered for that
      // ID.
      boolean installed = pluginManager.install(iocPlugin);
      if (installed) {
        // 初始化ioc plugin
        IoCPlugin p = (IoCPlugin) iocPlugin;
        IOC ioc = p.create();

        // 以插件ID注册ioc容器
        addIOC(iocPlugin.ID, ioc);
        iocList.add(ioc);
      }
    }

    // Timed from here, so the logged cost covers ordinary plugins and lazyInit but not the IoC
    // installs.
    long startOfPlugin = System.currentTimeMillis();

    // 安装用户显式定义的插件, 除了前面已经安装的Ioc插件
    for (Plugin plugin : plugins) {
      if (plugin instanceof IoCPlugin) {
        continue;
      }

      pluginManager.install(plugin);
    }

    // 初始化
    for (IOC ioc : iocList) {
      // Runs only after every ordinary plugin install attempt.
      ioc.lazyInit(); // 懒加载类初始化
    }

    // log
    long endOfPlugin = System.currentTimeMillis();
    logger.info(new StringBuilder("\r\n+-- Install-Plugins Cost : ").append(endOfPlugin - startOfPlugin).append("(ms); Format : ").append(CommonUtil.calculateTime(startOfPlugin, endOfPlugin)).toString());
  }

  /**
   * Each configured class name is loaded and built through its no-argument constructor. A
   * ZWeb.Listener joins the list; a Transactions.Listener gets init(this) and becomes the global
   * transaction listener. Other types are silently dropped, and afterwards every listener,
   * configured or added earlier, receives onStartup.
   */
  private void handleListeners() {
    // 读取用户配置的监听器类(target)列表, 通过反射实例化他们
    List<String> listenerClasses = zwebConfig.getListeners();
    if (listenerClasses != null) {
      for (String listenerClass : listenerClasses) {
        // Null or blank entries are skipped rather than failing.
        if (listenerClass == null || listenerClass.trim().length() == 0) {
          continue;
        }

        try {
          Class<?> clazz = ClassUtil.loadClass(listenerClass);
          Object instance = clazz.newInstance();

          // A class implementing both interfaces is only treated as a ZWeb.Listener.
          if (instance instanceof ZWeb.Listener) { // 普通监听器
            addListener((ZWeb.Listener) instance);
          } else if (instance instanceof Transactions.Listener) { // 特殊监听器, 如 TransactionListener
            Transactions.Listener listener = (Transactions.Listener) instance;
            listener.init(this); // 传入zweb实例, 执行初始化方法
            Transactions.setListener(listener);
          }
        } catch (Throwable e) {
          // A class that fails to load or instantiate is reported and skipped; startup continues
          // with the rest.
          e.printStackTrace();
        }
      }
    }

    // 启动所有监听器以通知他们服务已开启, 这里的监听器包含通过配置文件配置和通过 addListener(ZWeb.Listener) 添加的所有监听器
    for (Listener listener : listeners) {
      listener.onStartup(this);
    }
  }

  /**
   * 关闭服务, 本方法在web容器关闭的时候调用
   * 一、先通知所有监听器(包括用户添加的和通过配置文件声明的), 他们关联的服务即将关闭, 让他们安全退出
   * 二、安全停止所有线程和服务, 并释放资源
   */
  public final GenericZWeb shutdown() {
    // 通知所有监听器服务即将停止
    for (Listener listener : listeners) {
      // Listeners are notified while plugins are still running; only afterwards does the manager
      // stop them.
      listener.onShutdown(this);
    }

    // 停止所有插件
    pluginManager.stopAll();

    return this;
  }

  public IOC getIOC() {
    return ioc.get(ZWeb.Constants.Configs.DEFAULT_IOC_ID);
  }

  /**
   * Null containers are ignored and the first registration for an ID wins, so duplicates never
   * replace an existing container.
   */
  private void addIOC(String id, IOC ioc) {
    if (ioc == null) {
      return;
    }

    if (this.ioc.containsKey(id)) {
      return;
    }

    this.ioc.put(id, ioc);
  }

  public IOC getIOC(String id) {
    // Guards the lookup, since ConcurrentHashMap throws NullPointerException on a null key.
    if (id == null) {
      return null;
    }

    return ioc.get(id);
  }

  @Override
  public Db getDb() {
    return getDb(ZWeb.Constants.Configs.DEFAULT_DS_ID);
  }

  @Override
  public Db getDb(String dsKey) {
    // Looks dsKey up as an instance name in the default container and casts the result to Db.
    return (Db) getIOC().getInstance(dsKey);
  }

  @Override
  public void setTaskManager(TaskManager taskManager) {
    this.taskManager = taskManager;
  }

  @Override
  public TaskManager getTaskManager() {
    return taskManager;
  }

  @Override
  public Map<String, IOC> getAllIOC() {
    // Read-only view; it still reflects containers registered later.
    return Collections.unmodifiableMap(ioc);
  }

}
