/*
 * Runs the test web app in an embedded Jetty server with ZWebFilter mapped to every path, and
 * sends HTTP requests to it through HttpURLConnection. The constructor starts the server, and
 * stop() shuts it down. request() returns status, headers and the raw body, and get/post are
 * shortcuts for it.
 */
package net.quavadex.core.mvc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: an embedded Jetty 9.4 web app (src/test/webapp, JSP enabled) whose ZWebFilter
 * reads the given yml, and a plain HTTP client for it.
 */
public class JettyServer {

  public static class Response {
    public int status;
    public Map<String, List<String>> headers;
    public byte[] bytes;

    public String body() {
      return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public String header(String name) {
      // Returns only the first value of a header, or null when the response lacks it.
      return headers.containsKey(name) ? headers.get(name).get(0) : null;
    }
  }

  static {
    // lets a test send its own Host header
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
  }

  private final Server server = new Server();
  private final ServerConnector connector = new ServerConnector(server);
  /**
   * Package-private so tests in this package can reach the filter holder.
   */
  final FilterHolder filter = new FilterHolder(ZWebFilter.class);

  public JettyServer(String configFile) throws Exception {
    server.addConnector(connector);
    // Puts annotation scanning before jetty-web.xml processing in the server's configuration list.
    Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
        AnnotationConfiguration.class.getName());
    WebAppContext ctx = new WebAppContext();
    ctx.setContextPath("/");
    ctx.setResourceBase("src/test/webapp");
    // The parent loader wins, so the web app uses the same classes as the test classpath.
    ctx.setParentLoaderPriority(true);
    // A failure while the app starts makes server.start() throw, so the constructor fails instead
    // of serving an unavailable app.
    ctx.setThrowUnavailableOnStartupException(true);
    filter.setInitParameter("config-file", configFile);
    // Only REQUEST dispatches pass through the filter, while forwards and includes do not.
    ctx.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(ctx);
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  /** Sends a request; body may be null, headers are name/value pairs. */
  public Response request(String method, String path, byte[] body, String... headers) throws Exception {
    // The port is read back from the connector after start, so it is the one actually bound.
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + path).openConnection();
    // Redirects are not followed, so a test sees the 3xx status and its headers itself.
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod(method);
    // Headers are taken as name/value pairs, and a trailing odd name is ignored, e.g. three
    // strings set one header.
    for (int i = 0; i + 1 < headers.length; i += 2) {
      con.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      con.setDoOutput(true);
      OutputStream out = con.getOutputStream();
      out.write(body);
      out.close();
    }
    Response res = new Response();
    res.status = con.getResponseCode();
    res.headers = con.getHeaderFields();
    // For status 400 and above, getInputStream throws, so the error stream is read instead. It can
    // be null, hence the check below.
    InputStream in = res.status >= 400 ? con.getErrorStream() : con.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null) {
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) > 0;) {
        buf.write(b, 0, n);
      }
      in.close();
    }
    res.bytes = buf.toByteArray();
    return res;
  }

  public Response get(String path, String... headers) throws Exception {
    return request("GET", path, null, headers);
  }

  public Response post(String path, String form, String... headers) throws Exception {
    // The form content type comes first and the caller's pairs follow, e.g. one extra pair gives
    // four strings.
    String[] all = new String[headers.length + 2];
    all[0] = "Content-Type";
    all[1] = "application/x-www-form-urlencoded";
    System.arraycopy(headers, 0, all, 2, headers.length);
    return request("POST", path, form.getBytes("UTF-8"), all);
  }
}
