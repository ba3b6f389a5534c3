/*
 * Builds HTTP responses as Result objects through static shortcuts, and merges one Result into
 * another. Every factory method starts from a brand-new Result from r() and passes its arguments
 * to the Result instance method of the same name. No state is shared between calls, and the
 * returned object can be changed further with chained calls. The render, renderString and body
 * shortcuts first apply ok() and then set their content, while the other shortcuts, redirect among
 * them, start from a bare Result. extendPrevResult is the one method that works on existing
 * Results: it fills gaps in a later Result from an earlier one.
 */
package net.quavadex.core.mvc;

import java.io.File;
import java.util.List;

public class Results {

	/**
	 * Each call returns a fresh Result, so the factories can hand it out for mutation without
	 * affecting one another.
	 */
	private static Result r() {
		return new Result();
	}

    /**
     * Copies cookies, headers, sessions, model, params, bean params, file params and files to
     * output from prevResult into result, but only for entries that result does not already have,
     * so result's own values win. For example, prev headers {A=1, B=2} and result headers {B=3}
     * give result headers {A=1, B=3}. It adds through the getters, so it relies on them returning
     * the live collections. prevResult is only read, and a null argument fails with a
     * NullPointerException on the first getter call.
     */
    public static void extendPrevResult(Result prevResult, Result result) {
        // The isEmpty checks only skip empty sources, since each loop would add nothing anyway.
        // Duplicate cookies are found with contains, which depends on how Cookie defines equality.
        if (! prevResult.getCookies().isEmpty()) {
            for (Cookie c : prevResult.getCookies()) {
                if (! result.getCookies().contains(c)) {
                    result.getCookies().add(c);
                }
            }
        }
        if (! prevResult.getHeaders().isEmpty()) {
            for (String k : prevResult.getHeaders().keySet()) {
                String v = prevResult.getHeaders().get(k);
                // The test is containsKey, not a null check, so a key already present in result
                // keeps result's value even when that value is null.
                if (! result.getHeaders().containsKey(k)) {
                    result.getHeaders().put(k, v);
                }
            }
        }
        if (! prevResult.getSessions().isEmpty()) {
            for (String k : prevResult.getSessions().keySet()) {
                Object v = prevResult.getSessions().get(k);
                if (! result.getSessions().containsKey(k)) {
                    result.getSessions().put(k, v);
                }
            }
        }
        if (! prevResult.getModel().isEmpty()) {
            for (String k : prevResult.getModel().keySet()) {
                Object v = prevResult.getModel().get(k);
                if (! result.getModel().containsKey(k)) {
                    result.getModel().put(k, v);
                }
            }
        }
        if (! prevResult.getParams().isEmpty()) {
            for (String k : prevResult.getParams().keySet()) {
                Object v = prevResult.getParams().get(k);
                if (! result.getParams().containsKey(k)) {
                    result.getParams().put(k, v);
                }
            }
        }
        if (! prevResult.getBeanParams().isEmpty()) {
            for (String k : prevResult.getBeanParams().keySet()) {
                Object v = prevResult.getBeanParams().get(k);
                if (! result.getBeanParams().containsKey(k)) {
                    result.getBeanParams().put(k, v);
                }
            }
        }
        // File item lists, like every other value here, are put as the same object and not cloned,
        // so later changes to a list show in both Results.
        if (! prevResult.getFileParams().isEmpty()) {
            for (String k : prevResult.getFileParams().keySet()) {
                List<RequestParameters.FileItem> v = prevResult.getFileParams().get(k);
                if (! result.getFileParams().containsKey(k)) {
                    result.getFileParams().put(k, v);
                }
            }
        }
        if (! prevResult.getFileToOutputs().isEmpty()) {
            for (String k : prevResult.getFileToOutputs().keySet()) {
                List<File> v = prevResult.getFileToOutputs().get(k);
                if (! result.getFileToOutputs().containsKey(k)) {
                    result.getFileToOutputs().put(k, v);
                }
            }
        }
    }

	/**
	 * text_plain through zip each create a bare Result and set only content, leaving any status to
	 * those Result methods.
	 */
	public static Result text_plain(String text) {
		return r().text_plain(text);
	}

	public static Result json(Object body) {
		return r().json(body);
	}

	public static Result html(String html) {
		return r().html(html);
	}

	public static Result xml(String xml) {
		return r().xml(xml);
	}

	public static Result file(String name, File file) {
		return r().file(name, file);
	}

	public static Result file(File file) {
		return r().file(file);
	}

	public static Result zip(String name, File... files) {
		return r().zip(name,files);
	}

	public static Result zip(File... files) {
		return r().zip(files);
	}

    /**
     * Unlike the other shortcuts, this calls no status or content method and only sets the next
     * flag on a new Result.
     */
    public static Result next() {
        Result r = new Result();
        r.setNext(true);
        return r;
    }

    /**
     * Goes through ok() first, so the rendered template starts with whatever status ok() sets;
     * args are passed on unchanged.
     */
    public static Result render(String template, Object... args) {
		return ok().render(template, args);
	}

	public static Result renderString(String content, Object... args) {
		return ok().renderString(content, args);
	}

    /**
     * Starts from a bare Result, so the status comes only from Result.redirect.
     */
    public static Result redirect(String url) {
        return r().redirect(url);
    }

	public static Result body(String bodyStr) {
		return ok().body(bodyStr);
	}

	public static Result body(byte[] bodyByte) {
		return ok().body(bodyByte);
	}

	/**
	 * The code is passed on as is; this class does no range check.
	 */
	public static Result status(int statusCode) {
		return r().status(statusCode);
	}

	public static Result status(int statusCode, String statusDesc) {
		return r().status(statusCode, statusDesc);
	}

    public static Result ok() {
        return r().ok();
    }

    public static Result created() {
        return r().created();
    }

    public static Result accepted() {
        return r().accepted();
    }

    public static Result no_content() {
        return r().no_content();
    }

	public static Result partial_content() {
		return r().partial_content();
	}

    public static Result moved_permanently() {
        return r().moved_permanently();
    }

    public static Result see_other() {
        return r().see_other();
    }

    public static Result not_modified() {
        return r().not_modified();
    }

	public static Result temporary_redirect() {
		return r().temporary_redirect();
	}

    public static Result bad_request() {
        return r().bad_request();
    }

    public static Result unauthorized() {
        return r().unauthorized();
    }

    public static Result forbidden() {
        return r().forbidden();
    }

    public static Result not_found() {
        return r().not_found();
    }

    public static Result method_not_allowed() {
        return r().method_not_allowed();
    }

    public static Result not_acceptable() {
        return r().not_acceptable();
    }

    public static Result conflict() {
        return r().conflict();
    }

    public static Result gone() {
        return r().gone();
    }

	public static Result precondition_failed() {
		return r().precondition_failed();
	}

	public static Result unsupported_media_type() {
		return r().unsupported_media_type();
	}

    public static Result expectation_failed() {
        return r().expectation_failed();
    }

    public static Result internal_server_error() {
        return r().internal_server_error();
    }

    public static Result service_unavailable() {
        return r().service_unavailable();
    }

    /**
     * The reason overloads mirror the no-argument ones, passing the text on to the Result method
     * of the same name.
     */
    public static Result ok(String reason) {
        return r().ok(reason);
    }

    public static Result created(String reason) {
        return r().created(reason);
    }

    public static Result accepted(String reason) {
        return r().accepted(reason);
    }

    public static Result no_content(String reason) {
        return r().no_content(reason);
    }

    public static Result moved_permanently(String reason) {
        return r().moved_permanently(reason);
    }

    public static Result see_other(String reason) {
        return r().see_other(reason);
    }

    public static Result not_modified(String reason) {
        return r().not_modified(reason);
    }

    public static Result temporary_redirect(String reason) {
        return r().temporary_redirect(reason);
    }

    public static Result bad_request(String reason) {
        return r().bad_request(reason);
    }

    public static Result unauthorized(String reason) {
        return r().unauthorized(reason);
    }

    public static Result forbidden(String reason) {
        return r().forbidden(reason);
    }

    public static Result not_found(String reason) {
        return r().not_found(reason);
    }

    public static Result method_not_allow(String reason) {
        return r().method_not_allowed(reason);
    }

    public static Result not_acceptable(String reason) {
        return r().not_acceptable(reason);
    }

    public static Result conflict(String reason) {
        return r().conflict(reason);
    }

    public static Result gone(String reason) {
        return r().gone(reason);
    }

	public static Result precondition_failed(String reason) {
		return r().precondition_failed(reason);
	}

	public static Result unsupported_media_type(String reason) {
		return r().unsupported_media_type(reason);
	}

    public static Result expectation_failed(String reason) {
        return r().expectation_failed(reason);
    }

    public static Result internal_server_error(String reason) {
        return r().internal_server_error(reason);
    }

    public static Result service_unavailable(String reason) {
        return r().service_unavailable(reason);
    }
}
