package net.quavadex.core.plugin;

/**
 * 扩展点
 */
public interface ExtensionPoint {

}
