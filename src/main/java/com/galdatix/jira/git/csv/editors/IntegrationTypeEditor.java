/*
 * Turns CSV text into an IntegrationType constant by uppercasing it and looking it up by name,
 * storing null for empty or null text.
 */
package com.galdatix.jira.git.csv.editors;

import com.galdatix.jira.git.integration.IntegrationType;

import org.apache.commons.lang.StringUtils;

import webwork.util.editor.BooleanObjectEditor;

public class IntegrationTypeEditor extends BooleanObjectEditor {
    @Override
    public void setAsText(String text) {
        if (StringUtils.isEmpty(text)) {
            setValue(null);
            return;
        }
        final String uppercase = text.toUpperCase();
        // Enum.valueOf throws IllegalArgumentException when the uppercased text names no constant.
        final IntegrationType type = IntegrationType.valueOf(uppercase);

        setValue(type);
    }
}
