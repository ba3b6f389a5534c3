/*
 * Bootstraps the framework from a YAML config when the servlet container starts the filter, and
 * shuts it down when the filter is destroyed. For each request it builds a RequestContext from the
 * servlet request, resolves the URI and HTTP method to a controller mapping, and runs the
 * mapping's before interceptors, then the action, then its after interceptors. It then hands the
 * resulting Result to the handlers of the "result" plugin. Failures go to the mapping's exception
 * handlers. Requests with no mapping are rendered by the template engine when it knows a path for
 * the URI, or else passed down the filter chain. Route lookups are cached across requests in two
 * concurrent collections, and temp files from multipart uploads are deleted at the end of every
 * request that reaches the main try block.
 */
package net.quavadex.core.mvc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.ioc.IOC;
import net.quavadex.core.mvc.config.ExceptionHandler;
import net.quavadex.core.mvc.config.HttpRequestMapping;
import net.quavadex.core.mvc.config.ZWebHttpRequestMapping;
import net.quavadex.core.mvc.result.ResultHandler;
import net.quavadex.core.mvc.result.ResultPlugin;
import net.quavadex.core.mvc.template.JSPPlugin;
import net.quavadex.core.mvc.template.TemplateEngine;
import net.quavadex.core.plugin.Plugin;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.FileUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

/**
 * One instance serves all requests concurrently, so per-request data travels in RequestContext,
 * while the fields hold only startup state and the shared route caches.
 */
public class ZWebFilter implements Filter {

    /**
     * Null until init creates it, and stays null if the SimpleZWeb constructor throws; destroy
     * checks for this.
     */
    private ZWeb zweb = null;
    private ZWebConfig zwebConfig = null;

    /**
     * Read once in init from the loaded config and reused by every request.
     */
    private ZWebConfig.MVCConfig                      mvcConfig    = null;
    private ZWebConfig.MVCConfig.HttpConfig           httpConfig   = null;
    private ServletContext                            servletContext = null;
    /**
     * May stay null when the config names no default engine and the JSP plugin installed in init
     * provides none; doFilter then skips template lookup for unmapped URIs.
     */
    private TemplateEngine                            engine = null;
    /**
     * Negative route cache of "uri_METHOD" keys that matched no mapping; a concurrent key set
     * because requests run on many threads. Nothing in this class removes entries.
     */
    private Set<String>                               theURIThatNotMatchAnyMappings = ConcurrentHashMap.<String>newKeySet();
    // at most this many URIs are kept in each of the two route caches
    private static final int                          MAX_CACHED_URIS = 1000;
    /**
     * Pairs a resolved mapping with the path parameters extracted when it matched by regex;
     * pathParams is null for exact matches, so nothing is merged into the request parameters.
     */
    private static class HttpRequestMappingWrap {

        public HttpRequestMappingWrap(HttpRequestMapping mapping, Map<String, String[]> pathParams) {
            super();
            this.mapping = mapping;
            this.pathParams = pathParams;
        }

        public HttpRequestMapping mapping;
        public Map<String, String[]> pathParams;
    }
    /**
     * Positive route cache keyed like the negative one, so a repeated URI and method skip both the
     * exact lookups and the regex scan.
     */
    private Map<String, HttpRequestMappingWrap> theURIThatMatchMapping = new ConcurrentHashMap<String, HttpRequestMappingWrap>();

    @Override
    public final void init(FilterConfig filterConfig) {
        try {
            servletContext = filterConfig.getServletContext();
            // The config location can come from the "config-file" init parameter and defaults to
            // the classpath resource.
            String configFile = filterConfig.getInitParameter("config-file");
            if (configFile == null) {
                configFile = "classpath:zweb.config.yml";
            }
            // The time is taken before SimpleZWeb is constructed, so the recorded start covers
            // loading the config.
            long start = System.currentTimeMillis();
            zweb = new SimpleZWeb(configFile);
            zweb.setStart(start);
            zwebConfig = zweb.getZWebConfig();
            mvcConfig = zwebConfig.getMVCConfig();
            httpConfig = mvcConfig.getHttpConfig();
            // The MVC plugin is added before startup(); the JSP and result plugins below are
            // installed through the plugin manager afterwards, and only when the config did not
            // already supply them.
            Plugin mvcPlugin = new MVCPlugin();
            mvcPlugin.ID = "mvc";
            zweb.addPlugin(mvcPlugin);
            zweb.startup();
            IOC ioc = zweb.getIOC();
            // Registered by class name so components resolved through the IOC container can look
            // up the servlet context.
            ioc.registerInstance(ServletContext.class.getName(), this.servletContext);
            engine = zwebConfig.getDefaultTemplateEngine();
            // With no configured engine, installing the JSP plugin is expected to set one, so the
            // default is read again after install.
            if (engine == null) {
                Plugin jspPlugin = new JSPPlugin();
                jspPlugin.ID = "jsp";
                zweb.getPluginManager().install(jspPlugin);
                engine = zwebConfig.getDefaultTemplateEngine();
            }
            if (engine != null) {
                engine.setServletContext(servletContext);
                ioc.registerInstance(TemplateEngine.class.getName(), engine);
            }
            // handleResult throws when no plugin with ID "result" exists, so one is guaranteed
            // here.
            Plugin resultPlugin = zweb.getPluginManager().getPlugin("result");
            if (resultPlugin == null) {
                resultPlugin = new ResultPlugin();
                resultPlugin.ID = "result";
                zweb.getPluginManager().install(resultPlugin);
            }
            // Exposes the framework instance to servlets and JSPs under the context attribute
            // "zweb".
            servletContext.setAttribute("zweb", zweb);
        } catch (Throwable e) {
            // Any startup failure is unwrapped to its cause, printed, and rethrown unchecked, so
            // init does not return normally.
            Throwable cause = CommonUtil.getCause(e);
            cause.printStackTrace();
            throw new RuntimeException("ZWebFilter 初始化失败", cause);
        }
    }

    @Override
    public final void destroy() {
        // Guards against init having failed before zweb was assigned.
        if(zweb != null){
            zweb.shutdown();
        }
    }

    @Override
    public final void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

        // 准备RequestContext
        RequestContext reqCtx = prepareContext(req, res);
        if (reqCtx == null) {
            throw new ServletException("can not prepare request context");
        }

        try {

            // 根据uri获取Controller映射
            HttpRequestMapping actionMapping = routingRequest(reqCtx);

            // A mapped request goes through interceptors and the action; an unmapped one falls to
            // the template or the next filter.
            if (actionMapping != null) {
                Invoker invoker = actionMapping.getInvoker();
                // The same invoker is passed to every interceptor as its referred invoker, and
                // isInvoked is checked below so the action is not run a second time if it was
                // already invoked.
                final ActionInvoker actionInvoker = new ActionInvoker(actionMapping, reqCtx, zweb);
                Result actionResult = null;
                try {
                    List<HttpRequestMapping> beforeInterMappings = invoker.getBeforeInterceptorMappings();
                    actionResult = handleInterceptors(beforeInterMappings, actionInvoker, reqCtx);
                    // A before-interceptor result with next false short-circuits: the action is
                    // skipped and that result is rendered. A null result, or one with next true,
                    // lets the action run.
                    if(actionResult == null || actionResult.isNext()){
                        if (!actionInvoker.isInvoked()) {
                            actionResult = actionInvoker.invoke();
                        }
                        // A null action result is turned into an exception so it reaches the catch
                        // below and the mapping's exception handlers instead of rendering nothing.
                        if(actionResult == null){
                            Invoker inv = actionInvoker.getRequestMapping().getInvoker();
                            String msg = inv.getClazz() + "." + inv.getMethod() + "'s return value can not be null";
                            throw new Exception(msg);
                        }
                    }
                    /*════════════invoke after interceptor════════════*/
                    if (actionInvoker.isInvoked()) {
                        // After interceptors run only when the action actually ran, never after a
                        // short-circuiting before interceptor.
                        List<HttpRequestMapping> afterInterMappings = actionMapping.getInvoker().getAfterInterceptorMappings();
                        if (afterInterMappings != null && !afterInterMappings.isEmpty()) {
                            // The action's result is copied with next set to true and chained onto
                            // any earlier next result. It becomes prevResult, so after
                            // interceptors see what the action produced.
                            Result next = new Result(actionResult);
                            next.setNext(true);
                            if (reqCtx.prevResult != null && reqCtx.prevResult.isNext()) {
                                Results.extendPrevResult(reqCtx.prevResult, next);
                            }
                            reqCtx.prevResult = next;
                            Result result = handleInterceptors(afterInterMappings, actionInvoker, reqCtx);
                            // An after interceptor replaces the action's result only when it
                            // returns a non-null result.
                            if (result != null) {
                                actionResult = result;
                            }
                        }
                    }
                    /*════════════invoke after interceptor════════════*/
                } catch (Throwable e) {
                    // handleException either returns a handler's result or rethrows, and a rethrow
                    // lands in the outer catch as a 500.
                    Throwable exception = CommonUtil.getCause(e);
                    if(exception != null){
                        Result result = handleException(exception, actionInvoker);
                        if(result != null){
                            actionResult = result;
                        }
                    }
                }
                // A null actionResult here makes handleResult fall back to the context's
                // prevResult.
                handleResult(actionResult, reqCtx);
            } else {
                // 获取模板路径
                if (engine != null) {
                    // The engine maps the URI to a template path; the return below still runs the
                    // finally block.
                    String tplPath = engine.getPath(reqCtx.uri);
                    if (!CommonUtil.isBlank(tplPath)) {
                        handleTemplate(tplPath, reqCtx);
                        return;
                    }
                }
                // 静态资源请求
                chain.doFilter(req, res);
            }

        } catch (Throwable e) {
            // sendError is attempted only on an uncommitted response, because the servlet API
            // forbids it once the response is committed.
            e.printStackTrace();
            if (!reqCtx.response.isCommitted()) {
                reqCtx.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            // Runs after every outcome, including the template return, so the thread's context is
            // cleared and each uploaded temp file is deleted.
            RequestContext.clearCurrent();
            reqCtx.response.flushBuffer();
            if(!reqCtx.params.getFileParams().isEmpty()){
                for (Map.Entry<String, List<RequestParameters.FileItem>> entry : reqCtx.params.getFileParams().entrySet()) {
                    for (RequestParameters.FileItem item : entry.getValue()) {
                        File f = item.getFile();
                        FileUtil.deleteFile(f);
                    }
                }
            }
        }
    }

    private HttpRequestMapping routingRequest(RequestContext reqCtx) {
        String uri = reqCtx.uri;
        String method = reqCtx.method;
        // For example, a GET on "/user/1" gives the key "/user/1_GET".
        String key = new StringBuilder(uri).append("_").append(method).toString();
        // The negative cache is checked first, so URIs known to have no mapping (such as static
        // files) skip all lookups.
        if(theURIThatNotMatchAnyMappings.contains(key)){
            return null;
        }
        HttpRequestMappingWrap wrap = theURIThatMatchMapping.get(key);
        if (wrap == null) {
            // Exact lookups come first: the request's own method, then "ALL" for mappings
            // registered for any method.
            HttpRequestMapping mapping = zwebConfig.getHttpRequestMapping(uri, method);
            if (mapping == null) {
                mapping = zwebConfig.getHttpRequestMapping(uri, "ALL");
            }

            // As a fallback, all mappings are scanned in the config's iteration order. The method
            // must equal the request's or be "ALL", and the first whose URI regex matches the
            // whole URI wins, with its path parameters taken from the URI.
            if (mapping == null) {
                Config<String, HttpRequestMapping> hrmc = zwebConfig.getHttpRequestMappingConfig();
                for (Iterator<Map.Entry<String, HttpRequestMapping>> it = hrmc.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, HttpRequestMapping> e = it.next();
                    HttpRequestMapping hrm = e.getValue();
                    String uriMapping = hrm.getUri();
                    final String httpMethod = hrm.getHttpMethod();
                    if (!method.equals(httpMethod) && !"ALL".equals(httpMethod)) {
                        continue;
                    }
                    String uriRegex = hrm.getUriRegex();
                    if (uriRegex != null && uri.matches(uriRegex)) {
                        Map<String, String[]> pathParams = RequestMappings.findURIParamAndValue(uri, uriMapping);
                        wrap = new HttpRequestMappingWrap(hrm, pathParams);
                        break;
                    }
                }
            }
            // An exact mapping carries no path parameters.
            if (mapping != null) {
                wrap = new HttpRequestMappingWrap(mapping, null);
            }
        }
        // Once a cache holds MAX_CACHED_URIS entries, new keys are still resolved on each request
        // but no longer stored; existing entries stay.
        if (wrap == null) {
            if (theURIThatNotMatchAnyMappings.size() < MAX_CACHED_URIS) {
                theURIThatNotMatchAnyMappings.add(key);
            }
            return null;
        } else if (theURIThatMatchMapping.size() < MAX_CACHED_URIS) {
            theURIThatMatchMapping.put(key, wrap);
        }
        // Path parameters are added to the field parameters on every request, including cache
        // hits, and replace any query or form value with the same name.
        if (wrap.pathParams != null) {
            reqCtx.params.getFieldParams().putAll(wrap.pathParams);
        }
        return wrap.mapping;
    }

    private RequestContext prepareContext(ServletRequest req, ServletResponse res) throws UnsupportedEncodingException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        // The charsets must be set before the body or parameters are read, as getParameterMap does
        // below, because the servlet API ignores a request encoding set afterwards.
        if (httpConfig != null) {
            String inputCharset = httpConfig.getInputCharset();
            if (inputCharset != null && inputCharset.trim().length() > 0) {
                request.setCharacterEncoding(inputCharset);
            }
            String outputCharset = httpConfig.getOutputCharset();
            if (outputCharset != null && outputCharset.trim().length() > 0) {
                response.setCharacterEncoding(outputCharset);
            }
        }

        final String root = zweb.getZWebConfig().getAppConfig().getRoot();
        String ip = getIpAddr(request);
        Config<String, Object> requestCookies = getRequestCookies(request);

        RequestParameters requestParams = new RequestParameters();
        // Parameters the container already parsed come first; the body parsing below appends to
        // them.
        requestParams.getFieldParams().putAll(request.getParameterMap());

        // Upper-cased so route keys and comparisons with mapping and interceptor methods use one
        // case.
        String requestMethod = request.getMethod().toUpperCase();

        // parse the url-encoded body of DELETE and OPTIONS requests into field params
        if ("DELETE".equals(requestMethod) || "OPTIONS".equals(requestMethod)) {
            // The request's charset, possibly just set from the input charset, is used to decode
            // values.
            String charset = request.getCharacterEncoding();
            String line = null;
            try {
                BufferedReader reader = request.getReader();
                // Each line is split into "&" pairs and each pair on "="; a pair without a value,
                // such as "a" or "a=", is skipped.
                while ((line = reader.readLine()) != null) {
                    Map<String, String[]> params = requestParams.getFieldParams();
                    String[] pairs = line.split("&");
                    if (pairs != null && pairs.length != 0) {

                        for (String pair : pairs) {
                            String[] kv = pair.split("=");
                            if (kv != null && kv.length >= 2) {
                                String k = kv[0];
                                String v = kv[1];
                                // Values are URL-decoded with the request charset, falling back to
                                // UTF-8 when that charset is unsupported; with no charset the
                                // value is kept as read.
                                if (CommonUtil.isNotBlank(charset)) {
                                    try {
                                        v = URLDecoder.decode(v, charset);
                                    } catch (UnsupportedEncodingException e) {
                                        v = URLDecoder.decode(v, "utf-8");
                                    }
                                }
                                // Repeated keys accumulate: with "1" already stored under a key, a
                                // body value "2" gives ["1", "2"].
                                String[] vals = params.get(k);
                                if (vals != null) {
                                    List<String> list = new ArrayList<String>(Arrays.asList(vals));
                                    list.add(v);
                                    params.put(k, list.toArray(new String[0]));
                                } else {
                                    params.put(k, new String[] { v });
                                }
                            }
                        }

                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("can not read the request body", e);
            }
        }
        // parse a multipart body: fields into field params, each file to a temp file in file params
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                String charset = request.getCharacterEncoding();
                // Parses the whole multipart body with the default DiskFileItemFactory settings.
                for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                    String name = item.getFieldName();
                    if (item.isFormField()) {
                        String[] vals = requestParams.getFieldParams().get(name);
                        List<String> list = vals == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(vals));
                        // Form fields are appended to any existing values of the same name,
                        // decoded with the request charset when one is set.
                        list.add(CommonUtil.isNotBlank(charset) ? item.getString(charset) : item.getString());
                        requestParams.getFieldParams().put(name, list.toArray(new String[0]));
                    } else {
                        // Each uploaded file is copied to its own temp file; doFilter's finally
                        // block deletes these after the response.
                        File tmp = File.createTempFile("zweb", ".upload");
                        item.write(tmp);
                        List<RequestParameters.FileItem> files = requestParams.getFileParams().get(name);
                        if (files == null) {
                            files = new ArrayList<RequestParameters.FileItem>();
                            requestParams.getFileParams().put(name, files);
                        }
                        files.add(new RequestParameters.FileItem(tmp));
                    }
                }
            } catch (Exception e) {
                // no request context will delete the temp files written so far
                for (List<RequestParameters.FileItem> files : requestParams.getFileParams().values()) {
                    for (RequestParameters.FileItem item : files) {
                        FileUtil.deleteFile(item.getFile());
                    }
                }
                throw new RuntimeException("can not parse the multipart request", e);
            }
        }
        // The context path is removed, then any ";" path parameter, then the path is normalized.
        // For example, "/app/users/;jsessionid=x" with context "/app" becomes "/users/" and then
        // "/users".
        String uri = request.getRequestURI().replaceFirst(request.getContextPath(), "");
        uri = resolveSemicolon(uri);
        uri = resolveURI(uri);
        // The full request URL minus the normalized URI gives the base URL, unless one is
        // configured.
        String baseUrl = request.getRequestURL().toString();
        baseUrl = resolveSemicolon(baseUrl);
        baseUrl = getBaseUrl(baseUrl, uri);
        RequestContext reqCtx = new RequestContext();
        reqCtx.zweb = zweb;
        reqCtx.request = request;
        reqCtx.response = response;
        reqCtx.root = root;
        reqCtx.baseUrl = baseUrl;
        reqCtx.cookies = requestCookies;
        reqCtx.ip = ip;
        reqCtx.params = requestParams;
        reqCtx.uri = uri;
        reqCtx.method = requestMethod;
        // The URI followed by the serialized parameters, kept alongside the bare URI.
        reqCtx.uriWithParams = new StringBuilder(reqCtx.uri).append(reqCtx.params.serialize()).toString();
        reqCtx.contextPath = request.getContextPath();
        reqCtx.servletContext = servletContext;
        return reqCtx;
    }

    /**
     * Handlers are tried in two passes: first one whose catch type has exactly the thrown class's
     * name, then the first in list order whose catch type is a supertype. For example, with
     * handlers for IOException and then Exception, a FileNotFoundException goes to the IOException
     * handler. The chosen method runs as a new mapping with the exception stored on the request
     * context. With no handlers, or only null entries, the exception is rethrown.
     */
    private Result handleException(Throwable exception, ActionInvoker ai) throws Throwable {
        HttpRequestMapping actionMapping = ai.getRequestMapping();
        List<ExceptionHandler> exceptionHandlers = actionMapping.getExceptionHandlers();
        if (exceptionHandlers != null && !exceptionHandlers.isEmpty()) {
            Class<?> handlerClass = null;
            Method handleMethod = null;
            boolean isFound = false;
            Class<?> eCls = exception.getClass();
            for (ExceptionHandler handler : exceptionHandlers) {
                if(handler == null){
                    continue;
                }
                handlerClass = handler.getClazz();
                Class<?> catchType = handler.getCatchType();
                if (catchType.getName().equals(eCls.getName())) {
                    ReflectUtil ru = ReflectUtils.get(handlerClass);
                    handleMethod = ru.getMethod(handler.getMethod(), handler.getParamTypes());
                    isFound = true;
                    break;
                }
            }
            if (handlerClass == null) {
                throw exception;
            }
            if (!isFound) {
                for (ExceptionHandler handler : exceptionHandlers) {
                    if(handler == null){
                        continue;
                    }
                    Class<?> clazz = handler.getClazz();
                    Class<?> catchType = handler.getCatchType();
                    if (catchType.isAssignableFrom(eCls)) {
                        handleMethod = clazz.getMethod(handler.getMethod(), handler.getParamTypes());
                        handlerClass = clazz;
                        break;
                    }
                }
            }
            // A handler class with no resolvable method is reported as a RuntimeException that
            // wraps the original exception.
            if(handleMethod == null){
                throw new RuntimeException(new StringBuilder("ExceptionHandler->").append(handlerClass.getName()).append(" can not handle the exception->").append(exception.getClass()).toString(), exception);
            }

            // The handler mapping reuses the current request's HTTP method, and its invoker refers
            // back to the failed action's invoker.
            RequestMappings.CreateCfg cfg = new RequestMappings.CreateCfg(handlerClass, handleMethod, ai.getContext().method);
            HttpRequestMapping requestMapping = RequestMappings.create(cfg);
            RequestContext ctx = ai.getContext();
            ctx.exception = exception;
            ActionInvoker invoker = new ActionInvoker(requestMapping, ctx, zweb);
            invoker.setReferActionInvoker(ai);
            return invoker.invoke();
        }else{
            throw exception;
        }
    }

    /**
     * Only the globally configured before interceptors apply to template requests; there is no
     * action and there are no after interceptors. An interceptor result with next false stops the
     * chain and is rendered instead of the template, unless no result handler accepts it.
     */
    private void handleTemplate(String tplPath, RequestContext reqCtx) throws IOException {

        Result interResult = null;

        ZWebConfig.MVCConfig.InterceptorConfig interConfig = mvcConfig.getInterceptorConfig();
        List<ZWebConfig.MVCConfig.InterceptorConfig.InterClassConfig> beforeConfigs = interConfig.getBeforeConfig();
        if (beforeConfigs != null) {

            for (ZWebConfig.MVCConfig.InterceptorConfig.InterClassConfig bcc : beforeConfigs) {
                if (bcc == null || CommonUtil.isBlank(bcc.getClazz())) {
                    continue;
                }
                String uri_rule = bcc.getUriRule();
                // String.matches needs the whole URI to match: the rule "/admin/.*" matches
                // "/admin/x" but not "/admin".
                boolean matched = reqCtx.uri.matches(uri_rule);
                if (!matched) {
                    continue;
                }
                List<String> excludes = bcc.getExclude();
                boolean isExc = false;
                for (String exc : excludes) {
                    if (reqCtx.uri.matches(exc)) {
                        isExc = true;
                        break;
                    }
                }
                if (isExc) {
                    continue;
                }

                String clazz = bcc.getClazz();
                try {
                    Class<?> interClass = ClassUtil.loadClass(clazz);
                    if (interClass == null) {
                        continue;
                    }
                    // The interceptor mapping is built on each request from the class name,
                    // method, and HTTP method in the config, rather than taken from the route
                    // caches.
                    RequestMappings.CreateCfg createCfg = new RequestMappings.CreateCfg(interClass, clazz, bcc.getMethod(), null, bcc.getHttpMethod());
                    ZWebHttpRequestMapping interceptorMapping = RequestMappings.createForInterceptor(createCfg);
                    if (interceptorMapping == null) {
                        continue;
                    }
                    Result r = new ActionInvoker(interceptorMapping, reqCtx, zweb).invoke();
                    // A null result is ignored. A result with next false ends the chain. A result
                    // with next true is chained onto prevResult, so its model reaches the
                    // template.
                    if (r == null) {
                        continue;
                    } else if (!r.isNext()) {
                        interResult = r;
                        break;
                    } else {
                        if (reqCtx.prevResult != null && reqCtx.prevResult.isNext()) {
                            Results.extendPrevResult(reqCtx.prevResult, r);
                        }
                        reqCtx.prevResult = r;
                    }
                } catch (Throwable e) {
                    // Any interceptor failure is wrapped and propagates to doFilter's outer catch,
                    // which answers 500.
                    throw new RuntimeException(e);
                }
            }
        }

        boolean handled = false;
        if (interResult != null) {
            // When no result handler accepts the interceptor's result, handled stays false and the
            // template is still rendered.
            handled = handleResult(interResult, reqCtx);
        }

        if (!handled) {
            reqCtx.response.setContentType("text/html");

            // response header
            Config<String, Object> headers = httpConfig.getConfig("headers");
            if (headers != null) {
                for (String header : headers.keySet()) {
                    String val = headers.getString(header);
                    reqCtx.response.setHeader(header, val);
                }
            }
            // The model of the last chained interceptor result is reused and written into
            // directly, so values set by interceptors are visible to the template.
            Map<String, Object> model = null;
            if (reqCtx.prevResult != null) {
                model = reqCtx.prevResult.getModel();
            } else {
                model = new HashMap<String, Object>();
            }
            // The base URL and context path go under keys taken from the HTTP config, and all
            // request parameters go under "P".
            model.put(httpConfig.getBaseUrlKey(), reqCtx.baseUrl);
            model.put(httpConfig.getContextPathKey(), reqCtx.contextPath);
            model.put("P", reqCtx.params);
            engine.target(tplPath).render(reqCtx.request, reqCtx.response, model);
        }
    }

    /**
     * Runs the mappings in list order, skipping any whose HTTP method is set and differs from the
     * request's. A non-null result with next false is returned at once. A result with next true is
     * chained onto prevResult and remembered, and null results are ignored. For example, results
     * next, null, stop return the stop result, with prevResult holding the first. The result is
     * null when no interceptor returned anything.
     */
    private Result handleInterceptors(List<HttpRequestMapping> interMappings, ActionInvoker ai, RequestContext reqCtx) {
        if (interMappings != null && !interMappings.isEmpty()) {
            Result last = null;
            for (int i = 0; i < interMappings.size(); i++) {
                HttpRequestMapping mapping = interMappings.get(i);
                String httpMethod = mapping.getHttpMethod();
                if (CommonUtil.isBlank(httpMethod) || reqCtx.method.equals(httpMethod)) {
                    ActionInvoker interInvoker = new ActionInvoker(mapping, reqCtx, zweb);
                    interInvoker.setReferActionInvoker(ai);
                    Result result = interInvoker.invoke();
                    if (result != null) {
                        if (!result.isNext()) {
                            return result;
                        } else {
                            if (reqCtx.prevResult != null && reqCtx.prevResult.isNext()) {
                                Results.extendPrevResult(reqCtx.prevResult, result);
                            }
                            reqCtx.prevResult = result;
                            last = result;
                            if (i == interMappings.size() - 1) {
                                return result;
                            }
                        }
                    }
                }

            }
            return last;
        }
        return null;
    }

    private boolean handleResult(Result aResult, RequestContext reqCtx) throws IOException {
        Result result = aResult;
        // A null result falls back to the last chained next result; otherwise any earlier next
        // result is merged into the given one first.
        if (result == null) {
            result = reqCtx.prevResult;
        } else {
            if (reqCtx.prevResult != null && reqCtx.prevResult.isNext()) {
                Results.extendPrevResult(reqCtx.prevResult, result);
            }
        }

        reqCtx.response.setStatus(result.getStatusCode());

        // A default Server header from the app config is added only when the result has none; the
        // check is case-sensitive on "Server".
        if (!result.getHeaders().containsKey("Server")) {
            result.setServer(zwebConfig.getAppConfig().getServer());
        }

        // response header
        Config<String, Object> headers = httpConfig.getConfig("headers");
        if (headers != null) {
            for (String header : headers.keySet()) {
                String val = headers.getString(header);
                reqCtx.response.setHeader(header, val);
            }
        }
        for (String header : result.getHeaders().keySet()) {
            String val = result.getHeaders().get(header);
            reqCtx.response.setHeader(header, val);
        }

        // response cookie
        for (Cookie c : result.getCookies()) {
            javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(c.getName(), c.getValue());
            if (c.getDomain() != null) {
                cookie.setDomain(c.getDomain());
            }
            cookie.setHttpOnly(c.isHttpOnly());
            if (c.getPath() != null) {
                cookie.setPath(c.getPath());
            }
            // A negative max age is not copied, leaving the servlet cookie's default.
            if (c.getMaxAge() >= 0) {
                cookie.setMaxAge(c.getMaxAge());
            }
            cookie.setSecure(c.getSecure());
            reqCtx.response.addCookie(cookie);
        }

        // Session attributes are written only when there are some, which avoids touching the
        // session otherwise.
        if (!result.getSessions().isEmpty()) {
            for (String attr : result.getSessions().keySet()) {
                Object val = result.getSessions().get(attr);
                reqCtx.session().setAttribute(attr, val);
            }
        }

        boolean handled = false;
        Plugin resultPlugin = zweb.getPluginManager().getPlugin("result");
        if(resultPlugin == null){
            throw new RuntimeException("Plugin[ID=result] must be installed!");
        }
        // The first handler that accepts the result and reports it processed ends the loop; later
        // handlers are not asked.
        List<ResultHandler> resultHandlers = resultPlugin.getExtensionPoints(ResultHandler.class);
        if (resultHandlers != null && !resultHandlers.isEmpty()) {
			for (ResultHandler handler : resultHandlers) {
				boolean acceptable = handler.acceptable(result);
				if (!acceptable) {
					continue;
				}
				handled = handler.process(result, reqCtx, zweb);
				if (handled) {
					break;
				}
			}
		}
        // Listeners are notified only when some handler produced the response, and false tells
        // handleTemplate to render the template itself.
        if(!handled ){
            return false;
        }
        if(result.getListeners() != null && !result.getListeners().isEmpty()){
            for (Result.Listener listener : result.getListeners()) {
                listener.onResponsed();
            }
        }
        return true;
    }

    /**
     * Only URIs ending in "/" other than "/" itself are rebuilt, which also collapses empty
     * segments: "//a//b/" becomes "/a/b", while "/a//b" is left unchanged. A leading "/" is always
     * added, so "a/b" becomes "/a/b".
     */
    public static String resolveURI(String aURI) {
        String uri = aURI;
        if (!uri.equals("/") && uri.endsWith("/")) {
            List<String> appender = new ArrayList<String>();
            for (String u : uri.split("/")) {
                if (u.trim().length() == 0) {
                    continue;
                }
                appender.add(u);
            }
            uri = CommonUtil.join(appender, "/");
        }

        uri = uri.trim();
        if (!uri.startsWith("/")) {
            uri = new StringBuilder("/").append(uri).toString();
        }
        return uri;
    }

    /**
     * Keeps one value per header name in a read-only map.
     */
    @Deprecated
    public static Config<String, Object> getRequestHeaders(HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String, Object> map = new HashMap<String, Object>();
        for (Enumeration<String> names = headerNames; names.hasMoreElements();) {
            String name = names.nextElement();
            map.put(name, request.getHeader(name));
        }
        map = Collections.unmodifiableMap(map);
        return new MapConfig<String, Object>(map);
    }

    /**
     * Without cookies an empty config is returned. Duplicate names keep the value of the last
     * cookie, in a read-only map.
     */
    public static Config<String, Object> getRequestCookies(HttpServletRequest request) {
        javax.servlet.http.Cookie[] cookies = request.getCookies();
        if (cookies == null){
            return new MapConfig<String, Object>();
        }
        Map<String, Object> map = new HashMap<String, Object>(cookies.length);
        for (javax.servlet.http.Cookie c : cookies) {
            String cookieName = c.getName();
            String cookieValue = c.getValue();
            map.put(cookieName, cookieValue);
        }
        map = Collections.unmodifiableMap(map);
        return new MapConfig<String, Object>(map);
    }

    /**
     * X-Forwarded-For is read first, then each listed header in order while the value is blank or
     * "unknown", then the remote address. A comma list keeps only its first entry trimmed:
     * "client, proxy1" gives "client".
     */
    public static String getIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        String[] headers = { "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR" };
        for (String header : headers) {
            if (CommonUtil.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
                ip = request.getHeader(header);
            } else {
                break;
            }
        }
        if (CommonUtil.isBlank(ip)) {
            ip = request.getRemoteAddr();
        } else {
            String[] ips = ip.split(",");
            ip = ips[0].trim();
        }
        return ip;
    }

    private String getBaseUrl(String url, String uri) {
        String baseUrl = httpConfig.getBaseUrl();
        if (baseUrl == null || baseUrl.trim().length() == 0) {
            if ("/".equals(uri)) {
                baseUrl = url;
            } else {
                int at = url.lastIndexOf(uri);
                baseUrl = at < 0 ? url : url.substring(0, at);
            }
        }
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Drops everything from the first ";" on, e.g. "/a;jsessionid=x" becomes "/a"; strings without
     * ";" are returned as they are.
     */
    public static String resolveSemicolon(String url) {
        int indexOfSemicolon = url.indexOf(";");
        if (indexOfSemicolon > -1) {
            return url.substring(0, indexOfSemicolon);
        }
        return url;
    }
}
