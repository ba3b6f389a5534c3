/*
 * Interceptor that runs the intercepted action inside a Transaction and then continues the chain
 * with the action's Result.
 */
package net.quavadex.core.db;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import net.quavadex.core.mvc.ActionInvoker;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.annotation.Interceptor;

@Interceptor(defaultMethod = "execute")
public class Transactional {
 static final Logger log = Logger.getLogger(Transactional.class.getName());
 
 private Result r;
 
	public Result execute(final ActionInvoker ai) {
  log.info("---- begin transaction ----");
		try {
			Transactions.execute(new Transaction() {
				public void run() throws Throwable {
					r = ai.invoke();
					// Any status other than 200 rolls the work back even though no exception was
					// thrown, and the result is still returned.
					if (r.getStatusCode() != HttpServletResponse.SC_OK) {
						rollback();
					}
				}
			});
		} catch (Throwable e) {
			throw new ActionInvoker.ActionException(e);
		}
		return r.next();
	}
}
