/*
 * Handles results whose status is 302 by redirecting to their Location header. Non-null params are
 * appended as a UTF-8 URL-encoded query string.
 */
package net.quavadex.core.mvc.result;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;

/**
 * 重定向结果处理者
 * 
 *
 */
public class RedirectResultHandler implements ResultHandler {

    @Override
    public boolean acceptable(Result result) {
        if (result.getStatusCode() == HttpServletResponse.SC_FOUND) {
            return true;
        }
        return false;
    }

    @Override
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException {
        String redirectUrl = result.getHeaders().get("Location");
        Map<String, Object> params = result.getParams();
        if (params != null && !params.isEmpty()) {
            StringBuilder query = new StringBuilder();

            // Picks the separator before the query. For example "/a" becomes "/a?" and "/a?x=1"
            // becomes "/a?x=1&", while "/a?" and "/a?x=1&" are left as is. Params {k:"v w"} then
            // give "/a?k=v+w".
            if (!redirectUrl.contains("?"))
                redirectUrl += "?";
            else if (!redirectUrl.endsWith("?") && !redirectUrl.endsWith("&")) {
                redirectUrl += "&";
            }
            for (String key : result.getParams().keySet()) {
                Object val = params.get(key);
                // Null values are skipped, so when every value is null the URL keeps only the
                // added "?" or "&".
                if(val == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(val), "UTF-8"));
            }
            redirectUrl += query;
        }
        // sendRedirect sets the redirect status and Location itself, so the Result's own header
        // map is not copied to the response.
        context.response.sendRedirect(redirectUrl);
        return true;

    }

}
