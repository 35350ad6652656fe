// Stand-in for Jira's JiraDataTypes: the data types a JQL clause can take.
package com.atlassian.jira;

import java.util.Collections;
import java.util.Set;

public final class JiraDataTypes {

    /**
     * Only TEXT and ALL exist here, while Jira also defines DATE, USER, ISSUE and others.
     */
    public static final JiraDataType TEXT = new JiraDataType(String.class);
    public static final JiraDataType ALL = new JiraDataType(Object.class);

    private JiraDataTypes() {
    }

    /** A data type: the Java types its values may have. */
    public static final class JiraDataType {
        private final Set<Class<?>> types;

        public JiraDataType(Class<?> type) {
            this.types = Collections.<Class<?>>singleton(type);
        }

        public Set<Class<?>> getTypes() {
            return types;
        }

        @Override
        public String toString() {
            return "JiraDataType" + types;
        }
    }
}
