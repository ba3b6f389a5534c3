/*
 * Writes a Result's raw byte body straight to the response output stream, accepting any result
 * whose byte body is non-null.
 */
package net.quavadex.core.mvc.result;

import java.io.IOException;

import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;

/**
 * 字节数组结果处理者
 * 
 *
 */
public class ByteResultHandler implements ResultHandler {

    @Override
    public boolean acceptable(Result result) {
        if (result.getBodyByte() != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException {
        /*
         * just output the Result result
         */
        byte[] body = result.getBodyByte();
        // No content type, length, flush or close is set here, and an empty array writes nothing.
        context.response.getOutputStream().write(body);  
        return true;
    }

}
