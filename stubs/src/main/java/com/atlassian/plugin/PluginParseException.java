// Stand-in for com.atlassian.plugin.PluginParseException: thrown when a module's configuration can't be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException() {
        super();
    }

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(Throwable cause) {
        super(cause);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
