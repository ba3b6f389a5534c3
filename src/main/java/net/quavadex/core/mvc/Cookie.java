/*
 * Holds one cookie's attributes as a mutable bean. Because equality ignores value, maxAge and the
 * flags, a HashSet keeps only one of two cookies with the same name, domain and path even if their
 * values differ.
 */
package net.quavadex.core.mvc;

import java.util.Objects;

/**
 * A cookie to send with the response. Two cookies are equal when name, domain and path are.
 */
public class Cookie {

    private String name;
    private String value;
    private String domain;
    private String path;
    // -1: session cookie, 0: delete it
    private int maxAge = -1;
    private boolean httpOnly;
    private boolean secure;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Cookie)) {
            return false;
        }
        Cookie other = (Cookie) obj;
        // Objects.equals treats two nulls as equal, so cookies with the same name and no domain or
        // path are equal.
        return Objects.equals(name, other.name) && Objects.equals(domain, other.domain)
                && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. Changing name, domain or path after
        // the cookie is put in a hash set or map leaves the entry under its old hash.
        return Objects.hash(name, domain, path);
    }
}
