// Stand-in for com.atlassian.soy.renderer.SoyClientFunction: a Soy function compiled to JavaScript.
package com.atlassian.soy.renderer;

import java.util.Set;

public interface SoyClientFunction {
    String getName();

    Set<Integer> validArgSizes();

    JsExpression generate(JsExpression... args);
}
