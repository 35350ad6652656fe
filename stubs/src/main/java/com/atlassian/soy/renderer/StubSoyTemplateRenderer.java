// Stand-in for com.atlassian.soy.renderer.SoyTemplateRenderer: no Soy compiler here; every template renders as empty text.
package com.atlassian.soy.renderer;

import java.util.Map;

public class StubSoyTemplateRenderer implements SoyTemplateRenderer {
    public StubSoyTemplateRenderer() {
    }

    @Override
    public String render(String completeModuleKey, String templateName, Map<String, Object> data) {
        // An unknown module key or template name gives no error here, unlike the real renderer,
        // which throws SoyException.
        return "";
    }
}
