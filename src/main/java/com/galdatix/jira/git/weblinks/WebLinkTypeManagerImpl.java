/*
 * Loads the available web link types from a classpath properties file once, in the constructor,
 * and then serves them as a fixed, read-only list with lookup by key. getNameByType builds on
 * getByType, which scans the list in file order.
 */
package com.galdatix.jira.git.weblinks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The web link types offered for repository web viewers, read once from /weblinktypes.properties.
 * "types" lists the keys, separated by blanks; each key has key.name and the templates
 * key.view, key.changeset, key.file.added, key.file.modified, key.file.deleted,
 * key.mergerequest and key.branch (placeholders: see LinkFormatRenderer).
 */
public class WebLinkTypeManagerImpl implements WebLinkTypeManager {
    private static final Logger log = Logger.getLogger(WebLinkTypeManagerImpl.class);

    public static final String PROPERTIES_FILE_NAME = "/weblinktypes.properties";

    private final List<WebLinkType> webLinkTypes;

    public WebLinkTypeManagerImpl() {
        // Because loading happens once at construction, a changed file is seen only by a new
        // instance. The list is wrapped so callers cannot modify it.
        this.webLinkTypes = Collections.unmodifiableList(loadWebLinkTypes());
    }

    private List<WebLinkType> loadWebLinkTypes() {
        List<WebLinkType> result = new ArrayList<WebLinkType>();
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream(PROPERTIES_FILE_NAME)) {
            // A missing file gives an empty list and a warning; a read error gives an empty list
            // and an error log.
            if (in == null) {
                log.warn("No " + PROPERTIES_FILE_NAME + " found: no web link types are available.");
                return result;
            }
            properties.load(in);
        } catch (IOException e) {
            log.error("Can't read " + PROPERTIES_FILE_NAME, e);
            return result;
        }

        // Trimming first keeps split from producing an empty leading key when the list starts with
        // blanks.
        String types = properties.getProperty("types", "").trim();
        if (types.isEmpty()) {
            return result;
        }
        for (String key : types.split("\\s+")) {
            // A type without key.name shows its key as its name, and missing templates stay null.
            // A key listed twice gives two entries.
            result.add(new WebLinkType(key,
                    properties.getProperty(key + ".name", key),
                    properties.getProperty(key + ".view"),
                    properties.getProperty(key + ".changeset"),
                    properties.getProperty(key + ".file.added"),
                    properties.getProperty(key + ".file.modified"),
                    properties.getProperty(key + ".file.deleted"),
                    properties.getProperty(key + ".mergerequest"),
                    properties.getProperty(key + ".branch")));
        }
        return result;
    }

    @Override
    public List<WebLinkType> getWebLinkTypes() {
        return webLinkTypes;
    }

    /**
     * The display name of the type, or null for an unknown type.
     */
    @Override
    public String getNameByType(String type) {
        WebLinkType webLinkType = getByType(type);
        return webLinkType != null ? webLinkType.getName() : null;
    }

    @Override
    public WebLinkType getByType(String type) {
        if (type == null) {
            return null;
        }
        // A linear scan with an exact, case-sensitive match; the first entry with the key wins.
        for (WebLinkType webLinkType : webLinkTypes) {
            if (type.equals(webLinkType.getKey())) {
                return webLinkType;
            }
        }
        return null;
    }
}
