/*
 * Parses CSV rows into beans like the opencsv base class, but wraps any failure in a
 * CsvToBeanParseException whose text names the CSV line where it happened.
 */
package com.galdatix.jira.git.csv;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import java.util.ArrayList;
import java.util.List;

public class CsvToBean<T> extends au.com.bytecode.opencsv.bean.CsvToBean<T> { 

    /**
     * Parses all lines into beans; on failure reports the line number
     * where the error occurred.
     */
    @Override
    public List<T> parse(MappingStrategy<T> mapper, CSVReader csv) {
        int lineNumber = 1;
        try {
            mapper.captureHeader(csv);
            List<T> list = new ArrayList<T>();
            String[] line;
            while (null != (line = csv.readNext())) {
                lineNumber++;
                T obj = processLine(mapper, line);
                list.add(obj);
            }
            return list;
        } catch (Exception e) {
            Throwable messaged = e;
            // Walks down the cause chain to the first throwable that carries a message.
            while (messaged.getMessage() == null && messaged.getCause() != null) {
                messaged = messaged.getCause();                
            }
            throw new CsvToBeanParseException("Parse exception at line " + lineNumber + ": " + messaged.getMessage());    
        }
    }
}
