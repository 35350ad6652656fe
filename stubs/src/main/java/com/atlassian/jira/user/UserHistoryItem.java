// Stand-in for Jira's UserHistoryItem: one entry of a user's recent-items history.
package com.atlassian.jira.user;

public class UserHistoryItem {
    private final Type type;
    private final String entityId;
    private final long lastViewed;

    public UserHistoryItem(Type type, String entityId, long lastViewed) {
        this.type = type;
        this.entityId = entityId;
        this.lastViewed = lastViewed;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The kind of item a history holds, by name. */
    public static class Type {
        private final String name;

        public Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Type && name.equals(((Type) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
