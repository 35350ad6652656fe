// Stand-in for Jira's JiraHelper: the request, project and context parameters of a web fragment.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {

    private final HttpServletRequest request;
    private final Project project;
    private final Map<String, Object> contextParams;

    public JiraHelper(HttpServletRequest request, Project project, Map<String, Object> contextParams) {
        this.request = request;
        this.project = project;
        this.contextParams = contextParams == null ? new HashMap<String, Object>() : contextParams;
    }

    public JiraHelper() {
        this(null, null, Collections.<String, Object>emptyMap());
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Project getProject() {
        return project;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
