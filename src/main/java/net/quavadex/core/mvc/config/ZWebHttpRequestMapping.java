/*
 * Holds the routing and binding metadata of one endpoint: the invoker to call, its uri and uri
 * regex, the HTTP method string, a description text, and one list per kind of annotation found on
 * it (params, headers, cookies, session, injected objects, config and so on). Every list starts
 * empty and each getter returns the field itself, so callers fill a mapping by adding to the
 * returned lists. Only httpMethod, uriRegex and characterEncoding have setters, while invoker, uri
 * and text are fixed by the constructor. toString reports the scalar fields only.
 */
package net.quavadex.core.mvc.config;

import java.util.ArrayList;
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
import net.quavadex.core.util.CommonUtil;

/**
 * 接口信息
 * 
 *
 */
public class ZWebHttpRequestMapping implements HttpRequestMapping {


    /**
     * Set by both constructors and never reassigned, since there is no setter.
     */
    private Invoker invoker;

    /**
     * 构造
     * @param invoker 调用者信息
     */
    public ZWebHttpRequestMapping(Invoker invoker) {
        // This constructor leaves uri, text, httpMethod and uriRegex null. httpMethod and uriRegex
        // can be filled later through their setters, while uri and text stay null.
        this.invoker = invoker;
    }

    /**
     * 构造
     * @param invoker 调用者信息
     * @param uri uri
     * @param text 文本
     * @param httpMethod http请求方法
     */
    public ZWebHttpRequestMapping(Invoker invoker, String uri, String text, String httpMethod) {
        this.invoker = invoker;
        this.uri = uri;
        // When CommonUtil.isBlank judges text blank, the uri doubles as the description, so for
        // uri "/user/list" getText returns "/user/list".
        if(CommonUtil.isBlank(text)) {
            this.text = uri;
        } else {
            this.text = text;
        }
        // The method string is stored as given, with no change of case and no check against known
        // methods.
        this.httpMethod = httpMethod;
    }

    /**
     * 异常处理者
     */
    private List<ExceptionHandler> exceptionHandlers = new ArrayList<>();

    /**
     * 接口描述
     */
    private String text;

    /**
     * 接口路径
     */
    private String uri;

    /**
     * 路径正则表达式
     */
    private String uriRegex;

    /**
     * 请求方法
     */
    private String httpMethod;

    /**
     * 接收类型
     */
    private List<Accept> accept = new ArrayList<>();

    /**
     * 接收字符集
     */
    private List<AcceptCharset> acceptCharset = new ArrayList<>();

    /**
     * 接收的编码
     */
    private List<AcceptEncoding> acceptEncoding = new ArrayList<>();

    /**
     * 返回数据的编码
     */
    private List<CharacterEncoding> characterEncoding = new ArrayList<>();

    /**
     * 接收语言（区域）
     */
    private List<AcceptLanguage> acceptLanguage = new ArrayList<>();

    /**
     * 授权信息
     */
    private List<Authorization> authorization = new ArrayList<>();

    /**
     * 连接信息
     */
    private List<Connection> connection = new ArrayList<>();

    /**
     * 默认值
     */
    private List<Default> defaultValue = new ArrayList<>();

    /**
     * 请求的Host信息
     */
    private List<Host> host = new ArrayList<>();

    /**
     * 请求的范围信息
     */
    private List<Range> range = new ArrayList<>();

    /**
     * 请求来源信息
     */
    private List<Referer> referer = new ArrayList<>();

    /**
     * 调用者信息
     */
    private List<UserAgent> userAgent = new ArrayList<>();

    /**
     * Cookie
     */
    private List<Cookie> cookie = new ArrayList<>();

    /**
     * Cookies
     */
    private List<Cookies> cookies = new ArrayList<>();

    /**
     * 请求头信息
     */
    private List<Header> header = new ArrayList<>();

    /**
     * 请求参数
     */
    private List<Param> param = new ArrayList<>();

    /**
     * 请求BEAN参数
     */
    private List<BeanParam> beanParam = new ArrayList<>();

    /**
     * Session
     */
    private List<Session> session = new ArrayList<>();

    /**
     * 获取IOC的对象  
     */
    private List<Inject> ioc = new ArrayList<>();   

    /**
     * IP
     */
    private List<IP> ip = new ArrayList<>();

    /**
     * 当前URI
     */
    private List<CurrentURI> currentURI = new ArrayList<>();

    /**
     * 当前方法
     */
    private List<net.quavadex.core.mvc.annotation.HttpMethod> requestMethod = new ArrayList<>();

    /**
     * 基础URL
     */
    private List<BaseURL> baseURL = new ArrayList<>();

    /**
     * 上下文路径
     */
    private List<Root> root = new ArrayList<>();

    /**
     * 配置信息
     */
    private List<GetConfig> configs = new ArrayList<>();

    /**
     * 配置信息
     */
    private List<GetSqlConfig> sqlCfgs = new ArrayList<>();

    @Override
    public Invoker getInvoker() {
        return invoker;
    }

    /**
     * Returns the held list itself. There is no setter, so adding to this list is the only way
     * exception handlers are attached.
     */
    @Override
    public List<ExceptionHandler> getExceptionHandlers() {
        return exceptionHandlers;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Null when the one-argument constructor was used.
     */
    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * 设置请求方法
     * @param httpMethod 请求方法
     */
    public void setHttpMethod(String httpMethod) {
        // Replaces the value given to the constructor; getHttpMethod and toString then show the
        // new one.
        this.httpMethod = httpMethod;
    }

    @Override
    public List<Accept> getAccept() {
        return accept;
    }

    @Override
    public List<AcceptCharset> getAcceptCharset() {
        return acceptCharset;
    }

    @Override
    public List<AcceptEncoding> getAcceptEncoding() {
        return acceptEncoding;
    }

    @Override
    public List<AcceptLanguage> getAcceptLanguage() {
        return acceptLanguage;
    }

    @Override
    public List<Authorization> getAuthorization() {
        return authorization;
    }

    @Override
    public List<Connection> getConnection() {
        return connection;
    }

    /**
     * Backed by the field defaultValue, since default is a Java keyword and cannot be a field
     * name.
     */
    @Override
    public List<Default> getDefault() {
        return defaultValue;
    }

    @Override
    public List<Host> getHost() {
        return host;
    }

    @Override
    public List<Range> getRange() {
        return range;
    }

    @Override
    public List<Referer> getReferer() {
        return referer;
    }

    @Override
    public List<UserAgent> getUserAgent() {
        return userAgent;
    }

    /**
     * Holds Cookie annotations; Cookies annotations are kept in a separate list returned by
     * getCookies.
     */
    @Override
    public List<Cookie> getCookie() {
        return cookie;
    }

    @Override
    public List<Header> getHeader() {
        return header;
    }

    @Override
    public List<Param> getParam() {
        return param;
    }

    @Override
    public List<BeanParam> getBeanParam() {
        return beanParam;
    }

    @Override
    public List<Session> getSession() {
        return session;
    }

    @Override
    public List<Inject> getIOC() {
        return ioc;
    }

    @Override
    public List<IP> getIP() {
        return ip;
    }

    @Override
    public List<CurrentURI> getCurrentURI() {
        return currentURI;
    }

    /**
     * A list of HttpMethod annotation instances, separate from the plain method string returned by
     * getHttpMethod.
     */
    @Override
    public List<HttpMethod> getRequestMethod() {
        return requestMethod;
    }

    @Override
    public List<BaseURL> getBaseURL() {
        return baseURL;
    }

    @Override
    public List<Cookies> getCookies() {
        return cookies;
    }

    /**
     * Null until setUriRegex is called, because no constructor assigns it.
     */
    @Override
    public String getUriRegex() {
        return uriRegex;
    }

    /**
     * 设置路径正则表达式
     * @param uriRegex 路径正则表达式
     */
    public void setUriRegex(String uriRegex) {
        this.uriRegex = uriRegex;
    }

    @Override
    public List<Root> getRoot() {
        return root;
    }

    @Override
    public String toString() {
        // Only invoker, uri, uriRegex and httpMethod are printed. StringBuilder.append writes null
        // fields as "null", so a mapping from the one-argument constructor prints as
        // "[invoker=..., uri=null, uriRegex=null, httpMethod=null]".
        StringBuilder sb = new StringBuilder();
        sb.append("[invoker=").append(invoker);
        sb.append(", uri=").append(uri);
        sb.append(", uriRegex=").append(uriRegex);
        sb.append(", httpMethod=").append(httpMethod);
        sb.append("]");
        return sb.toString();
    }

    /**
     * The getter name differs from the field name configs; the list is returned directly, so added
     * entries stay in this mapping.
     */
    @Override
    public List<GetConfig> getConfig() {
        return this.configs;
    }

    @Override
    public List<GetSqlConfig> getSqlConfig() {
        return this.sqlCfgs;
    }

    @Override
    public List<CharacterEncoding> getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * 设置返回数据编码
     * @param characterEncoding 返回数据编码
     */
    public void setCharacterEncoding(List<CharacterEncoding> characterEncoding) {
        // Swaps the whole list reference instead of adding to it, so a list taken earlier from
        // getCharacterEncoding is no longer the one held. Passing null makes this the only list
        // getter here that can return null.
        this.characterEncoding = characterEncoding;
    }

}
