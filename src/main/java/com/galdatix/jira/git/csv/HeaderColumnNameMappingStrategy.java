/*
 * Extends opencsv's header-name mapping so a caller-supplied table of property editors is attached
 * to bean properties by type, and exposes the header row read from the file.
 */
package com.galdatix.jira.git.csv;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HeaderColumnNameMappingStrategy<T> extends au.com.bytecode.opencsv.bean.HeaderColumnNameMappingStrategy<T> {
    private final Map<Class<?>, Class<? extends PropertyEditor>> editorsMap;

    public HeaderColumnNameMappingStrategy(Map<Class<?>, Class<? extends PropertyEditor>> editorsMap) {
        this.editorsMap = editorsMap;
    }

    @Override
    protected Map<String, PropertyDescriptor> loadDescriptorMap(Class<T> cls) throws IntrospectionException {
        Map<String, PropertyDescriptor> map = super.loadDescriptorMap(cls);

        for (PropertyDescriptor descriptor : map.values()) {
            // Lookup uses the exact declared type, so a primitive boolean or int property gets no
            // editor from Boolean.class or Integer.class keys.
            Class<? extends PropertyEditor> editorClass = editorsMap.get(descriptor.getPropertyType());
            if (editorClass != null) {
                descriptor.setPropertyEditorClass(editorClass);
            }
        }

        return map;
    }

    public List<String> getHeaders() {
        // Fixed-size list backed by the header array read by captureHeader.
        return Arrays.asList(header);
    }
}
