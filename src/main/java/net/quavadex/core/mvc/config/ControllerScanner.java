/*
 * Reflects over one @Controller class and builds one mapping per action and HTTP method. Each
 * public, non-static method returning a Result is an action. Its URI comes from the class name and
 * the method name or @Alias. Its before and after interceptor lists are built from yml config,
 * class and method annotations and @BeforeClass/@AfterClass methods, and its exception handlers
 * from method, class and global settings. Mappings come from RequestMappings and are stored in a
 * LinkedHashMap in scan order.
 */
package net.quavadex.core.mvc.config;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.config.ZWebConfig.MVCConfig.InterceptorConfig.InterClassConfig;
import net.quavadex.core.mvc.RequestMappings;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.SimpleExceptionHandler;
import net.quavadex.core.mvc.ZWebFilter;
import net.quavadex.core.mvc.annotation.After;
import net.quavadex.core.mvc.annotation.AfterClass;
import net.quavadex.core.mvc.annotation.Afters;
import net.quavadex.core.mvc.annotation.Alias;
import net.quavadex.core.mvc.annotation.Before;
import net.quavadex.core.mvc.annotation.BeforeClass;
import net.quavadex.core.mvc.annotation.Befores;
import net.quavadex.core.mvc.annotation.CONNECT;
import net.quavadex.core.mvc.annotation.Catch;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.DELETE;
import net.quavadex.core.mvc.annotation.GET;
import net.quavadex.core.mvc.annotation.HEAD;
import net.quavadex.core.mvc.annotation.HandleException;
import net.quavadex.core.mvc.annotation.OPTIONS;
import net.quavadex.core.mvc.annotation.POST;
import net.quavadex.core.mvc.annotation.PUT;
import net.quavadex.core.mvc.annotation.TRACE;
import net.quavadex.core.mvc.annotation.Text;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;

/**
 * Turns a @Controller class into its request mappings (key = uri + "_" + HTTP method).
 */
public class ControllerScanner {

    public static Map<String, HttpRequestMapping> scan(Class<?> clazz, ZWebConfig zwebConfig) {
        // These cases return null, not an empty map, so callers must check for null.
        if (clazz == null || !clazz.isAnnotationPresent(Controller.class) || Modifier.isAbstract(clazz.getModifiers())) {
            return null;
        }
        // UserController -> /user
        String name = clazz.getSimpleName();
        if (name.endsWith("Controller")) {
            // A class named just Controller leaves an empty name, so base is "" and its actions
            // sit directly under "/". A name without the suffix is used whole.
            name = name.substring(0, name.length() - "Controller".length());
        }
        String base = name.isEmpty() ? "" : "/" + CommonUtil.toLowCaseFirst(name);

        List<Class<? extends Annotation>> httpAnns = Arrays.<Class<? extends Annotation>>asList(GET.class, POST.class,
                PUT.class, DELETE.class, HEAD.class, OPTIONS.class, CONNECT.class, TRACE.class);
        // Class-level HTTP annotations apply only to methods that have none of their own.
        List<String> classHttpMethods = new ArrayList<>();
        for (Class<? extends Annotation> h : httpAnns) {
            if (clazz.isAnnotationPresent(h)) {
                classHttpMethods.add(h.getSimpleName());
            }
        }

        ZWebConfig.MVCConfig mvcConfig = zwebConfig.getMVCConfig();
        ZWebConfig.MVCConfig.InterceptorConfig interConfig = mvcConfig.getInterceptorConfig();
        String globalHandler = mvcConfig.getExceptionHandler();
        // With no handler configured, SimpleExceptionHandler's @Catch methods are the global
        // fallback. A configured class name that cannot be loaded aborts the scan.
        List<ExceptionHandler> globalHandlers = handlers(CommonUtil.isBlank(globalHandler)
                ? SimpleExceptionHandler.class : load(globalHandler));
        HandleException classHe = clazz.getAnnotation(HandleException.class);
        List<ExceptionHandler> classHandlers = new ArrayList<>();
        if (classHe != null) {
            // The default value Class.class means the controller itself holds the @Catch methods.
            classHandlers = handlers(classHe.value() == Class.class ? clazz : classHe.value());
        }

        Map<String, HttpRequestMapping> result = new LinkedHashMap<>();
        for (Method m : clazz.getMethods()) {
            // getMethods includes inherited public methods. Interceptor and handler methods are
            // skipped even when they return a Result.
            if (Modifier.isStatic(m.getModifiers()) || !Result.class.isAssignableFrom(m.getReturnType())
                    || m.isAnnotationPresent(BeforeClass.class) || m.isAnnotationPresent(AfterClass.class)
                    || m.isAnnotationPresent(Catch.class)) {
                continue;
            }
            Alias alias = m.getAnnotation(Alias.class);
            String action = alias == null || CommonUtil.isBlank(alias.value()) ? m.getName() : alias.value();
            // An action starting with "/" is absolute and skips the base. @Alias("user/{id}") on
            // GreetController gives /greet/user/{id}, while @Alias("/ping") gives /ping.
            String uri = ZWebFilter.resolveURI(action.trim().startsWith("/") ? action : base + "/" + action);

            List<String> httpMethods = new ArrayList<>();
            for (Class<? extends Annotation> h : httpAnns) {
                if (m.isAnnotationPresent(h)) {
                    httpMethods.add(h.getSimpleName());
                }
            }
            // Method-level HTTP annotations replace the class ones entirely. With neither, one
            // "ALL" mapping is made.
            if (httpMethods.isEmpty()) {
                httpMethods.addAll(classHttpMethods);
            }
            if (httpMethods.isEmpty()) {
                httpMethods.add("ALL");
            }
            // A method's @Text takes precedence over the class's.
            Text text = m.getAnnotation(Text.class);
            if (text == null) {
                text = clazz.getAnnotation(Text.class);
            }

            // before: yml, class, @BeforeClass, method
            List<HttpRequestMapping> before = new ArrayList<>();
            addYml(before, interConfig.getBeforeConfig(), uri);
            Before cb = clazz.getAnnotation(Before.class);
            // The class-level exclude list drops this interceptor for actions named there by
            // method name or alias.
            if (cb != null && !excluded(cb.exclude(), m)) {
                addInterceptor(before, cb.value(), cb.method(), cb.httpMethod());
            }
            Befores cbs = clazz.getAnnotation(Befores.class);
            for (Before b : cbs == null ? new Before[0] : cbs.value()) {
                if (!excluded(b.exclude(), m)) {
                    addInterceptor(before, b.value(), b.method(), b.httpMethod());
                }
            }
            // Each @BeforeClass method of the controller is added for every action not excluded.
            // The Method is passed directly, so no name lookup happens and the result is not null.
            for (Method bm : clazz.getMethods()) {
                BeforeClass bc = bm.getAnnotation(BeforeClass.class);
                if (bc != null && !excluded(bc.exclude(), m)) {
                    before.add(RequestMappings.createForInterceptor(new RequestMappings.CreateCfg(clazz, bm, bc.httpMethod())));
                }
            }
            Before mb = m.getAnnotation(Before.class);
            // Method-level @Before and @Befores are not filtered by exclude.
            if (mb != null) {
                addInterceptor(before, mb.value(), mb.method(), mb.httpMethod());
            }
            Befores mbs = m.getAnnotation(Befores.class);
            for (Before b : mbs == null ? new Before[0] : mbs.value()) {
                addInterceptor(before, b.value(), b.method(), b.httpMethod());
            }

            // after: method, @AfterClass, class, yml
            List<HttpRequestMapping> after = new ArrayList<>();
            // The after list takes its sources in the reverse of the before list's order: method,
            // @AfterClass, class, then yml.
            After ma = m.getAnnotation(After.class);
            if (ma != null) {
                addInterceptor(after, ma.value(), ma.method(), ma.httpMethod());
            }
            Afters mas = m.getAnnotation(Afters.class);
            for (After a : mas == null ? new After[0] : mas.value()) {
                addInterceptor(after, a.value(), a.method(), a.httpMethod());
            }
            for (Method am : clazz.getMethods()) {
                AfterClass ac = am.getAnnotation(AfterClass.class);
                if (ac != null && !excluded(ac.exclude(), m)) {
                    after.add(RequestMappings.createForInterceptor(new RequestMappings.CreateCfg(clazz, am, ac.httpMethod())));
                }
            }
            After ca = clazz.getAnnotation(After.class);
            if (ca != null && !excluded(ca.exclude(), m)) {
                addInterceptor(after, ca.value(), ca.method(), ca.httpMethod());
            }
            Afters cas = clazz.getAnnotation(Afters.class);
            for (After a : cas == null ? new After[0] : cas.value()) {
                if (!excluded(a.exclude(), m)) {
                    addInterceptor(after, a.value(), a.method(), a.httpMethod());
                }
            }
            addYml(after, interConfig.getAfterConfig(), uri);

            // exception handlers: method, class, global
            List<ExceptionHandler> exHandlers = new ArrayList<>();
            HandleException mhe = m.getAnnotation(HandleException.class);
            if (mhe != null) {
                exHandlers.addAll(handlers(mhe.value() == Class.class ? clazz : mhe.value()));
            }
            // More specific handlers come first in the list. Duplicates across levels are not
            // removed.
            exHandlers.addAll(classHandlers);
            exHandlers.addAll(globalHandlers);

            // addAll copies the list contents into each mapping, but the interceptor mappings
            // themselves are shared between the HTTP-method variants.
            for (String httpMethod : httpMethods) {
                // m is given, so create finds it directly and does not return null here.
                HttpRequestMapping hrm = RequestMappings.create(
                        new RequestMappings.CreateCfg(clazz, m, uri, m.getName(), text == null ? null : text.value(), httpMethod));
                hrm.getInvoker().getBeforeInterceptorMappings().addAll(before);
                hrm.getInvoker().getAfterInterceptorMappings().addAll(after);
                hrm.getExceptionHandlers().addAll(exHandlers);
                // A later action with the same URI and HTTP method replaces the earlier entry. For
                // example, /greet/hello with no HTTP annotation is keyed with ALL.
                result.put(uri + "_" + hrm.getHttpMethod(), hrm);
            }
        }
        return result;
    }

    // true when a non-blank exclude entry is the action's name or alias
    private static boolean excluded(String[] exclude, Method action) {
        Alias alias = action.getAnnotation(Alias.class);
        for (String e : exclude) {
            // Blank entries never match. Entries are compared with the action's Java name or raw
            // alias, not its resolved URI.
            if (!CommonUtil.isBlank(e) && (e.equals(action.getName()) || (alias != null && e.equals(alias.value())))) {
                return true;
            }
        }
        return false;
    }

    // yml interceptors whose uri_rule matches the uri and no exclude regex does
    private static void addYml(List<HttpRequestMapping> list, List<InterClassConfig> configs, String uri) {
        // A null list means no yml interceptors for this phase.
        if (configs == null) {
            return;
        }
        for (InterClassConfig c : configs) {
            // uri_rule must match the whole URI through String.matches. Entries with no class or
            // no rule are skipped silently.
            if (c == null || CommonUtil.isBlank(c.getClazz()) || c.getUriRule() == null || !uri.matches(c.getUriRule())) {
                continue;
            }
            boolean excluded = false;
            List<String> excludes = c.getExclude();
            for (String e : excludes == null ? new ArrayList<String>() : excludes) {
                // Any one matching exclude regex drops the entry; later matches do not change
                // that.
                excluded = excluded || uri.matches(e);
            }
            if (!excluded) {
                // A blank yml method falls back to the interceptor's @Interceptor defaultMethod.
                addInterceptor(list, load(c.getClazz()), c.getMethod(), c.getHttpMethod());
            }
        }
    }

    private static void addInterceptor(List<HttpRequestMapping> list, Class<?> inter, String method, String httpMethod) {
        HttpRequestMapping hrm = RequestMappings.createForInterceptor(
                new RequestMappings.CreateCfg(inter, inter.getName(), method, null, httpMethod));
        if (hrm == null) {
            // A missing interceptor method, unlike a non-controller class, fails the whole scan.
            throw new RuntimeException("interceptor method not found: " + inter.getName() + "#" + method);
        }
        list.add(hrm);
    }

    // one ExceptionHandler per public @Catch method and caught type
    private static List<ExceptionHandler> handlers(Class<?> handlerClass) {
        List<ExceptionHandler> list = new ArrayList<>();
        for (Method m : handlerClass.getMethods()) {
            Catch c = m.getAnnotation(Catch.class);
            // A method catching N exception types yields N handlers. Methods without @Catch add
            // none, and only public methods are seen.
            for (Class<?> type : c == null ? new Class<?>[0] : c.value()) {
                list.add(new ExceptionHandler(handlerClass, type, m));
            }
        }
        return list;
    }

    private static Class<?> load(String className) {
        try {
            return ClassUtil.loadClass(className.trim());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("class not found: " + className, e);
        }
    }
}
