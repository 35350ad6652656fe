// Stand-in for com.atlassian.templaterenderer.TemplateRenderer: renders Velocity 1.7 templates loaded from the class path.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.sal.api.message.I18nResolver;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class StubTemplateRenderer implements TemplateRenderer {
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
            velocityContext.put("i18n", i18nResolver);
        }
        try {
            template.merge(velocityContext, writer);
        } catch (RuntimeException e) {
            throw new RenderingException("Cannot render template " + templateName, e);
        }
        writer.flush();
    }
}
