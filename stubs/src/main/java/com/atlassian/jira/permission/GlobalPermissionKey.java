// Stand-in for Jira's GlobalPermissionKey: names a global permission.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {
    /**
     * Only these two keys exist here and there is no of() factory, unlike Jira's
     * GlobalPermissionKey.
     */
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
