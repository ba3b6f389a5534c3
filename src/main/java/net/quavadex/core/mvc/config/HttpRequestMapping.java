package net.quavadex.core.mvc.config;

import java.util.List;

import net.quavadex.core.config.annotation.GetConfig;
import net.quavadex.core.config.annotation.GetSqlConfig;
import net.quavadex.core.ioc.annotation.Inject;
import net.quavadex.core.mvc.Invoker;
import net.quavadex.core.mvc.annotation.Accept;
import net.quavadex.core.mvc.annotation.AcceptCharset;
import net.quavadex.core.mvc.annotation.AcceptEncoding;
import net.quavadex.core.mvc.annotation.AcceptLanguage;
import net.quavadex.core.mvc.annotation.Authorization;
import net.quavadex.core.mvc.annotation.BaseURL;
import net.quavadex.core.mvc.annotation.BeanParam;
import net.quavadex.core.mvc.annotation.CharacterEncoding;
import net.quavadex.core.mvc.annotation.Connection;
import net.quavadex.core.mvc.annotation.Cookie;
import net.quavadex.core.mvc.annotation.Cookies;
import net.quavadex.core.mvc.annotation.CurrentURI;
import net.quavadex.core.mvc.annotation.Default;
import net.quavadex.core.mvc.annotation.Header;
import net.quavadex.core.mvc.annotation.Host;
import net.quavadex.core.mvc.annotation.HttpMethod;
import net.quavadex.core.mvc.annotation.IP;
import net.quavadex.core.mvc.annotation.Param;
import net.quavadex.core.mvc.annotation.Range;
import net.quavadex.core.mvc.annotation.Referer;
import net.quavadex.core.mvc.annotation.Root;
import net.quavadex.core.mvc.annotation.Session;
import net.quavadex.core.mvc.annotation.UserAgent;

/**
 * 接口信息
 * 
 *
 */
public interface HttpRequestMapping {

    /**
     * 调用者信息
     * @return 调用者信息
     */
    public Invoker getInvoker() ;

    /**
     * 异常处理者
     * @return 异常处理者
     */
    public List<ExceptionHandler> getExceptionHandlers();


    /**
     * 接口描述
     * @return 描述
     */
    public String getText();

    /**
     * 接口路径
     * @return 路径
     */
    public String getUri();

    /**
     * 路径正则表达式
     * @return 正则表达式
     */
    public String getUriRegex();

    /**
     * 请求方法
     * @return 请求方法
     */
    public String getHttpMethod();

    /**
     * 接收类型
     * @return 接收类型
     */
    public List<Accept> getAccept();

    /**
     * 接收字符集
     * @return 接收字符集
     */
    public List<AcceptCharset> getAcceptCharset();

    /**
     * 接收的编码
     * @return 接收的编码
     */
    public List<AcceptEncoding> getAcceptEncoding();

    /**
     * 返回数据的编码
     * @return 返回数据的编码
     */
    public List<CharacterEncoding> getCharacterEncoding();

    /**
     * 接收语言（区域）
     * @return 接收语言
     */
    public List<AcceptLanguage> getAcceptLanguage();

    /**
     * 授权信息
     * @return 授权信息
     */
    public List<Authorization> getAuthorization();

    /**
     * 连接信息
     * @return 连接信息
     */
    public List<Connection> getConnection();

    /**
     * 默认值
     * @return 默认值
     */
    public List<Default> getDefault();

    /**
     * 请求的Host信息
     * @return Host信息
     */
    public List<Host> getHost();

    /**
     * 请求的范围信息
     * @return 范围信息
     */
    public List<Range> getRange();

    /**
     * 请求来源信息
     * @return 请求来源信息
     */
    public List<Referer> getReferer();

    /**
     * 调用者信息
     * @return 调用者信息
     */
    public List<UserAgent> getUserAgent();

    /**
     * Cookie
     * @return Cookie
     */
    public List<Cookie> getCookie();
    
    /**
     * Cookies
     * @return Cookies
     */
    public List<Cookies> getCookies();

    /**
     * 请求头信息
     * @return 请求头信息
     */
    public List<Header> getHeader();

    /**
     * 请求参数
     * @return 请求参数
     */
    public List<Param> getParam();

    /**
     * 请求BEAN参数
     * @return 请求参数
     */
    public List<BeanParam> getBeanParam();

    /**
     * Session
     * @return Session
     */
    public List<Session> getSession();

    /**
     * 获取IOC的对象  
     * @return 注入对象
     */
    public List<Inject> getIOC();   

    /**
     * IP
     * @return IP地址
     */
    public List<IP> getIP();

    /**
     * 当前URI
     * @return 当前URI
     */
    public List<CurrentURI> getCurrentURI();

    /**
     * 当前方法
     * @return 当前方法
     */
    public List<HttpMethod> getRequestMethod();

    /**
     * 基础URL
     * @return 基础URL
     */
    public List<BaseURL> getBaseURL();

    /**
     * 上下文路径
     * @return 上下文路径
     */
    public List<Root> getRoot();

    /**
     * 配置信息
     * @return 配置信息
     */
    public List<GetConfig> getConfig();

    /**
     * 配置信息
     * @return 配置信息
     */
    public List<GetSqlConfig> getSqlConfig();

}
