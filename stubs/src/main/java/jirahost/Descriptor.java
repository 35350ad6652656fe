// Stand-in for Jira's plugin loader: reads the add-on's atlassian-plugin.xml.
package jirahost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The modules of the descriptor, by element name, in their order in the file. */
public class Descriptor {

    private final Element root;

    public Descriptor(String resource) throws Exception {
        try (InputStream in = Descriptor.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no " + resource + " on the classpath");
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            root = document.getDocumentElement();
        }
    }

    public String pluginKey() {
        return root.getAttribute("key");
    }

    public String pluginName() {
        return root.getAttribute("name");
    }

    public String pluginVersion() {
        List<String> versions = texts(children(root, "plugin-info").get(0), "version");
        return versions.isEmpty() ? "" : versions.get(0);
    }

    public List<Element> modules(String name) {
        return children(root, name);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static List<String> texts(Element parent, String name) {
        List<String> result = new ArrayList<>();
        for (Element child : children(parent, name)) {
            result.add(child.getTextContent().trim());
        }
        return result;
    }

    /** The location of the first {@code <resource type="velocity" name="...">} of a module. */
    public static String velocityResource(Element module, String name) {
        for (Element resource : children(module, "resource")) {
            if ("velocity".equals(resource.getAttribute("type")) && name.equals(resource.getAttribute("name"))) {
                return resource.getAttribute("location");
            }
        }
        return null;
    }
}
