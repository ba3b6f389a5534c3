/*
 * A database event handler whose on callback ignores every event type and SQL log it receives.
 */
package net.quavadex.core.db.config;

import net.quavadex.core.db.Db;

/**
 * 数据库事件处理器<br>
 */
public class DbEventHandlerImpl implements Db.DbEventHandler {
    public DbEventHandlerImpl() {
        super();
    }

    @Override
    public void on(String eventType, Db.SQLLog val) {
    }
}
