/*
 * Callback given a CallableStatement. It declares no checked exceptions, so implementations must
 * catch SQLException themselves.
 */
package net.quavadex.core.db;

import java.sql.CallableStatement;

public interface CallableStatementHandler {
	void handle(CallableStatement cs);
}
