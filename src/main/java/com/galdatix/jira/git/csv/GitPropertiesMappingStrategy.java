/*
 * Maps CSV columns to GProperties by position rather than by header name. The constructor builds a
 * fixed index-to-property table, captureHeader discards the first row, and each later row fills a
 * new GitProperties bean column by column through findDescriptor. The column order in the file
 * must therefore match the order of the put calls exactly.
 */
package com.galdatix.jira.git.csv;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import com.google.common.collect.ImmutableMap;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.ImportedGitProperties;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Map;

public class GitPropertiesMappingStrategy implements MappingStrategy<GProperties> {

    /**
     * Column index to property descriptor; indices run from 0 to 31, and any other index returns
     * null from findDescriptor.
     */
    Map<Integer, PropertyDescriptor> properties;

    /**
     * Creating the strategy throws IntrospectionException if any named property lacks its
     * accessors on the given class, so a renamed getter or setter fails here rather than during
     * parsing.
     */
    public GitPropertiesMappingStrategy() throws IntrospectionException {
        // The position of each put is its column index, e.g. id is column 0 and integrationType
        // column 24.
        this.properties = new Builder()
                .put("id", GProperties.class)
                .put("root", GProperties.class)
                .put("origin", GProperties.class)
                .put("displayName", GProperties.class)
                .put("enableFetches", GProperties.class)
                .put("revisionIndexing", GProperties.class)
                .put("revisionCacheSize", GProperties.class)
                .put("mainBranch", GProperties.class)
                .put("username", GProperties.class)
                .put("password", GProperties.class)
                .put("pat", GProperties.class)
                .put("gitViewerEnabled", GProperties.class)
                .put("projectMapping", ImportedGitProperties.class)
                .put("smartCommitsEnabled", GProperties.class)
                .put("sendCommitEmails", GProperties.class)
                .put("maxMinsToCommitEmail", GProperties.class)
                .put("changesetFormat", GProperties.class)
                .put("fileAddedFormat", GProperties.class)
                .put("fileModifiedFormat", GProperties.class)
                .put("fileDeletedFormat", GProperties.class)
                .put("disabled", GProperties.class)
                .put("hosted", GProperties.class)
                .put("tagsFilter", GProperties.class)
                .put("requireUserPat", GProperties.class)
                .put("integrationType", ImportedGitProperties.class, "getIntegrationTypeFromCsv",
                        "setIntegrationTypeToCsv")
                .put("trackedFolderId", GProperties.class)
                .put("delete", ImportedGitProperties.class)
                .put("sshKeyId", GProperties.class)
                .put("sourcesDiffViewEnabled", GProperties.class)
                .put("limitGitData", GProperties.class)
                .put("gitLabScanQueryParams", GProperties.class)
                .put("tfsCollection", GProperties.class)
                .build();
    }

    @Override
    public PropertyDescriptor findDescriptor(int i) throws IntrospectionException {
        return properties.get(i);
    }

    @Override
    public GProperties createBean() throws InstantiationException, IllegalAccessException {
        return new GitProperties();
    }

    @Override
    public void captureHeader(CSVReader reader) throws IOException {
        // Reads and drops the header row; no header name is used.
        reader.readNext();
    }

    /**
     * Assigns consecutive integer keys from 0 in call order; since every key is new,
     * ImmutableMap.Builder never sees a duplicate key when building.
     */
    private static class Builder {
        ImmutableMap.Builder<Integer, PropertyDescriptor> builder = ImmutableMap.builder();
        int counter;

        public Builder put(String name, Class cla) throws IntrospectionException {
            builder.put(counter, new PropertyDescriptor(name, cla));
            counter++;
            return this;
        }

        /**
         * Names the read and write methods explicitly, for properties whose accessors don't follow
         * the get/set naming of the property.
         */
        public Builder put(String name, Class cla, String readMethodName, String writeMethodName)
                throws IntrospectionException {
            builder.put(counter, new PropertyDescriptor(name, cla, readMethodName, writeMethodName));
            counter++;
            return this;
        }

        public ImmutableMap<Integer, PropertyDescriptor> build() {
            return builder.build();
        }
    }

}
