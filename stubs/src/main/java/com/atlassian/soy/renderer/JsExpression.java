// Stand-in for com.atlassian.soy.renderer.JsExpression: a piece of JavaScript source produced by a Soy function.
package com.atlassian.soy.renderer;

public class JsExpression {
    private final String text;

    public JsExpression(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
