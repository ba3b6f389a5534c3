/*
 * Plugin that gathers ResultHandler extension points into one ordered list. init must run before
 * start, since init creates the list that addExtensionPoint appends to. start registers the six
 * built-in handlers in a fixed order, then appends an instance of each extra class in
 * extensionPointClasses that implements ResultHandler.
 */
package net.quavadex.core.mvc.result;

import java.util.ArrayList;
import java.util.List;

import net.quavadex.core.ZWeb;
import net.quavadex.core.plugin.ExtensionPoint;
import net.quavadex.core.plugin.Plugin;

/**
 * 结果扩展
 * 
 *
 */
public class ResultPlugin extends Plugin {


    private List<ResultHandler> resultHandlers = null;

    @Override
    public void init(ZWeb zweb) {
        this.resultHandlers = new ArrayList<>();
    }

    @Override
    public void start() {
        addExtensionPoint(new ByteResultHandler());
        addExtensionPoint(new StringResultHandler());
        addExtensionPoint(new RedirectResultHandler());
        addExtensionPoint(new FileResultHandler());
        addExtensionPoint(new TemplateResultHandler());
        addExtensionPoint(new JsonResultHandler());
        if(extensionPointClasses == null || extensionPointClasses.isEmpty()) {
            return;
        }
        for(Class<? extends ExtensionPoint> cls : extensionPointClasses) {
            if(ResultHandler.class.isAssignableFrom(cls)) {
                try {
                    // Extra handlers need a no-argument constructor; any failure is rethrown as a
                    // RuntimeException and stops start.
                    addExtensionPoint(cls.newInstance());
                } catch(Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public <T extends ExtensionPoint> T getExtensionPoint(Class<T> clazz) {
        List<T> list = getExtensionPoints(clazz);
        // Gives the first handler in the list, which after start is the ByteResultHandler.
        return list == null ? null : list.get(0);
    }

    @Override
    public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> clazz) {
        // Any ResultHandler type, including a specific class such as JsonResultHandler, yields the
        // whole shared list, not only instances of that class.
        if (ResultHandler.class.isAssignableFrom(clazz)) {
            return (List<T>) this.resultHandlers;
        }
        return null;
    }

    @Override
    public <T extends ExtensionPoint> void addExtensionPoint(T extensionPoint) {
        // Extension points that are not ResultHandlers are silently dropped.
        if (extensionPoint instanceof ResultHandler) {
            ResultHandler rh = (ResultHandler) extensionPoint;
            this.resultHandlers.add(rh);
        }
    }
}
