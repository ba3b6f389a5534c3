/*
 * Writes the Result's body object to the response writer as JSON through Gson. It accepts any
 * Result whose body object is set and reports the result as handled.
 */
package net.quavadex.core.mvc.result;

import java.io.IOException;

import com.google.gson.Gson;

import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;

/**
 * Writes a non-String body object (Results.json(Object)) as JSON.
 */
public class JsonResultHandler implements ResultHandler {

    @Override
    public boolean acceptable(Result result) {
        return result.getBodyObj() != null;
    }

    @Override
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException {
        context.response.getWriter().write(new Gson().toJson(result.getBodyObj()));
        return true;
    }

}
