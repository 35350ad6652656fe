// Stand-in for Jira itself: loads the add-on from its descriptor, starts it and serves it on 127.0.0.1.
package jirahost;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import net.java.ao.RawEntity;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.StubActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.StubApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.config.util.StubJiraHome;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.StubCustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.StubI18nHelperBeanFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.StubPlugin;
import com.atlassian.plugin.StubPluginAccessor;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParamProvider;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * Settings (system properties): {@code jira.port} (default 2990), {@code jira.home} (default target/jira-home),
 * {@code jira.data} (the users, projects and issues; default stubs/data/jira-data.json).
 */
public class JiraHost {

    private static final Logger log = Logger.getLogger(JiraHost.class);

    private final Components components = new Components();
    private final File home;
    private Descriptor descriptor;
    private Server server;

    public JiraHost(File home) {
        this.home = home;
    }

    public static void main(String[] args) throws Exception {
        JiraHost host = new JiraHost(new File(System.getProperty("jira.home", "target/jira-home")));
        host.start(Integer.getInteger("jira.port", 2990));
        // like Jira's shutdown, the add-on is stopped (its components destroyed) when the JVM ends
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                log.error("stop failed", e);
            }
        }));
        log.info("Jira stand-in serving on http://127.0.0.1:" + host.port());
        host.server.join();
    }

    public Components components() {
        return components;
    }

    public Descriptor descriptor() {
        return descriptor;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Loads the add-on, runs its lifecycle and serves it; port 0 takes a free one. */
    public void start(int port) throws Exception {
        ((StubJiraHome) components.get(JiraHome.class)).setHome(home);
        ComponentAccessor.setComponentLookup(components::get);
        components.bind(I18nHelper.BeanFactory.class, StubI18nHelperBeanFactory.class);
        JiraData.load(new File(System.getProperty("jira.data", "stubs/data/jira-data.json")), components);
        descriptor = new Descriptor("atlassian-plugin.xml");
        components.put(JiraHost.class, this);
        for (Element component : descriptor.modules("component")) {
            try {
                Class<?> implementation = Class.forName(component.getAttribute("class"));
                for (String type : Descriptor.texts(component, "interface")) {
                    components.bind(Class.forName(type), implementation);
                }
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                log.error("component " + component.getAttribute("key") + " is disabled: " + e);
            }
        }
        migrateActiveObjects();
        // like Jira, a module that fails is disabled and the rest of the add-on goes on
        List<Object> started = new ArrayList<>();
        for (Element component : descriptor.modules("component")) {
            try {
                started.add(components.get(Class.forName(component.getAttribute("class"))));
            } catch (Exception | LinkageError e) {
                log.error("component " + component.getAttribute("key") + " is disabled", e);
            }
        }
        for (Object component : started) {
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
        }
        registerCustomFields();
        MailQueueFlushJob.schedule(components);
        StubPlugin plugin = new StubPlugin(descriptor.pluginKey(), descriptor.pluginName(), descriptor.pluginVersion());
        ((StubPluginAccessor) components.get(PluginAccessor.class)).addPlugin(plugin);
        components.get(EventPublisher.class).publish(new PluginEnabledEvent(plugin));
        for (Object component : started) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStart();
            }
        }
        List<PluginUpgradeTask> upgradeTasks = new ArrayList<>();
        for (Object component : started) {
            if (component instanceof PluginUpgradeTask) {
                upgradeTasks.add((PluginUpgradeTask) component);
            }
        }
        // like SAL, after the add-on has started, only the tasks newer than the build number stored by an earlier start run
        upgradeTasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        File buildNumber = new File(components.get(JiraHome.class).getDataDirectory(), descriptor.pluginKey() + ".build");
        // SAL keeps the last build number it ran in the add-on's plugin settings; here it lives in
        // a file named after the plugin key in the Jira home's data directory, so deleting that
        // file makes every upgrade task run again on the next start.
        int done = buildNumber.isFile() ? Integer.parseInt(Files.readString(buildNumber.toPath()).trim()) : 0;
        for (PluginUpgradeTask task : upgradeTasks) {
            if (task.getBuildNumber() > done) {
                task.doUpgrade();
                done = task.getBuildNumber();
                Files.writeString(buildNumber.toPath(), String.valueOf(done));
            }
        }
        serve(port);
    }

    /** The descriptor's AO upgrade tasks in model-version order, then its entities. */
    @SuppressWarnings("unchecked")
    private void migrateActiveObjects() throws Exception {
        StubActiveObjects activeObjects = (StubActiveObjects) components.get(ActiveObjects.class);
        for (Element ao : descriptor.modules("ao")) {
            List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
            for (String task : Descriptor.texts(ao, "upgradeTask")) {
                try {
                    tasks.add((ActiveObjectsUpgradeTask) components.create(Class.forName(task)));
                } catch (Exception | LinkageError e) {
                    log.error("AO upgrade task " + task + " is disabled", e);
                }
            }
            activeObjects.upgrade(tasks);
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
            for (String entity : Descriptor.texts(ao, "entity")) {
                entities.add((Class<? extends RawEntity<?>>) Class.forName(entity));
            }
            activeObjects.migrate(entities.toArray(new Class[0]));
        }
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        for (Object component : components.all()) {
            if (component instanceof DisposableBean) {
                ((DisposableBean) component).destroy();
            }
        }
        ((StubActiveObjects) components.get(ActiveObjects.class)).getEntityManager().getProvider().dispose();
    }

    /** The descriptor's custom field types and searchers, known to the custom field manager by complete key. */
    private void registerCustomFields() {
        StubCustomFieldManager customFields = (StubCustomFieldManager) components.get(CustomFieldManager.class);
        for (Element module : descriptor.modules("customfield-type")) {
            try {
                CustomFieldType type = (CustomFieldType) components.create(Class.forName(module.getAttribute("class")));
                type.init(new CustomFieldTypeModuleDescriptor(completeKey(module), module.getAttribute("name")));
                customFields.addCustomFieldType(type);
            } catch (Exception | LinkageError e) {
                log.error("custom field type " + module.getAttribute("key") + " is disabled", e);
            }
        }
        for (Element module : descriptor.modules("customfield-searcher")) {
            try {
                CustomFieldSearcher searcher = (CustomFieldSearcher) components.create(Class.forName(module.getAttribute("class")));
                searcher.init(new CustomFieldSearcherModuleDescriptor(completeKey(module), module.getAttribute("name")));
                customFields.addCustomFieldSearcher(completeKey(module), searcher);
            } catch (Exception | LinkageError e) {
                log.error("custom field searcher " + module.getAttribute("key") + " is disabled", e);
            }
        }
    }

    public String completeKey(Element module) {
        return descriptor.pluginKey() + ":" + module.getAttribute("key");
    }

    private void serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Unlike Jira, where before-login filters run ahead of the login step, this login filter
        // is mapped first, so every add-on filter, including a before-login one, already sees the
        // request's logged-in user.
        context.addFilter(new FilterHolder(components.get(LoginFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));

        // Only before-login is told apart: Jira also places after-encoding and before-decoration
        // filters at their own points in its chain, but here any location other than before-login
        // is ordered together with the before-dispatch filters.
        List<Element> filters = new ArrayList<>(descriptor.modules("servlet-filter"));
        // before-login filters first, then before-dispatch; by weight within each
        filters.sort(Comparator.comparing((Element filter) -> !"before-login".equals(filter.getAttribute("location")))
                .thenComparingInt(filter -> weight(filter)));
        for (Element filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) components.get(Class.forName(filter.getAttribute("class"))));
            for (String pattern : Descriptor.texts(filter, "url-pattern")) {
                context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element rest : descriptor.modules("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
            config.getSingletons().add(new MultipartFormParamProvider());
            for (String pkg : Descriptor.texts(rest, "package")) {
                for (Class<?> type : classesIn(pkg)) {
                    if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                        try {
                            config.getSingletons().add(components.get(type));
                        } catch (Exception | LinkageError e) {
                            log.error("REST resource " + type.getName() + " is disabled", e);
                        }
                    }
                }
            }
            // Jira also serves each REST module under the version latest; here a module answers
            // only at the version its descriptor declares.
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(new ServletContainer(config)), path);
        }
        for (Element servlet : descriptor.modules("servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) components.get(Class.forName(servlet.getAttribute("class"))));
            for (String pattern : Descriptor.texts(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        // by extension, as Jira maps its webwork servlet: getServletPath() is then /secure/<Alias>.jspa
        context.addServlet(new ServletHolder(new ActionServlet(components, descriptor)), "*.jspa");
        PanelPages.addTo(context, components, descriptor, this);
        context.addServlet(new ServletHolder(new ActivityStreamPage(components, descriptor)), "/plugins/servlet/streams");
        context.addServlet(new ServletHolder(new IssueSearchPage(components)), "/issues/*");
        // every other path: 404, after the filters mapped to it have run
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/");
        server.setHandler(context);
        server.start();
        // Jira's base URL is where it is served (context path "/"), unless the jira.baseurl setting names another
        if (System.getProperty(StubApplicationProperties.BASE_URL) == null) {
            ((StubApplicationProperties) components.get(ApplicationProperties.class)).setBaseUrl("http://127.0.0.1:" + port());
        }
    }

    private static int weight(Element module) {
        String weight = module.getAttribute("weight");
        return weight.isEmpty() ? 100 : Integer.parseInt(weight);
    }

    /** The classes of one package (and its subpackages), from folders or jars on the classpath. */
    static List<Class<?>> classesIn(String pkg) throws Exception {
        List<Class<?>> result = new ArrayList<>();
        String path = pkg.replace('.', '/');
        ClassLoader loader = JiraHost.class.getClassLoader();
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            List<String> names = new ArrayList<>();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(path + "/")) {
                        names.add(name);
                    }
                }
            } else {
                collect(new File(url.toURI()), path, names);
            }
            for (String name : names) {
                if (name.endsWith(".class") && !name.contains("$")) {
                    result.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                }
            }
        }
        return result;
    }

    private static void collect(File folder, String path, List<String> names) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collect(file, path + "/" + file.getName(), names);
                } else {
                    names.add(path + "/" + file.getName());
                }
            }
        }
    }
}
