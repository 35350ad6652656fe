// Stand-in for com.atlassian.soy.renderer.SoyTemplateRenderer: renders a Soy template of a web-resource module.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    String render(String completeModuleKey, String templateName, Map<String, Object> data);
}
