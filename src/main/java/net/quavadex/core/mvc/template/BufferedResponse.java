/*
 * Wraps a response so that text written through getWriter() is kept in memory instead of going to
 * the client, and getScreenContent() returns what has been written so far.
 */
package net.quavadex.core.mvc.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class BufferedResponse extends HttpServletResponseWrapper {
	private StringWriter sout;
	private PrintWriter pout;

	public BufferedResponse(HttpServletResponse res) {
		super(res);
		this.sout = new StringWriter();
		this.pout = new PrintWriter(this.sout);
	}

	public PrintWriter getWriter() throws IOException {
		return this.pout;
	}

	protected String getScreenContent() {
		return this.sout.toString();
	}
}
