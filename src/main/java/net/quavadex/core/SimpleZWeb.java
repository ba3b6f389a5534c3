/*
 * Exposes the framework through a wrapper that builds a GenericZWeb and forwards nearly every call
 * to it. The config comes from a YAML file, a minimal default config, or a Config handed in. init
 * turns each enabled plugin entry into a Plugin instance before startup can run. addListener here
 * ignores its argument, so listeners must come from configuration.
 */
package net.quavadex.core;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.YmlConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.Db;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.plugin.PluginManager;
import net.quavadex.core.plugin.PluginManagerImpl;
import net.quavadex.core.task.TaskManager;
import net.quavadex.core.util.ClassUtil;

/**
 * zweb的入口类
 */
public class SimpleZWeb implements ZWeb {

  public static final Logger logger = Logger.getLogger(SimpleZWeb.class.getName());

  /**
   * Set by init in every constructor; all other methods forward to it.
   */
  private ZWeb zweb = null;

  /**
   * Reads the id, class and enabled fields of each plugin entry. It instantiates the class, then
   * sets the plugin's ID and its own config section. Any failure is rethrown as RuntimeException,
   * so one bad plugin class aborts construction, unlike a bad listener class in startup.
   */
  @SuppressWarnings("unchecked")
  private void init(Config<String, Object> config) {
    ZWebConfig zwebConfig = new ZWebConfig(config);
    PluginManager pluginManager = new PluginManagerImpl();
    zweb = new GenericZWeb(zwebConfig, pluginManager);

    // 将插件配置初始化成plugin, 并添加到zweb.plugins中
    List<Config<String, ?>> pluginConfigs = zwebConfig.getPluginConfigs();
    if (pluginConfigs != null) {
      for (Config<String, ?> pluginCfg : pluginConfigs) {
        String pluginID = pluginCfg.getString("id");
        String pluginClass = pluginCfg.getString("class");
        // Only 0 disables an entry; any other value keeps it.
        int enabled = pluginCfg.getInt("enabled");
        if (enabled == 0) {
          continue;
        }

        try {
          Class<Plugin> cls = (Class<Plugin>) ClassUtil.loadClass(pluginClass);
          Plugin _plugin = cls.newInstance();
          _plugin.ID = pluginID;
          _plugin.setConfigs(pluginCfg); // 将用户定义的插件配置注入到插件中
          zweb.addPlugin(_plugin);
        } catch (Throwable exp) {
          throw new RuntimeException(exp);
        }
      }
    }
  }

  /**
   * 初始化一个默认zweb服务客户端
   * 读取配置文件 classpath:zweb.config.yml, 如果失败, 则使用默认配置
   */
  public SimpleZWeb() {
    this("classpath:zweb.config.yml");
  }

  /**
   * 初始化一个zweb服务客户端
   * @param file zweb配置文件, 只支持 .yml格式配置文件
   */
  public SimpleZWeb(String file) {
    // A null or blank path goes straight to the default config. resolve_path swaps "classpath:"
    // for the classpath directory and expands ${root}, e.g. "classpath:zweb.config.yml" becomes
    // the classpath directory followed by "zweb.config.yml".
    if (file != null && file.trim().length() > 0) {
      String path = ZWeb.Constants.resolve_path(file);
      File f = new File(path);
      // A missing file is only logged; construction falls through to the default config.
      if (f.exists()) {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n============ ZWeb Framework [SimpleZWeb] ===============");
        sb.append(new StringBuilder("\r\n============ init file->").append(f).append(" ===============").toString());
        logger.info(sb.toString());
        init(new YmlConfig(f));
        // Returning here keeps the default config below from replacing the file-based instance.
        return;
      } else {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n============ ZWeb Framework [WARRING] ===============");
        sb.append(new StringBuilder("\r\n============ config file->").append(f.getAbsoluteFile()).append(" does not exists ===============").toString());
        sb.append("\r\n============ use default config ===============");
        logger.info(sb.toString());
      }
    }

    // init default config
    ZWebConfig config = new ZWebConfig(new MapConfig<String, Object>());
    // Supplies empty app and mvc sections; GenericZWeb's constructor writes the root value into
    // the app section.
    config.setConfig(ZWeb.Constants.Configs.APP_ID, new MapConfig<String, Object>());
    config.setConfig(ZWeb.Constants.Configs.MVC_ID, new MapConfig<String, Object>());
    init(config);
  }

  /**
   * 用户最简化校验配置
   * @param config 配置对象, 至少存在名称为 app 域的配置
   */
  public SimpleZWeb(Config<String, Object> config) {
    init(config);
  }

  public PluginManager getPluginManager() {
    return zweb.getPluginManager();
  }

  @Deprecated
  public ZWebConfig getZWebConfig() {
    return zweb.getZWebConfig();
  }

  public ZWebConfig getConfig() {
    return zweb.getConfig();
  }

  /**
   * 添加一个监听器, 监听器可获得zweb执行startup(), shutdown()时调用的通知
   * 该功能仅在IMPL类可用, 如需使用本功能, 请采用 GenericZWeb 实现
   * @param listener
   */
  @Deprecated
  public void addListener(Listener listener) {
    // do nothing;
  }

  /**
   * 获取监听器列表
   * @return
   */
  public List<Listener> getListeners() {
    return zweb.getListeners();
  }

  /**
   * 开启服务, 本方法在web容器启动的时候调用
   * 一、安装zweb-ioc插件, 如果用户定义了其它的IoC插件, 则按照配置顺序, 第一个IoC插件会生效, 其它配置的IoC插件将不会安装.
   *     这里会将zweb的配置映射到IoC容器中, IoC plugins根据自身的实现机理, 获取zweb配置
   * 二、安装普通插件, 所有通过本接口的 addPlugin(Plugin plugin)方法显式添加的插件, 不包括前面的所有IoC插件, 由PluginManager负责安装
   *     ORM插件, 定时任务插件, JMS插件, etc.
   * 三、启动所有监听器以通知他们服务已开启, 这里的监听器包含通过配置文件配置和通过本接口 addListener(ZWeb.Listener) 添加的所有监听器
   */
  public ZWeb startup() {
    // Returns the inner GenericZWeb, not this wrapper, unlike shutdown, which returns this.
    return zweb.startup();
  }

  /**
   * 关闭服务, 本方法在web容器关闭的时候调用
   * 一、先通知所有监听器(包括用户添加的和通过配置文件声明的), 他们关联的服务即将关闭, 让他们安全退出
   * 二、安全停止所有线程和服务, 并释放资源
   */
  public ZWeb shutdown() {
    zweb.shutdown();
    return this;
  }

  @Override
  public IOC getIOC() {
    return zweb.getIOC();
  }

  @Override
  public IOC getIOC(String id) {
    return zweb.getIOC(id);
  }

  @Override
  public void addPlugin(Plugin plugin) {
    zweb.addPlugin(plugin);
  }

  @Override
  public void setStart(long start) {
    // Only takes effect when called before startup, which keeps an already-set start time.
    zweb.setStart(start);
  }

  @Override
  public Db getDb() {
    return zweb.getDb();
  }

  @Override
  public Db getDb(String dsKey) {
    return zweb.getDb(dsKey);
  }

  @Override
  public void setTaskManager(TaskManager taskManager) {
    zweb.setTaskManager(taskManager);
  }

  @Override
  public TaskManager getTaskManager() {
    return zweb.getTaskManager();
  }

  @Override
  public Map<String, IOC> getAllIOC() {
    return zweb.getAllIOC();
  }

}
