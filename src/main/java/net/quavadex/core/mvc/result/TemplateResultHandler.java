package net.quavadex.core.mvc.result;

import java.io.IOException;
import java.util.Map;

import net.quavadex.core.ZWeb;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.template.TemplateEngine;

/**
 * 模板结果处理者
 * 
 *
 */
public class TemplateResultHandler implements ResultHandler {

    /**
     * Accepts a result carrying either a named template or a string template.
     */
    @Override
    public boolean acceptable(Result result) {
        if (result.getTemplate() != null || result.getStringTemplate() != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException {
        
        /*
         * Template result 
         */
        TemplateEngine templateEngine = zweb.getZWebConfig().getDefaultTemplateEngine();

        // Fails the request outright when no default template engine is configured.
        if (templateEngine == null) {
            throw new RuntimeException("can not find any TemplateEngine implementation");
        }

        ZWebConfig.MVCConfig.HttpConfig httpConfig = zweb.getConfig().getMVCConfig().getHttpConfig();

        /*
         * 渲染内容，输出结果
         */

        Map<String, Object> model = result.getModel();
        // The base URL goes under the configured key and the request params under "P", each only
        // if the model lacks that key, so values put there by the handler win.
        if(!model.containsKey(httpConfig.getBaseUrlKey())) {
            model.put(httpConfig.getBaseUrlKey(), context.baseUrl);
        }

        if(!model.containsKey("P")) {
            model.put("P", context.params);
        }

        // A named template takes precedence. Only without one is the string template rendered to
        // text and written here; the named template renders straight to the request and response.
        if (result.getTemplate() == null) {
            context.response.getWriter().write(templateEngine.render(result.getStringTemplate(), model));
            return true;
        }

        templateEngine.target(result.getTemplate()).render(
                context.request, context.response, model);

        return true;

    }

}
