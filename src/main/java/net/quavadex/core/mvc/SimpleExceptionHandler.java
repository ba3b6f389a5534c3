/*
 * Turns exceptions into error Results: each method carries @Catch naming the types it handles and
 * returns a conflict, bad request or internal server error Result.
 */
package net.quavadex.core.mvc;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.quavadex.core.db.VersionConflictException;
import net.quavadex.core.mvc.annotation.Catch;
import net.quavadex.core.mvc.annotation.ExceptionHanlder;
import net.quavadex.core.util.CommonUtil;

@ExceptionHanlder
public class SimpleExceptionHandler {

    public final static Logger logger = Logger.getLogger(SimpleExceptionHandler.class.getName());

    @Catch(VersionConflictException.class)
    public Result handleVersionConflict(VersionConflictException e) {
        // Returns a fixed message and logs nothing, unlike the other two handlers.
        return Results.conflict("数据版本不一致");
    }

    @Catch(BadRequestException.class)
    public Result handleBadRequestException(BadRequestException e) {
        String msg = e.getMessage();
        // A blank message falls back to toString(), which for a null message gives the exception's
        // class name.
        if (CommonUtil.isBlank(msg))
            msg = e.toString();
        logger.log(Level.WARNING, msg, e);
        return Results.bad_request(msg);
    }

    @Catch(Throwable.class)
    public Result handleThrowable(Throwable e) {
        String msg = e.getMessage();
        if (CommonUtil.isBlank(msg))
            msg = e.toString();
        logger.log(Level.SEVERE, msg, e);
        return Results.internal_server_error(msg);
    }
}
