/*
 * Converts CSV text into a Boolean, accepting "true" or "false" in any letter case; empty or null
 * text yields a null value and any other text is rejected with an exception.
 */
package com.galdatix.jira.git.csv.editors;

import org.apache.commons.lang.StringUtils;

import webwork.util.editor.BooleanObjectEditor;

public class BooleanPropertyEditor extends BooleanObjectEditor {
    private static final String ERROR_TEMPLATE = "\"%s\" corresponds to neither TRUE nor FALSE";

    @Override
    public void setAsText(String text) {
        if (StringUtils.isEmpty(text)) {
            setValue(null);
            return;
        }
        final String uppercase = text.toUpperCase();
        if (uppercase.equals("TRUE")) {
            setValue(Boolean.TRUE);
        } else if (uppercase.equals("FALSE")) {
            setValue(Boolean.FALSE);
        } else {
            // The message quotes the text as given, not the uppercased copy, e.g. "Yes" gives
            // "Yes" corresponds to neither TRUE nor FALSE.
            throw new NumberFormatException(String.format(ERROR_TEMPLATE, text));
        }
    }

}
