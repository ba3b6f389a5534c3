/*
 * Unchecked error whose message names the action class reported as already invoked.
 */
package net.quavadex.core.mvc;

public class ActionHasBeenInvokedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActionHasBeenInvokedException(Class<?> action) {
		super(new StringBuilder().append("The Action->").append(action)
				.append(" has been invoked.").toString());
	}

}
