// Stand-in for com.atlassian.templaterenderer.TemplateRenderer: renders Velocity 1.7 templates loaded from the class path.
// Like Jira's renderer it HTML-encodes each inserted reference, except one whose name ends in "Html", a value returned
// by a method annotated @HtmlSafe, and $i18n.getText(...).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.apache.velocity.util.introspection.Info;
import org.apache.velocity.util.introspection.UberspectImpl;
import org.apache.velocity.util.introspection.VelMethod;
import org.apache.velocity.util.introspection.VelPropertyGet;

public class StubTemplateRenderer implements TemplateRenderer {
    /** The values that @HtmlSafe methods returned while the current template renders. */
    private static final ThreadLocal<Set<Object>> HTML_SAFE_VALUES = new ThreadLocal<Set<Object>>();

    private final VelocityEngine engine;
    private final I18nResolver i18nResolver;

    public StubTemplateRenderer(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        engine = new VelocityEngine();
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("classpath.resource.loader.cache", "true");
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
        engine.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, HtmlSafeUberspect.class.getName());
        engine.setProperty(RuntimeConstants.EVENTHANDLER_REFERENCEINSERTION, HtmlEncoder.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Writer writer) throws RenderingException, IOException {
        render(templateName, Collections.<String, Object>emptyMap(), writer);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        Template template;
        try {
            template = engine.getTemplate(templateName, "UTF-8");
        } catch (Exception e) {
            throw new RenderingException("Cannot load template " + templateName, e);
        }
        VelocityContext velocityContext = new VelocityContext(new HashMap<String, Object>(context == null ? Collections.<String, Object>emptyMap() : context));
        // like the host's renderer, $i18n is there unless the caller gives its own
        if (!velocityContext.containsKey("i18n")) {
            // Unlike the library's renderer, which fills the context with further helpers from its
            // context factory, this stub adds only $i18n.
            velocityContext.put("i18n", i18nResolver);
        }
        Set<Object> outer = HTML_SAFE_VALUES.get();
        HTML_SAFE_VALUES.set(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        try {
            template.merge(velocityContext, writer);
        } catch (RuntimeException e) {
            throw new RenderingException("Cannot render template " + templateName, e);
        } finally {
            HTML_SAFE_VALUES.set(outer);
        }
        writer.flush();
    }

    /** Notes the values that methods annotated @HtmlSafe return. */
    public static class HtmlSafeUberspect extends UberspectImpl {
        @Override
        public VelMethod getMethod(Object obj, String methodName, Object[] args, Info info) throws Exception {
            final VelMethod method = super.getMethod(obj, methodName, args, info);
            if (method == null || !isHtmlSafe(obj, methodName, args)) {
                return method;
            }
            return new VelMethod() {
                public Object invoke(Object o, Object[] params) throws Exception {
                    return htmlSafe(method.invoke(o, params));
                }

                public boolean isCacheable() {
                    return method.isCacheable();
                }

                public String getMethodName() {
                    return method.getMethodName();
                }

                public Class getReturnType() {
                    return method.getReturnType();
                }
            };
        }

        @Override
        public VelPropertyGet getPropertyGet(Object obj, String identifier, Info info) throws Exception {
            final VelPropertyGet getter = super.getPropertyGet(obj, identifier, info);
            if (getter == null || !isHtmlSafe(obj, getter.getMethodName(), new Object[0])) {
                return getter;
            }
            return new VelPropertyGet() {
                public Object invoke(Object o) throws Exception {
                    return htmlSafe(getter.invoke(o));
                }

                public boolean isCacheable() {
                    return getter.isCacheable();
                }

                public String getMethodName() {
                    return getter.getMethodName();
                }
            };
        }

        private boolean isHtmlSafe(Object obj, String methodName, Object[] args) {
            // a map's get(key) has no method of the property's name
            Method method = introspector.getMethod(obj.getClass(), methodName, args);
            return method != null && method.isAnnotationPresent(HtmlSafe.class);
        }

        private static Object htmlSafe(Object value) {
            if (value != null) {
                HTML_SAFE_VALUES.get().add(value);
            }
            return value;
        }
    }

    /** HTML-encodes an inserted reference unless its name ends in "Html", its value is HTML-safe or it is $i18n.getText(...). */
    public static class HtmlEncoder implements ReferenceInsertionEventHandler {
        public Object referenceInsert(String reference, Object value) {
            if (value == null || HTML_SAFE_VALUES.get().contains(value)) {
                return value;
            }
            // the reference's root and its last name, method arguments and brackets left out
            String name = reference.replaceAll("^\\$!?\\{?|\\}$", "");
            int depth = 0;
            int lastDot = -1;
            int end = name.length();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c == '(' || c == '[') {
                    if (depth++ == 0 && end == name.length()) {
                        end = i;
                    }
                } else if (c == ')' || c == ']') {
                    depth--;
                } else if (c == '.' && depth == 0) {
                    lastDot = i;
                    end = name.length();
                }
            }
            String last = name.substring(lastDot + 1, end).toLowerCase();
            if (last.endsWith("html") || (name.startsWith("i18n.") && lastDot == 4 && last.equals("gettext"))) {
                return value;
            }
            return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }
    }
}
