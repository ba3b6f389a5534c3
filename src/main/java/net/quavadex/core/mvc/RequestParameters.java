package net.quavadex.core.mvc;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parameters of a request: form/query/path fields and uploaded files.
 */
public class RequestParameters {

    private final Map<String, String[]> fieldParams = new HashMap<String, String[]>();
    private final Map<String, List<FileItem>> fileParams = new HashMap<String, List<FileItem>>();

    public RequestParameters() {
    }

    public Map<String, String[]> getFieldParams() {
        return fieldParams;
    }

    public Map<String, List<FileItem>> getFileParams() {
        return fileParams;
    }

    /**
     * The field params as a query string: "" when empty, else "?k=v&k=v2", keys sorted, URL-encoded.
     */
    public String serialize() {
        return serialize(null);
    }

    /**
     * As {@link #serialize()}, leaving out the given keys.
     */
    public String serialize(Set<String> excludedKeys) {
        List<String> keys = new ArrayList<String>();
        for (String key : fieldParams.keySet()) {
            if (key != null && (excludedKeys == null || !excludedKeys.contains(key))) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        try {
            for (String key : keys) {
                String[] values = fieldParams.get(key);
                if (values == null) {
                    continue;
                }
                String k = URLEncoder.encode(key, "UTF-8");
                for (String value : values) {
                    sb.append(sb.length() == 0 ? "?" : "&").append(k).append("=");
                    if (value != null) {
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * An uploaded file, stored in a temporary file that is deleted after the response.
     */
    public static class FileItem {

        private final File file;

        public FileItem(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
