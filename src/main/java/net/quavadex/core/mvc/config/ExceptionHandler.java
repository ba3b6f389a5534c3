package net.quavadex.core.mvc.config;

import java.lang.reflect.Method;

/**
 * One exception handler method: the handler class, the exception type it catches
 * and the public @Catch method that handles it.
 */
public class ExceptionHandler {

    private final Class<?> clazz;
    private final Class<?> catchType;
    private final String method;
    private final Class<?>[] paramTypes;

    public ExceptionHandler(Class<?> clazz, Class<?> catchType, Method method) {
        this.clazz = clazz;
        this.catchType = catchType;
        this.method = method.getName();
        this.paramTypes = method.getParameterTypes();
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Class<?> getCatchType() {
        return catchType;
    }

    public String getMethod() {
        return method;
    }

    public Class<?>[] getParamTypes() {
        return paramTypes.clone();
    }
}
