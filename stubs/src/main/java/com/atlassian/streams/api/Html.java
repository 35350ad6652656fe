// Stand-in for com.atlassian.streams.api.Html: a piece of HTML.
package com.atlassian.streams.api;

public final class Html {
    private final String value;

    public Html(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Html && java.util.Objects.equals(value, ((Html) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
