/*
 * Maps empty or null CSV text to a null value and hands any other text to the inherited
 * StringEditor conversion.
 */
package com.galdatix.jira.git.csv.editors;

import org.apache.commons.lang.StringUtils;

import webwork.util.editor.StringEditor;

public class StringPropertyEditor extends StringEditor {
    @Override
    public void setAsText(String text) {
        if (StringUtils.isEmpty(text)) {
            setValue(null);
            return;
        }
        super.setAsText(text);
    }
}
