// Stand-in for Jira's database of users, groups, projects, permissions and issues: loads a JSON file into the stand-ins.
package jirahost;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.StubPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.groups.StubGroupManager;
import com.atlassian.jira.user.util.StubUserManager;
import com.atlassian.jira.user.util.UserManager;

/** The file's shape: see stubs/data/jira-data.json. A permission without "project" holds in every project. */
public class JiraData {

    @SuppressWarnings("unchecked")
    public static void load(File file, Components components) throws Exception {
        Map<String, Object> data = new ObjectMapper().readValue(file, Map.class);
        StubUserManager users = (StubUserManager) components.get(UserManager.class);
        StubGroupManager groups = (StubGroupManager) components.get(GroupManager.class);
        StubProjectManager projects = (StubProjectManager) components.get(ProjectManager.class);
        StubPermissionManager permissions = (StubPermissionManager) components.get(PermissionManager.class);
        StubIssueManager issues = (StubIssueManager) components.get(IssueManager.class);
        for (Map<String, Object> user : list(data, "users")) {
            String name = (String) user.get("name");
            users.addUser(name, (String) user.get("displayName"), (String) user.get("email"), (String) user.get("password"));
            for (String group : (List<String>) user.get("groups")) {
                groups.addUserToGroup(name, group);
            }
        }
        for (Map<String, Object> project : list(data, "projects")) {
            projects.addProject((String) project.get("key"), (String) project.get("name"), (String) project.get("lead"));
        }
        for (Map<String, Object> grant : list(data, "permissions")) {
            int permission = StubPermissionManager.class.getField((String) grant.get("permission")).getInt(null);
            if (grant.containsKey("user")) {
                permissions.grantUser((String) grant.get("project"), permission, (String) grant.get("user"));
            } else {
                permissions.grantGroup((String) grant.get("project"), permission, (String) grant.get("group"));
            }
        }
        for (Map<String, Object> issue : list(data, "issues")) {
            issues.createIssue((String) issue.get("project"), (String) issue.get("summary"), (String) issue.get("reporter"));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> data, String name) {
        return data.containsKey(name) ? (List<Map<String, Object>>) data.get(name) : Collections.<Map<String, Object>>emptyList();
    }
}
