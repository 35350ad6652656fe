// Stand-in for Jira's issue and project pages and top menus: renders the add-on's tab panels, web panels and menu links.
package jirahost;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.issuetabpanel.StubIssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.StubProjectTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.jira.project.browse.StubBrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.StubPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.StubI18nHelper;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

/**
 * {@code /browse/KEY}: the issue's status, the add-on's custom fields rendered with their type's view template,
 * its comments and work log, then the issue's tab panels that show (all, or the one named by
 * {@code ?page=<complete key>}) with their actions, then the web panels of the issue page whose conditions hold.
 * {@code /projects/KEY}: the project tab panels that show, the sidebar items of the project-centric view whose
 * conditions hold, and the web panel whose location is {@code ?selectedItem=}.
 * {@code /menu/LOCATION}: a top navigation menu's drop-down (see {@link #menu}).
 * Each module is written as {@code <div id="module-key">...</div>}; one that fails shows its error there.
 */
public class PanelPages extends HttpServlet {

    private static final Logger log = Logger.getLogger(PanelPages.class);
    private static final String[] ISSUE_LOCATIONS = {"atl.jira.view.issue.right.context", "atl.gh.issue.details.tab"};
    private static final String PROJECT_SIDEBAR = "jira.project.sidebar.plugins.navigation";

    private final Components components;
    private final Descriptor descriptor;
    private final JiraHost host;

    public PanelPages(Components components, Descriptor descriptor, JiraHost host) {
        this.components = components;
        this.descriptor = descriptor;
        this.host = host;
    }

    /** The host's hook: serves the issue and project pages. */
    public static void addTo(ServletContextHandler context, Components components, Descriptor descriptor, JiraHost host) throws Exception {
        ServletHolder holder = new ServletHolder(new PanelPages(components, descriptor, host));
        context.addServlet(holder, "/browse/*");
        context.addServlet(holder, "/projects/*");
        context.addServlet(holder, "/menu/*");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        ApplicationUser user = components.get(JiraAuthenticationContext.class).getLoggedInUser();
        StringBuilder page = new StringBuilder();
        try {
            ActionContext.setContext(new ActionContext());
            ServletActionContext.setContext(request, response, getServletContext(), null);
            ActionContext.setParameters(request.getParameterMap());
            if ("/menu".equals(request.getServletPath())) {
                try {
                    menu(request, key, user, page);
                } catch (Exception e) {
                    throw new IOException("menu " + key + " failed", e);
                }
            } else if ("/browse".equals(request.getServletPath())) {
                Issue issue = components.get(IssueManager.class).getIssueObject(key);
                if (issue == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue " + key);
                    return;
                }
                // like Jira, only a user who may browse the issue's project sees the issue
                if (!components.get(PermissionManager.class).hasPermission(StubPermissionManager.BROWSE, issue, user)) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "No permission to browse " + key);
                    return;
                }
                issuePage(request, issue, user, page);
            } else {
                // Unlike Jira, which shows a project's pages only to a user with browse permission
                // on that project, no permission is checked here.
                Project project = ((StubProjectManager) components.get(ProjectManager.class)).getProjectObjByKey(key);
                if (project == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No project " + key);
                    return;
                }
                projectPage(request, project, user, page);
            }
        } finally {
            ActionContext.setContext(null);
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body>\n" + page + "</body></html>\n");
    }

    private void issuePage(HttpServletRequest request, Issue issue, ApplicationUser user, StringBuilder page) {
        page.append("<div id=\"status\">").append(issue.getStatusObject().getName()).append("</div>\n");
        for (CustomField field : components.get(CustomFieldManager.class).getCustomFieldObjects()) {
            for (Element module : descriptor.modules("customfield-type")) {
                if (field.getCustomFieldType() == null || !host.completeKey(module).equals(field.getCustomFieldType().getKey())) {
                    continue;
                }
                try {
                    Map<String, Object> context = new HashMap<>();
                    context.put("value", field.getValue(issue));
                    context.put("customField", field);
                    context.put("issue", issue);
                    context.put("i18n", i18n());
                    page.append("<div id=\"").append(field.getId()).append("\">").append(field.getName()).append(": ")
                            .append(render(views(module).get("view"), context).trim()).append("</div>\n");
                } catch (Exception | LinkageError e) {
                    failed(page, module, e);
                }
            }
        }
        for (StubIssue.Comment comment : ((StubIssue) issue).getComments()) {
            // The comment body is written as escaped plain text, without the field renderer Jira
            // applies to comments.
            page.append("<div class=\"comment\">").append(comment.author.getDisplayName()).append(": ")
                    .append(StringEscapeUtils.escapeHtml(comment.body)).append("</div>\n");
        }
        // The working day is fixed at 8 hours here, whereas Jira takes hours per day from its time
        // tracking settings.
        JiraDurationUtils.DurationFormatter duration = new JiraDurationUtils.DaysDurationFormatter(BigDecimal.valueOf(8), i18n());
        for (StubIssue.Worklog worklog : ((StubIssue) issue).getWorklogs()) {
            page.append("<div class=\"worklog\">").append(worklog.author.getDisplayName()).append(": ")
                    .append(duration.format(worklog.timeSpentSeconds, Locale.ENGLISH)).append(" ")
                    .append(StringEscapeUtils.escapeHtml(worklog.comment)).append("</div>\n");
        }
        String selected = request.getParameter("page");
        // Jira shows one issue tab at a time; without a page parameter every tab panel that shows
        // is rendered here one after another.
        for (Element module : descriptor.modules("issue-tabpanel")) {
            if (selected != null && !selected.equals(host.completeKey(module))) {
                continue;
            }
            try {
                IssueTabPanel3 panel = (IssueTabPanel3) components.create(Class.forName(module.getAttribute("class")));
                panel.init(new StubIssueTabPanelModuleDescriptor(host.completeKey(module), label(module), views(module), this::render, i18n()));
                if (panel.showPanel(new ShowPanelRequest(issue, user)).isShow()) {
                    StringBuilder html = new StringBuilder();
                    for (IssueAction action : panel.getActions(new GetActionsRequest(issue, user, true)).actions()) {
                        html.append(action.getHtml()).append('\n');
                    }
                    module(page, module, html.toString());
                }
            } catch (Exception | LinkageError e) {
                failed(page, module, e);
            }
        }
        Map<String, Object> context = new HashMap<>();
        context.put("issue", issue);
        context.put("project", issue.getProjectObject());
        context.put("user", user);
        context.put("helper", new JiraHelper(request, issue.getProjectObject(), context));
        for (String location : ISSUE_LOCATIONS) {
            webPanels(location, context, page);
        }
    }

    private void projectPage(HttpServletRequest request, Project project, ApplicationUser user, StringBuilder page) {
        for (Element module : descriptor.modules("project-tabpanel")) {
            try {
                ProjectTabPanel panel = (ProjectTabPanel) components.create(Class.forName(module.getAttribute("class")));
                panel.init(new StubProjectTabPanelModuleDescriptor(host.completeKey(module), label(module), views(module), this::render, i18n()));
                StubBrowseContext browseContext = new StubBrowseContext(project, user);
                if (panel.showPanel(browseContext)) {
                    module(page, module, panel.getHtml(browseContext));
                }
            } catch (Exception | LinkageError e) {
                failed(page, module, e);
            }
        }
        Map<String, Object> context = new HashMap<>();
        context.put("project", project);
        context.put("user", user);
        context.put("helper", new JiraHelper(request, project, context));
        for (Element item : descriptor.modules("web-item")) {
            try {
                if (PROJECT_SIDEBAR.equals(item.getAttribute("section")) && conditionsHold(item, context)) {
                    // Only this one variable is replaced, with the raw key and no encoding; Jira
                    // evaluates a web item's link as a Velocity template against the whole
                    // context.
                    String link = Descriptor.texts(item, "link").get(0).replace("$pathEncodedProjectKey", project.getKey());
                    module(page, item, "<a href=\"" + link + "\">" + label(item) + "</a>");
                }
            } catch (Exception | LinkageError e) {
                failed(page, item, e);
            }
        }
        String selected = request.getParameter("selectedItem");
        if (selected != null) {
            webPanels(selected, context, page);
        }
    }

    /**
     * A top navigation menu as Jira fills its drop-down: the menu's web item's conditions, then each of its
     * sections whose conditions hold, with their web items and the links of their (lazy) link factories.
     */
    private void menu(HttpServletRequest request, String location, ApplicationUser user, StringBuilder page) throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("helper", new JiraHelper(request, null, context));
        for (Element item : descriptor.modules("web-item")) {
            if (location.equals(item.getAttribute("key")) && !conditionsHold(item, context)) {
                return;
            }
        }
        for (Element section : sorted(descriptor.modules("web-section"))) {
            if (!location.equals(section.getAttribute("location")) || !conditionsHold(section, context)) {
                continue;
            }
            String sectionName = location + "/" + section.getAttribute("key");
            StringBuilder links = new StringBuilder();
            for (Element item : sorted(descriptor.modules("web-item"))) {
                if (sectionName.equals(item.getAttribute("section")) && conditionsHold(item, context)) {
                    // The link text is written exactly as the descriptor has it; Jira would first
                    // evaluate it as a Velocity template against the context.
                    links.append("<a href=\"").append(Descriptor.texts(item, "link").get(0)).append("\">").append(label(item)).append("</a>\n");
                }
            }
            for (Element module : descriptor.modules("simple-link-factory")) {
                if (sectionName.equals(module.getAttribute("section"))) {
                    SimpleLinkFactory factory = (SimpleLinkFactory) components.create(Class.forName(module.getAttribute("class")));
                    factory.init(new SimpleLinkFactoryModuleDescriptor(host.completeKey(module), sectionName, 0));
                    for (SimpleLink link : factory.getLinks(user, new HashMap<>(context))) {
                        links.append("<a href=\"").append(link.getUrl()).append("\">").append(link.getLabel()).append("</a>\n");
                    }
                }
            }
            module(page, section, links.toString());
        }
    }

    private static List<Element> sorted(List<Element> modules) {
        List<Element> result = new ArrayList<>(modules);
        result.sort(Comparator.comparingInt(module -> module.getAttribute("weight").isEmpty() ? 0 : Integer.parseInt(module.getAttribute("weight"))));
        return result;
    }

    /** The web panels of a location, by weight, each with its conditions, context provider and view. */
    private void webPanels(String location, Map<String, Object> context, StringBuilder page) {
        for (Element module : descriptor.modules("web-panel")) {
            if (!location.equals(module.getAttribute("location"))) {
                continue;
            }
            try {
                Map<String, Object> panelContext = new HashMap<>(context);
                if (!conditionsHold(module, panelContext)) {
                    continue;
                }
                for (Element provider : Descriptor.children(module, "context-provider")) {
                    ContextProvider contextProvider = (ContextProvider) components.create(Class.forName(provider.getAttribute("class")));
                    contextProvider.init(params(provider));
                    panelContext.putAll(contextProvider.getContextMap(panelContext));
                }
                panelContext.putIfAbsent("i18n", i18n());
                module(page, module, render(Descriptor.velocityResource(module, "view"), panelContext));
            } catch (Exception | LinkageError e) {
                failed(page, module, e);
            }
        }
    }

    private boolean conditionsHold(Element module, Map<String, Object> context) throws Exception {
        for (Element element : Descriptor.children(module, "condition")) {
            Condition condition = (Condition) components.create(Class.forName(element.getAttribute("class")));
            condition.init(params(element));
            if (condition.shouldDisplay(context) == "true".equals(element.getAttribute("invert"))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new HashMap<>();
        for (Element param : Descriptor.children(element, "param")) {
            params.put(param.getAttribute("name"), param.getAttribute("value"));
        }
        return params;
    }

    private static Map<String, String> views(Element module) {
        Map<String, String> views = new HashMap<>();
        for (Element resource : Descriptor.children(module, "resource")) {
            if ("velocity".equals(resource.getAttribute("type"))) {
                views.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
        }
        return views;
    }

    private String label(Element module) {
        for (Element label : Descriptor.children(module, "label")) {
            return i18n().getText(label.getAttribute("key"));
        }
        return module.getAttribute("name");
    }

    private I18nHelper i18n() {
        // A new helper is made on each call and is given no user or locale; Jira's helper follows
        // the logged-in user's locale.
        return new StubI18nHelper();
    }

    private String render(String location, Map<String, Object> params) {
        StringWriter out = new StringWriter();
        try {
            components.get(TemplateRenderer.class).render(location, params, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static void module(StringBuilder page, Element module, String html) {
        page.append("<div id=\"").append(module.getAttribute("key")).append("\">\n").append(html).append("</div>\n");
    }

    private static void failed(StringBuilder page, Element module, Throwable e) {
        log.error("module " + module.getAttribute("key") + " failed", e);
        module(page, module, "<p class=\"error\">" + e + "</p>\n");
    }
}
