/*
 * write first asks the mapping strategy for descriptors at indexes 0, 1, 2 and so on until one is
 * null. It then uses that fixed list for the header and for every row, so each row has exactly as
 * many fields as the header. Each value is read by calling the descriptor's getter through
 * reflection and converted with toString.
 */
package com.galdatix.jira.git.csv;

import au.com.bytecode.opencsv.CSVWriter;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes beans as CSV rows, the reverse of CsvToBean: a header row with the property names, then
 * one row a bean. The columns are those of the mapping strategy, by position, from 0 up to the
 * first index without a descriptor. A null value is written as an empty field.
 */
public class BeanToCsv<T> {

    public void write(MappingStrategy<T> mapper, CSVWriter csv, List<? extends T> beans) throws IntrospectionException {
        List<PropertyDescriptor> columns = new ArrayList<PropertyDescriptor>();
        PropertyDescriptor descriptor;
        // Stops at the first gap: descriptors for indexes 0, 1 and 3 give two columns, and index 3
        // is never reached.
        while (null != (descriptor = mapper.findDescriptor(columns.size()))) {
            columns.add(descriptor);
        }

        String[] header = new String[columns.size()];
        for (int i = 0; i < header.length; i++) {
            header[i] = columns.get(i).getName();
        }
        csv.writeNext(header);

        for (T bean : beans) {
            String[] line = new String[columns.size()];
            for (int i = 0; i < line.length; i++) {
                // A failure reading any bean aborts the whole write; rows already passed to
                // writeNext are not taken back.
                line[i] = readValue(columns.get(i), bean);
            }
            csv.writeNext(line);
        }
    }

    private String readValue(PropertyDescriptor descriptor, T bean) throws IntrospectionException {
        Method readMethod = descriptor.getReadMethod();
        // A property with no getter cannot be exported, so it fails here instead of writing an
        // empty field.
        if (readMethod == null) {
            throw new IntrospectionException("No read method for property " + descriptor.getName());
        }
        try {
            Object value = readMethod.invoke(bean);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            IntrospectionException ex = new IntrospectionException("Can't read property " + descriptor.getName() + ": " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }
}
