/*
 * Maps CSV columns to ImportedGitProperties by header name, with property editors chosen by
 * property type so text cells convert to Boolean, String, Integer and IntegrationType values.
 */
package com.galdatix.jira.git.csv;

import com.galdatix.jira.git.ImportedGitProperties;
import com.galdatix.jira.git.csv.editors.BooleanPropertyEditor;
import com.galdatix.jira.git.csv.editors.IntegrationTypeEditor;
import com.galdatix.jira.git.csv.editors.StringPropertyEditor;
import com.galdatix.jira.git.integration.IntegrationType;

import java.beans.PropertyEditor;
import java.util.HashMap;
import java.util.Map;

import webwork.util.editor.IntegerObjectEditor;

public class GPEditorsMappingStrategy extends HeaderColumnNameMappingStrategy<ImportedGitProperties> {

    /**
     * Keyed by exact property type; the superclass attaches these editors to matching bean
     * properties when it loads the descriptors.
     */
    private static final Map<Class<?>, Class<? extends PropertyEditor>> editorsMap = createEditorsMap();

    private static Map<Class<?>, Class<? extends PropertyEditor>> createEditorsMap() {
        Map<Class<?>, Class<? extends PropertyEditor>> map = new HashMap<Class<?>, Class<? extends PropertyEditor>>();
        map.put(Boolean.class, BooleanPropertyEditor.class);
        map.put(String.class, StringPropertyEditor.class);
        // an empty Integer column (no SSH key, no tracked folder) reads back as null
        map.put(Integer.class, IntegerObjectEditor.class);
        map.put(IntegrationType.class, IntegrationTypeEditor.class);
        return map;
    }

    public GPEditorsMappingStrategy() {
        super(editorsMap);
        // Sets the bean class whose properties the header names are matched against.
        this.setType(ImportedGitProperties.class);
    }
}
