/*
 * Builds a list of repository settings from an optional classpath properties file. The file is
 * loaded once into a Properties object. Numbered key groups are then read in order until one lacks
 * a root, and each group becomes a GitProperties with defaults applied. The private helpers trim
 * every value, and the boolean and number helpers turn empty text into null.
 */
package com.galdatix.jira.git.utils;

import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.GitPropertyKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads repositories predefined in the classpath file gitplugin.properties. The first repository
 * uses the plain GitPropertyKey keys (git.root, git.origin, git.display.name, ...), the next ones
 * the same keys with a suffix ".1", ".2", ... The list ends at the first suffix without git.root.
 */
public class GPropertiesLoader {
    private static final Logger log = Logger.getLogger(GPropertiesLoader.class);

    public static final String PROPERTIES_FILE_NAME = "/gitplugin.properties";

    private GPropertiesLoader() {
    }

    /**
     * The repositories of the file, with defaults filled in; empty when there is no file.
     */
    public static List<GitProperties> getGitProperties() {
        List<GitProperties> result = new ArrayList<GitProperties>();
        Properties properties = new Properties();
        // try-with-resources closes the stream on every path, including the early return.
        try (InputStream in = GPropertiesLoader.class.getResourceAsStream(PROPERTIES_FILE_NAME)) {
            // A missing file is not an error: the result is an empty list and nothing is logged.
            if (in == null) {
                return result;
            }
            properties.load(in);
        } catch (IOException e) {
            // A read failure is logged and gives an empty list, even when part of the file was
            // already parsed.
            log.error("Can't read " + PROPERTIES_FILE_NAME, e);
            return result;
        }

        // The loop has no upper bound; it ends only at the first index whose root is missing or
        // blank.
        for (int i = 0; ; i++) {
            // Index 0 reads the bare keys and index 2 reads keys ending in ".2"; if ".1" has no
            // root, ".2" and every later group are never read.
            String suffix = i == 0 ? "" : "." + i;
            String root = get(properties, GitPropertyKey.GIT_ROOT_KEY, suffix);
            // isBlank also stops the loop at a root of only spaces, which get has already trimmed
            // to empty.
            if (StringUtils.isBlank(root)) {
                break;
            }
            GitProperties props = new GitProperties();
            props.setRoot(root);
            // Text settings are passed on as read: a missing key gives null, and a key set to
            // blanks gives an empty string.
            props.setOrigin(get(properties, GitPropertyKey.GIT_ORIGIN_KEY, suffix));
            props.setDisplayName(get(properties, GitPropertyKey.GIT_REPOSITORY_NAME, suffix));
            props.setRepositoryKey(get(properties, GitPropertyKey.GIT_REPOSITORY_KEY, suffix));
            props.setMainBranch(get(properties, GitPropertyKey.GIT_MAIN_BRANCH, suffix));
            props.setUsername(get(properties, GitPropertyKey.GIT_USERNAME, suffix));
            props.setPassword(get(properties, GitPropertyKey.GIT_PASSWORD, suffix));
            props.setTagsFilter(get(properties, GitPropertyKey.GIT_TAGS_FILTER, suffix));
            // Boolean.valueOf treats anything but "true" (in any case) as false, so a value of
            // "yes" sets false.
            props.setEnableFetches(getBoolean(properties, GitPropertyKey.GIT_ENABLE_FETCHES, suffix));
            props.setRevisionIndexing(getBoolean(properties, GitPropertyKey.GIT_REVISION_INDEXING_KEY, suffix));
            props.setSendCommitEmails(getBoolean(properties, GitPropertyKey.GIT_SEND_COMMIT_EMAILS, suffix));
            // A value that is not a plain integer, such as "10k", is logged and left null.
            props.setRevisionCacheSize(getInteger(properties, GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY, suffix));
            props.setMaxMinsToCommitEmail(getInteger(properties, GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL, suffix));
            props.setWebLinkType(get(properties, GitPropertyKey.GIT_LINKFORMAT_TYPE, suffix));
            props.setChangesetFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_CHANGESET, suffix));
            props.setFileAddedFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_FILE_ADDED, suffix));
            props.setViewFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_PATH_KEY, suffix));
            props.setFileModifiedFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_FILE_MODIFIED, suffix));
            props.setFileDeletedFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_FILE_DELETED, suffix));
            props.setMergeRequestFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_MERGE_REQUEST, suffix));
            props.setBranchLinkFormat(get(properties, GitPropertyKey.GIT_LINKFORMAT_BRANCH, suffix));
            // Defaults are applied once per repository, after every value that was read has been
            // set.
            GProperties.Util.fillDefaults(props);
            result.add(props);
        }
        return result;
    }

    private static String get(Properties properties, GitPropertyKey key, String suffix) {
        String value = properties.getProperty(key.getKey() + suffix);
        // Trimming removes the trailing spaces that a properties file keeps at the end of values.
        return value != null ? value.trim() : null;
    }

    private static Boolean getBoolean(Properties properties, GitPropertyKey key, String suffix) {
        String value = get(properties, key, suffix);
        // Empty means unset: the method returns null, not false, so the caller can tell that the
        // key was not given.
        return StringUtils.isEmpty(value) ? null : Boolean.valueOf(value);
    }

    private static Integer getInteger(Properties properties, GitPropertyKey key, String suffix) {
        String value = get(properties, key, suffix);
        try {
            return StringUtils.isEmpty(value) ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            log.warn("Wrong number for " + key.getKey() + suffix + ": " + value);
            return null;
        }
    }
}
