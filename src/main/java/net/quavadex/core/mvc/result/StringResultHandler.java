/*
 * Writes a Result's string body through the response writer. It accepts only when there is no byte
 * body, so a byte body takes precedence over a string.
 */
package net.quavadex.core.mvc.result;

import java.io.IOException;

import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;

/**
 * 字符串结果处理者
 * 
 *
 */
public class StringResultHandler implements ResultHandler {

    @Override
    public boolean acceptable(Result result) {
        if(result.getBodyByte() == null && result.getBodyStr() != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException {
        String body = result.getBodyStr();
        context.response.getWriter().write(body);       
        return true;
    }

}
