// Stand-in for Jira's webwork dispatcher: runs the add-on's actions at /secure/<alias>.jspa and renders their views.
package jirahost;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.atlassian.templaterenderer.TemplateRenderer;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

/**
 * {@code /secure/Alias.jspa} runs {@code execute()}; {@code /secure/Alias!name.jspa} runs the command
 * {@code doName()}. Request parameters are set on the action's properties first, as webwork sets them. The result names the
 * view of the descriptor's {@code <action>}, a Velocity template rendered with {@code $action} and
 * {@code $i18n}.
 */
public class ActionServlet extends HttpServlet {

    private static final int MAX_UPLOAD_SIZE = 2 * 1024 * 1024;

    private final Components components;
    private final Map<String, Element> actions = new HashMap<>();

    public ActionServlet(Components components, Descriptor descriptor) {
        this.components = components;
        for (Element webwork : descriptor.modules("webwork1")) {
            for (Element group : Descriptor.children(webwork, "actions")) {
                for (Element action : Descriptor.children(group, "action")) {
                    actions.put(action.getAttribute("alias"), action);
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getServletPath().substring(request.getServletPath().lastIndexOf('/') + 1).replaceAll("\\.jspa$", "");
        String command = null;
        if (name.contains("!")) {
            command = name.substring(name.indexOf('!') + 1);
            name = name.substring(0, name.indexOf('!'));
        }
        Element descriptor = actions.get(name);
        if (descriptor == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + name);
            return;
        }
        // like Jira, roles-required="admin" on an <action> lets only administrators (global permission 0) in
        if ("admin".equals(descriptor.getAttribute("roles-required"))
                && !components.get(com.atlassian.jira.security.PermissionManager.class).hasPermission(0,
                        components.get(com.atlassian.jira.security.JiraAuthenticationContext.class).getLoggedInUser())) {
            // Only the value admin is checked; another roles-required value such as sysadmin or
            // use, which Jira also enforces, lets every user through here.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Action " + name + " needs an administrator");
            return;
        }
        try {
            // like Jira's webwork, a multipart form (a file upload) reaches the action through webwork's wrapper
            if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                request = new MultiPartRequestWrapper(request, System.getProperty("java.io.tmpdir"), MAX_UPLOAD_SIZE);
            }
            ActionContext.setContext(new ActionContext());
            ServletActionContext.setContext(request, response, getServletContext(), name);
            ActionContext.setParameters(request.getParameterMap());
            Object action = components.create(Class.forName(descriptor.getAttribute("name")));
            String result = null;
            try {
                // like webwork's parameters factory: an empty value leaves a number property null, one that can't be converted gives "error"
                BeanUtil.setProperties(request.getParameterMap(), action);
            } catch (IllegalArgumentException e) {
                result = Action.ERROR;
            }
            if (result == null) {
                if (command != null) {
                    ((ActionSupport) action).setCommand(command);
                }
                result = ((Action) action).execute();
            }
            if (response.isCommitted() || Action.NONE.equals(result)) {
                return;
            }
            String view = null;
            for (Element candidate : Descriptor.children(descriptor, "view")) {
                if (candidate.getAttribute("name").equals(result)) {
                    view = candidate.getTextContent().trim().replaceFirst("^/", "");
                }
            }
            if (view == null) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result + " of " + name);
                return;
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            context.put("i18n", new com.atlassian.jira.util.StubI18nHelper());
            context.put("req", request);
            StringWriter out = new StringWriter();
            // Every view is rendered as a Velocity template; a JSP view, which Jira's webwork
            // hands to the servlet container, fails here.
            components.get(TemplateRenderer.class).render(view, context, out);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(out.toString());
        } catch (Exception e) {
            throw new IOException("action " + name + " failed", e);
        } finally {
            ActionContext.setContext(null);
        }
    }
}
