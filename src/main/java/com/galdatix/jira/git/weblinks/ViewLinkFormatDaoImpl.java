/*
 * Stores each repository's view link format as a JSON file named after the repository id, in the
 * git-plugin/weblinking folder under the Jira data directory, using Jackson in both directions.
 * Saving writes a .tmp file first, moves any current file to .old, then renames the temp file into
 * place, and moves .old back if a rename fails. A null or empty format deletes the file instead of
 * writing one. Reading returns null both when the file is missing and when parsing fails.
 */
package com.galdatix.jira.git.weblinks;

import com.atlassian.jira.config.util.JiraHome;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewLinkFormatDaoImpl implements ViewLinkFormatDao {

    private final static Logger log = LoggerFactory.getLogger(ViewLinkFormatDaoImpl.class);
    private static final String FILE_NAME = "_repo_weblinking.json";
    private static final String TMP_POSTFIX = ".tmp";
    private static final String OLD_POSTFIX = ".old";

    private final JiraHome jiraHome;


// ---------------- constructors section ----------------
    public ViewLinkFormatDaoImpl(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }


    @Override
    public boolean save(@Nonnull ViewLinkFormat viewLinkFormat, @Nonnull Integer repoId) {
        // The temp and backup paths are the real path plus a suffix, so all three files share one
        // folder.
        String jsonFile = getJsonPath(repoId);

        final File tmpFile = new File(jsonFile +  TMP_POSTFIX);
        final File oldFile = new File(jsonFile +  OLD_POSTFIX);
        final File fileToSave = new File(jsonFile);

        // Creating the temp file's parent folders also creates the folder for the real file.
        try {
            // make sure folder is created
            Files.createParentDirs(tmpFile);
        } catch (IOException __) {
            log.warn("Can't create weblinkig folder {}.", tmpFile.getParent());
            return false;
        }

        // Leftover .tmp and .old files from an earlier save are removed first, so the rollback
        // below can rely on .old holding only this save's backup.
        if (tmpFile.exists()) {
            if (!tmpFile.delete()) {
                log.warn("Can't delete temp file {}. Please check file permissions.", tmpFile.getAbsolutePath());
                return false;
            }
        }
        if (oldFile.exists()) {
            if (!oldFile.delete()) {
                log.warn("Can't delete temp file {}. Please check file permissions.", oldFile.getAbsolutePath());
                return false;
            }
        }

        // A null or empty format removes the stored file. The removal is best effort, and the
        // method still returns true.
        if ((viewLinkFormat == null) || (viewLinkFormat.isEmpty())) {
            deleteSilently(repoId);
        } else {

            ObjectMapper mapper = new ObjectMapper().enable(SerializationConfig.Feature.INDENT_OUTPUT);
            try {
                // If serialization fails, only the temp file has been written, and the current
                // file stays as it was.
                mapper.writeValue(tmpFile, viewLinkFormat);
            } catch (Exception __) {
                log.error("Can't serialize repository view link format to {}. ", tmpFile.getAbsoluteFile());
                return false;
            }
            try {
                // The current file moves to .old before the temp file takes its name, so a failure
                // in the second rename can be undone by moving .old back.
                if (fileToSave.exists() && !fileToSave.renameTo(oldFile)) {
                    throw new IOException("Can't rename " + fileToSave.getAbsolutePath());
                }
                if (!tmpFile.renameTo(fileToSave)) {
                    throw new IOException("Can't rename " + tmpFile.getAbsolutePath());
                }
            } catch (Throwable ex) {
                log.error("Can't rename {} to {}. ", tmpFile.getAbsoluteFile(), fileToSave.getAbsoluteFile());
                // Any failure, including the IOExceptions thrown above, restores the previous file
                // from .old when a backup exists.
                if (oldFile.exists()) {
                    oldFile.renameTo(fileToSave);
                }
                return false;
            }
            // After a successful save the temp file has already been renamed away, and the .old
            // backup is no longer needed.
            tmpFile.delete();
            oldFile.delete();
        }
        return true;
    }

    @Override
    public ViewLinkFormat read(@Nonnull Integer repoId) {
        final File json = new File(getJsonPath(repoId));
        // A missing file gives null, which is also what _read returns for unreadable content.
        if (!json.exists()) {
            return null;
        }
        return _read(json);
    }

    @Override
    public boolean delete(Integer repoId) {
        String weblinkingFileName = getJsonPath(repoId);
        File json  = new File(weblinkingFileName);
        try {
            // File.delete returns false instead of throwing when the file is absent. The catch
            // covers runtime errors such as a SecurityException.
            return json.delete();
        } catch (Throwable ex) {
            log.error("Can't remove weblinkig {}", weblinkingFileName);
            return false;
        }
    }

    /**
     * Logs any parse or I/O error and returns null instead of passing the error on.
     */
    private ViewLinkFormat _read(File json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            ViewLinkFormat res =
                    mapper.readValue(json, ViewLinkFormat.class);
            return res;
        } catch (Exception __) {
            log.error("Can't read repository view link format from {}. ", json.getAbsoluteFile());
        }
        return null;
    }

    private void _write(File json, ViewLinkFormat viewLink) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(json, viewLink);
        } catch (Exception __) {
            log.error("Can't serialize repository view link format to {}. ", json.getAbsoluteFile());
        }
    }

    /**
     * Used by save for empty formats. Unlike delete, it ignores whether the file was actually
     * removed.
     */
    private void deleteSilently(@Nonnull Integer repoId) {
        try {
            File json = new File(getJsonPath(repoId));
            json.delete();
        } catch (Throwable ex) {
            log.error("Can't delete repository view link format for {}. ", repoId);
        }
    }

    /**
     * Callers pass an Integer that is unboxed here, so a null repoId throws NullPointerException.
     */
    @VisibleForTesting
    String getJsonPath(int repoId) {
        // Example: repoId 42 gives <data dir>/git-plugin/weblinking/42_repo_weblinking.json, built
        // with the platform's separator.
        final String jsonName = Long.toString(repoId) + FILE_NAME;
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(jiraHome.getDataDirectory().getAbsolutePath()).append(File.separator).append("git-plugin").append(File.separator).append(WEB_LINKING_FOLDER).append(File.separator).append(jsonName);
        return pathBuilder.toString();
    }
}
