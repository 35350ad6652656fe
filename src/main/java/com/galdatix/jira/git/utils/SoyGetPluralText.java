/*
 * Soy client function that turns getPluralText(key, n) in templates into a call to the client-side
 * bbb.gp.i18n.getPluralText.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.soy.renderer.JsExpression;
import com.atlassian.soy.renderer.SoyClientFunction;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SoyGetPluralText implements SoyClientFunction {

	@Override
	public String getName() {
		return "getPluralText";
	}

	@Override
	public Set<Integer> validArgSizes() {
		// Templates must pass exactly two arguments: the key and the count.
		return ImmutableSet.of(2);
	}

    @Override
    public JsExpression generate(JsExpression... args) {
        String key = args[0].getText();
        String n = args[1].getText();

        // The argument expressions are inserted as written, so ('x', count) becomes
        // bbb.gp.i18n.getPluralText('x', count).
        return new JsExpression(String.format("bbb.gp.i18n.getPluralText(%s, %s)", key, n));
    }
}
