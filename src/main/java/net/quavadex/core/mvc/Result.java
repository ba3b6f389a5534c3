/*
 * Collects everything decided about an HTTP response on one mutable object: status line, headers,
 * cookies, session and model attributes, a body in string, byte or object form, files to send or
 * zip, and a template name or inline template. Its setters return the object so calls can be
 * chained. The named helpers for content types, statuses and headers feed into status, setHeader
 * and body, so the last call for a header name or body kind wins. Single-entry setters drop null
 * values instead of storing them. json() snapshots the current status, headers, cookies and string
 * body into a JSON envelope and then replaces the response with it.
 */
package net.quavadex.core.mvc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.quavadex.core.util.CommonUtil;

public class Result {

    /**
     * Status that a fresh result starts with and that json() restores after wrapping the previous
     * status into its envelope.
     */
    private static final int DEFAULT_STATUS_CODE = 200;

    /**
     * Set by next() and exposed through isNext(); nothing inside this class acts on it.
     */
    private boolean isNext = false;
    private boolean canCache = true;
    /**
     * Listeners in the order addListener received them; this class only stores them.
     */
    private List<Listener> listeners = new ArrayList<>();
    private int statusCode = DEFAULT_STATUS_CODE;       // 200
    private String statusDesc = "OK";
    private Map<String, String> headers = new HashMap<>();
    private List<Cookie> cookies = new ArrayList<>();
    private Map<String, Object> sessions = new HashMap<>();
    /**
     * The three body slots are independent: body() fills exactly one according to the runtime
     * type, and filling one never clears the others, so more than one can be set at a time.
     */
    private byte[] bodyByte = null;
    private String bodyStr = null;
    private Object bodyObj = null;
    private boolean isZip = false;
    /**
     * Maps an output name to the files sent under it; file() and zip() append to the list for a
     * name instead of replacing it.
     */
    private Map<String, List<File>> fileToOutputs = new HashMap<>();
    /**
     * template names a template to render while stringTemplate holds template source itself;
     * render and renderString set one each and neither clears the other.
     */
    private String template = null;
    private String stringTemplate = null;
    private Map<String, Object> model = new HashMap<>();
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> beanParams = new HashMap<>();
    private Map<String, List<RequestParameters.FileItem>> fileParams = new HashMap<>();
    /**
     * Stored by setException, returned by getException and carried over by the copy constructor.
     */
    private Throwable exception;

    public Result() {

    }

    /**
     * Copies field by field, but the collections and the byte array are the same objects as in the
     * source, not copies, so adding a header, cookie, listener or model entry through either
     * Result shows up in both.
     */
    public Result(Result result) {
        this.isNext = result.isNext;
        this.canCache = result.canCache;
        this.listeners = result.listeners;
        this.isZip = result.isZip;
        this.exception = result.exception;
        this.statusCode = result.statusCode;
        this.statusDesc = result.statusDesc;
        this.headers = result.headers;
        this.cookies = result.cookies;
        this.sessions = result.sessions;
        this.bodyByte = result.bodyByte;
        this.bodyStr = result.bodyStr;
        this.bodyObj = result.bodyObj;
        this.fileToOutputs = result.fileToOutputs;
        this.template = result.template;
        this.stringTemplate = result.stringTemplate;
        this.model = result.model;
        this.params = result.params;
        this.beanParams = result.beanParams;
        this.fileParams = result.fileParams;
    }

    /**
     * Returns the first file of the first non-empty list, or null when there are no files or every
     * list is empty; HashMap iteration order is unspecified, so with several output names the
     * chosen file does not follow insertion order.
     */
    public final File file() {
        Iterator<Map.Entry<String, List<File>>> iterator = getFileToOutputs().entrySet().iterator();
        List<File> files;
        while (iterator.hasNext()) {
            Map.Entry<String, List<File>> next = iterator.next();
            files = next.getValue();
            if (files != null && !files.isEmpty()) {
                return files.get(0);
            }
        }
        return null;
    }

    public final Result addListener(Listener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Leaves the description empty rather than deriving the standard phrase, e.g. status(404)
     * gives code 404 with description "".
     */
    public final Result status(int aStatusCode) {
        return status(aStatusCode, "");
    }

    public final Result status(int aStatusCode, String aStatusDesc) {
        this.statusCode = aStatusCode;
        this.statusDesc = aStatusDesc;
        return this;
    }

    /**
     * Sets Content-Type to text/html before recording the template; args go through
     * CommonUtil.arrayToMap and are merged with putAll, so a key already in the model is
     * overwritten by the new value.
     */
    public final Result render(String aTemplate, Object... args) {
        setContentType("text/html");
        template = aTemplate;
        model.putAll(CommonUtil.arrayToMap(args));
        return this;
    }

    public final Result renderString(String content, Object... args) {
        setContentType("text/html");
        stringTemplate = content;
        model.putAll(CommonUtil.arrayToMap(args));
        return this;
    }

    /**
     * Appends to any list already stored under name, so two calls with the same name keep both
     * files in call order.
     */
    public final Result file(String name, File file) {
        List<File> files = fileToOutputs.get(name);
        if (files == null) files = new ArrayList<>();
        files.add(file);
        fileToOutputs.put(name, files);
        return this;
    }

    /**
     * Keys the file by its own name, so two files with the same name from different directories
     * share one list.
     */
    public final Result file(File file) {
        return file(file.getName(), file);
    }

    public final Result zip(File... files) {
        return zip("download.zip", files);
    }

    /**
     * Marks the result as zipped for good, since nothing here resets isZip, and appends the files
     * to the list under name, which may already hold files added by file(name, ...). zip(a) then
     * zip(b) with the default name leaves [a, b] under download.zip.
     */
    public final Result zip(String name, File... files) {
        isZip = true;
        List<File> fileList = fileToOutputs.get(name);
        if (fileList == null) fileList = new ArrayList<>();
        fileList.addAll(Arrays.asList(files));
        fileToOutputs.put(name, fileList);
        return this;
    }

    public final Result bodyStr(String bodyStr) {
        this.bodyStr = bodyStr;
        return this;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show in the
     * body.
     */
    public final Result bodyByte(byte[] body) {
        this.bodyByte = body;
        return this;
    }

    /**
     * Routes by runtime type: String goes to bodyStr, byte[] to bodyByte, a boxed Byte[] is
     * unboxed into a new byte[] first, and anything else, including null, lands in bodyObj.
     */
    public final Result body(Object body) {
        if (body instanceof String) {
            return bodyStr((String) body);
        } else if (body instanceof byte[]) {
            return bodyByte((byte[])body);
        } else if (body instanceof Byte[]) {
            Byte[] boxed = (Byte[]) body;
            byte[] bytes = new byte[boxed.length];
            // Unboxing throws NullPointerException if any element of the Byte[] is null.
            for (int i = 0; i < boxed.length; i++) bytes[i] = boxed[i];
            return bodyByte(bytes);
        } else {
            bodyObj = body;
            return this;
        }
    }

    /**
     * A null value is ignored and does not remove an existing header; any other value is stored as
     * String.valueOf(value), replacing an earlier value only for exactly the same key, since the
     * map's keys are case-sensitive.
     */
    public final Result setHeader(String name, Object value) {
        if (value != null) {
            headers.put(name, String.valueOf(value));
        }
        return this;
    }

    public final Result setSessionAttr(String name, Object value) {
        if (value != null) {
            sessions.put(name, value);
        }
        return this;
    }

    public final Result setModelAttr(String name, Object value) {
        if (value != null) {
            model.put(name, value);
        }
        return this;
    }

    /**
     * Defaults used by the short overloads: expiry -1, no domain, path "/", neither httpOnly nor
     * secure.
     */
    public final Result setCookie(String name, Object value) {
        return setCookie(name, value, -1, null, "/", false, false);
    }

    public final Result setCookie(String name, Object value, String path) {
        return setCookie(name, value, -1, null, path, false, false);
    }

    public Result setCookie(String name, Object value, int expiry) {
        return setCookie(name, value, expiry, null, "/", false, false);
    }

    /**
     * Records a cookie with a null value and expiry 0 at path "/", going through the same
     * remove-then-add step as any other cookie.
     */
    public final Result removeCookie(String name) {
        return setCookie(name, null, 0);
    }

    /**
     * Throws a RuntimeException for a blank name before building anything; the explicit null
     * branch keeps a null value as null instead of the text "null" that String.valueOf would give.
     */
    public final Result setCookie(String name, Object value, int expiry, String domain, String path, boolean httpOnly, boolean secure) {
        if (CommonUtil.isBlank(name)) {
            throw new RuntimeException("cookie name can not be null or empty");
        }
        Cookie c = new Cookie();
        c.setName(name);
        if (value != null) {
            c.setValue(String.valueOf(value));
        } else {
            c.setValue(null);
        }
        c.setMaxAge(expiry);
        c.setDomain(domain);
        c.setPath(path);
        c.setHttpOnly(httpOnly);
        c.setSecure(secure);
        cookies.remove(c); // a cookie set again replaces the earlier one
        cookies.add(c);
        return this;
    }

    /**
     * Scans in list order and returns the first value whose name matches exactly; it yields null
     * both when no cookie matches and when the matching cookie's value is null, such as after
     * removeCookie.
     */
    public String getCookieValue(String name) {
        if (CommonUtil.isBlank(name)) {
            throw new RuntimeException("cookie name can not be null or empty");
        }
        for (Cookie c : cookies) {
            if (c.getName().equals(name)) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Params, bean params and file params are only stored here; like the other single-entry
     * setters they skip null values, so a null cannot overwrite an earlier entry.
     */
    public final Result setParam(String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    public final Result setBeanParam(String key, Object value) {
        if (value != null) {
            beanParams.put(key, value);
        }
        return this;
    }

    public final Result setFileParam(String key, List<RequestParameters.FileItem> value) {
        if (value != null) {
            fileParams.put(key, value);
        }
        return this;
    }

    public Result setAllow(String allow) {
        return setHeader("Allow", allow);
    }

    public Result setAcceptRanges(String acceptRanges) {
        return setHeader("Accept-Ranges", acceptRanges);
    }

    public Result setContentMD5(String contentMD5) {
        return setHeader("Content-MD5", contentMD5);
    }

    public Result setRetryAfter(String retryAfter) {
        return setHeader("Retry-After", retryAfter);
    }

    public Result setCacheControl(String cacheControl) {
        return setHeader("Cache-Control", cacheControl);
    }

    public Result setContentEncoding(String contentEncoding) {
        return setHeader("Content-Encoding", contentEncoding);
    }

    public Result setContentLanguage(String contentLanguage) {
        return setHeader("Content-Language", contentLanguage);
    }

    public Result setContentLength(String contentLength) {
        return setHeader("Content-Length", contentLength);
    }

    public Result setContentRange(String contentRange) {
        return setHeader("Content-Range", contentRange);
    }

    public Result setContentDisposition(String contentDisposition) {
        return setHeader("Content-Disposition", contentDisposition);
    }

    public Result setRefresh(String refresh) {
        return setHeader("Refresh", refresh);
    }

    public Result setPragma(String pragma) {
        return setHeader("Pragma", pragma);
    }

    public Result setContentLocation(String contentLocation) {
        return setHeader("Content-Location", contentLocation);
    }

    /**
     * Used by render, renderString, text_plain, json, html and xml; since the header map keeps one
     * value per key, the latest of these calls decides the Content-Type.
     */
    public Result setContentType(String contentType) {
        return setHeader("Content-Type", contentType);
    }

    public Result setDate(String date) {
        return setHeader("Date", date);
    }

    public Result setEtag(String etag) {
        return setHeader("ETag", etag);
    }

    public Result setExpires(String expires) {
        return setHeader("Expires", expires);
    }

    public Result setHost(String host) {
        return setHeader("Host", host);
    }

    public Result setIfMatch(String ifMatch) {
        return setHeader("If-Match", ifMatch);
    }

    public Result setIfModifiedSince(String ifModifiedSince) {
        return setHeader("If-Modified-Since", ifModifiedSince);
    }

    public Result setIfNoneMatch(String ifNoneMatch) {
        return setHeader("If-None-Match", ifNoneMatch);
    }

    public Result setIfUnmodifiedSince(String ifUnmodifiedSince) {
        return setHeader("If-Unmodified-Since", ifUnmodifiedSince);
    }

    public Result setLastModified(String lastModified) {
        return setHeader("Last-Modified", lastModified);
    }

    public Result setLocation(String location) {
        return setHeader("Location", location);
    }

    public Result setUserAgent(String userAgent) {
        return setHeader("User-Agent", userAgent);
    }

    public Result setVary(String vary) {
        return setHeader("Vary", vary);
    }

    public Result setWwwAuthenticate(String wwwAuthenticate) {
        return setHeader("WWW-Authenticate", wwwAuthenticate);
    }

    /**
     * Writes a raw header into the same map as the others, separate from the cookies list, so a
     * second call replaces the first value.
     */
    public Result setSetCookie(String setCookie) {
        return setHeader("Set-Cookie", setCookie);
    }

    public Result setServer(String server) {
        return setHeader("Server", server);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public boolean isZip() {
        return isZip;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    /**
     * Returns the live map, so changes made by the caller alter the response directly.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    public byte[] getBodyByte() {
        return bodyByte;
    }

    public void setBodyByte(byte[] bodyByte) {
        this.bodyByte = bodyByte;
    }

    public Map<String, List<File>> getFileToOutputs() {
        return fileToOutputs;
    }

    public String getBodyStr() {
        return bodyStr;
    }

    public void setBodyStr(String bodyStr) {
        this.bodyStr = bodyStr;
    }

    public Object getBodyObj() {
        return bodyObj;
    }

    public void setBodyObj(Object bodyObj) {
        this.bodyObj = bodyObj;
    }



    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getStringTemplate() {
        return stringTemplate;
    }

    public Map<String, Object> getModel() {
        return model;
    }

    public Map<String, Object> getSessions() {
        return sessions;
    }

    public void setSessions(Map<String, Object> sessions) {
        this.sessions = sessions;
    }

    public boolean isNext() {
        return isNext;
    }

    public void setNext(boolean next) {
        isNext = next;
    }

    public boolean isCanCache() {
        return canCache;
    }

    public Result notCache() {
        this.canCache = false;
        return this;
    }

    public Result cache() {
        this.canCache = true;
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getBeanParams() {
        return beanParams;
    }

    public void setBeanParams(Map<String, Object> beanParams) {
        this.beanParams = beanParams;
    }

    /**
     * Unchecked cast: a wrong target type is not caught here but fails with ClassCastException
     * where the caller assigns the result.
     */
    public <T> T getBeanParam(String key) {
        return (T)beanParams.get(key);
    }

    public Map<String, List<RequestParameters.FileItem>> getFileParams() {
        return fileParams;
    }

    public void setFileParams(Map<String, List<RequestParameters.FileItem>> fileParams) {
        this.fileParams = fileParams;
    }

    /**
     * Sets the content type first and then routes text through body(), which stores it in bodyStr.
     */
    public Result text_plain(String text) {
        return setContentType("text/plain").body(text);
    }

    public Result json(Object body) {
        return setContentType("application/json").body(body);
    }

    /**
     * Snapshots status, description, the string body, headers and cookies into a JSON envelope,
     * then resets the status to 200 OK and makes the envelope the new string body with
     * Content-Type application/json. bodyByte and bodyObj are not included, and because the
     * snapshot is taken before json(json) runs, the envelope's headers still show the previous
     * Content-Type.
     */
    public Result json() {
        // The status is inserted as a bare number, not quoted.
        String status = "" + getStatusCode();
        String statusDesc = getStatusDesc();
        String bodyStr = getBodyStr();
        Gson gson = new Gson(); // quotes and escapes a string, writes null as null
        Map<String, String> headers = getHeaders();
        StringBuilder headerAppender = new StringBuilder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // HashMap allows one null key; it is skipped so every member name written is a
                // quoted string.
                if (key == null) { continue; }
                String val = headers.get(key);
                if (headerAppender.length() > 0) {
                    headerAppender.append(",");
                }
                headerAppender.append(gson.toJson(key)).append(":").append(gson.toJson(val));
            }
        }
        List<Cookie> cookies = getCookies();
        StringBuilder cookieAppender = new StringBuilder();
        if (cookies != null) {
            for(Cookie cookie : cookies){
                // maxAge and the secure flag are placed raw through %s, unlike the quoted text
                // fields; httpOnly is not written.
                String fmt = "{\"name\":%s,\"value\":%s,\"domain\":%s,\"path\":%s,\"maxAge\":%s,\"secure\":%s}";
                String obj = String.format(fmt, gson.toJson(cookie.getName()), gson.toJson(cookie.getValue()),
                        gson.toJson(cookie.getDomain()), gson.toJson(cookie.getPath()), cookie.getMaxAge(), cookie.getSecure());
                if (cookieAppender.length() > 0) {
                    cookieAppender.append(",");
                }
                cookieAppender.append(obj);
            }
        }
        // Example: status 404, description Not Found, body missing, one header Content-Type
        // text/plain and no cookies give {"status":404,"statusDesc":"Not
        // Found","body":"missing","headers":{"Content-Type":"text/plain"},"cookies":[]}.
        String fmt = "{\"status\":%s,\"statusDesc\":%s,\"body\":%s,\"headers\":{%s},\"cookies\":[%s]}";
        String json = String.format(
                fmt,
                status, gson.toJson(statusDesc), gson.toJson(bodyStr), headerAppender.toString(), cookieAppender.toString()
        );
        // The reset happens after formatting, so the envelope carries the old status while the
        // response itself goes out as 200 OK.
        statusCode = DEFAULT_STATUS_CODE;
        this.statusDesc = "OK";
        return json(json);
    }

    public Result html(String html) {
        return setContentType("text/html").body(html);
    }

    public Result xml(String xml) {
        return setContentType("text/xml").body(xml);
    }

    public final Result next() {
        setNext(true);
        return this;
    }

    /**
     * Allows any origin and the listed request headers; the values replace earlier ones stored
     * under the same header names.
     */
    public final Result CORS() {
        setHeader("Access-Control-Allow-Origin", "*").setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
        return this;
    }

    /**
     * Sets 302 with the Found description and the Location header; a null url leaves any earlier
     * Location in place because setHeader drops nulls.
     */
    public final Result redirect(String url) {
        return status(302, "Found").setHeader("Location", url);
    }

    public Result ok() {
        return status(200, "OK");
    }

    public Result created() {
        return status(201, "Created");
    }

    public Result accepted() {
        return status(202, "Accepted");
    }

    public Result no_content() {
        return status(204, "No Content");
    }

    public Result partial_content() {
        return status(206, "Partial Content");
    }

    public Result moved_permanently() {
        return status(301, "Moved Permanently");
    }

    public Result see_other() {
        return status(303, "See Other");
    }

    public Result not_modified() {
        return status(304, "Not Modified");
    }

    public Result temporary_redirect() {
        return status(307, "Temporary Redirect");
    }

    public Result bad_request() {
        return status(400, "Bad Request");
    }

    public Result unauthorized() {
        return status(401, "Unauthorized");
    }

    public Result forbidden() {
        return status(403, "Forbidden");
    }

    public Result not_found() {
        return status(404, "Not Found");
    }

    public Result method_not_allowed() {
        return status(405, "Method Not Allowed");
    }

    public Result not_acceptable() {
        return status(406, "Not Acceptable");
    }

    public Result conflict() {
        return status(409, "Conflict");
    }

    public Result gone() {
        return status(410, "Gone");
    }

    public Result precondition_failed() {
        return status(412, "Precondition Failed");
    }

    public Result unsupported_media_type() {
        return status(415, "Unsupported Media Type");
    }

    public Result expectation_failed() {
        return status(417, "Expectation Failed");
    }

    public Result internal_server_error() {
        return status(500, "Internal Server Error");
    }

    public Result service_unavailable() {
        return status(503, "Service Unavailable");
    }

    /**
     * ok(reason) keeps the standard OK description, while the other reason overloads below put the
     * reason itself into the status description as well as into a text/plain body.
     */
    public Result ok(String reason) {
        return ok().text_plain(reason);
    }

    public Result created(String reason) {
        return status(201, reason).text_plain(reason);
    }

    public Result accepted(String reason) {
        return status(202, reason).text_plain(reason);
    }

    public Result no_content(String reason) {
        return status(204, reason).text_plain(reason);
    }

    public Result moved_permanently(String reason) {
        return status(301, reason).text_plain(reason);
    }

    public Result see_other(String reason) {
        return status(303, reason).text_plain(reason);
    }

    public Result not_modified(String reason) {
        return status(304, reason).text_plain(reason);
    }

    public Result temporary_redirect(String reason) {
        return status(307, reason).text_plain(reason);
    }

    public Result bad_request(String reason) {
        return status(400, reason).text_plain(reason);
    }

    public Result unauthorized(String reason) {
        return status(401, reason).text_plain(reason);
    }

    public Result forbidden(String reason) {
        return status(403, reason).text_plain(reason);
    }

    public Result not_found(String reason) {
        return status(404, reason).text_plain(reason);
    }

    public Result method_not_allowed(String reason) {
        return status(405, reason).text_plain(reason);
    }

    public Result not_acceptable(String reason) {
        return status(406, reason).text_plain(reason);
    }

    public Result conflict(String reason) {
        return status(409, reason).text_plain(reason);
    }

    public Result gone(String reason) {
        return status(410, reason).text_plain(reason);
    }

    public Result precondition_failed(String reason) {
        return status(412, reason).text_plain(reason);
    }

    public Result unsupported_media_type(String reason) {
        return status(415, reason).text_plain(reason);
    }

    public Result expectation_failed(String reason) {
        return status(417, reason).text_plain(reason);
    }

    public Result internal_server_error(String reason) {
        return status(500, reason).text_plain(reason);
    }

    public Result service_unavailable(String reason) {
        return status(503, reason).text_plain(reason);
    }

    public List<Listener> getListeners() {
        return listeners;
    }

    public Throwable getException() {
        return exception;
    }

    public Result setException(Throwable exception) {
        this.exception = exception;
        return this;
    }

    /**
     * Callback type collected by addListener; this class never calls onResponsed itself.
     */
    public interface Listener {

        void onResponsed();

    }

}
