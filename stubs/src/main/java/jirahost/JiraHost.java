// Stand-in for Jira itself: loads the add-on from its descriptor, starts it and serves it on 127.0.0.1.
package jirahost;

import java.io.File;
import java.net.JarURLConnection;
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
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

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
        home.mkdirs();
        descriptor = new Descriptor("atlassian-plugin.xml");
        components.put(JiraHost.class, this);
        for (Element component : descriptor.modules("component")) {
            Class<?> implementation = Class.forName(component.getAttribute("class"));
            for (String type : Descriptor.texts(component, "interface")) {
                components.bind(Class.forName(type), implementation);
            }
        }
        for (Element component : descriptor.modules("component")) {
            components.get(Class.forName(component.getAttribute("class")));
        }
        serve(port);
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private void serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");

        List<Element> filters = new ArrayList<>(descriptor.modules("servlet-filter"));
        filters.sort(Comparator.comparingInt(filter -> weight(filter)));
        for (Element filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) components.get(Class.forName(filter.getAttribute("class"))));
            for (String pattern : Descriptor.texts(filter, "url-pattern")) {
                context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element rest : descriptor.modules("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
            for (String pkg : Descriptor.texts(rest, "package")) {
                for (Class<?> type : classesIn(pkg)) {
                    if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                        config.getSingletons().add(components.get(type));
                    }
                }
            }
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(new ServletContainer(config)), path);
        }
        for (Element servlet : descriptor.modules("servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) components.get(Class.forName(servlet.getAttribute("class"))));
            for (String pattern : Descriptor.texts(servlet, "url-pattern")) {
                context.addServlet(holder, pattern);
            }
        }
        server.setHandler(context);
        server.start();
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
