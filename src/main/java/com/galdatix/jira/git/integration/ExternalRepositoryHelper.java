/*
 * Saves and loads one ExternalRepository as pretty-printed JSON in repo.auto.json inside a
 * repository root folder. Each save or load runs under a file lock taken through
 * Util.lockFileWithRetryStrategy. Saves write to a .tmp file first, then swap it in while the
 * previous file is kept as .old, so a failed rename can put the old file back. The operation
 * objects run under the lock and pass their outcome back through a public result field, which the
 * static methods read after the lock call returns.
 */
package com.galdatix.jira.git.integration;

import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.util.DefaultPrettyPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalRepositoryHelper {

    final static Logger log = LoggerFactory.getLogger(ExternalRepositoryHelper.class);

    final static String FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES = "repo.auto.json";
    final static String FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES_TMP =
            FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES + ".tmp";
    final static String FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES_OLD =
            FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES + ".old";

    /**
     * Runs under the lock. result stays false unless the write and the swap both succeed.
     */
    private static class SerializeOperation implements RepositoryOperation {

        private final ExternalRepository externalRepositoryProps;
        private final File rootFolder;

        public boolean result = false;

        private SerializeOperation(ExternalRepository externalRepositoryProps, File rootFolder) {
            this.externalRepositoryProps = externalRepositoryProps;
            this.rootFolder = rootFolder;
        }

        @Override
        public void execute() throws IOException {
            result = _execute();
        }

        private boolean _execute() {
            File fileToSafe = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES);
            File tmpFileToSafe = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES_TMP);
            File oldFileToRename = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES_OLD);

            // Leftover .tmp and .old files from an earlier failed run must go first, because
            // File.renameTo may fail when the target already exists. If either cannot be deleted,
            // nothing is written.
            if (tmpFileToSafe.exists() && !tmpFileToSafe.delete()) {
                log.warn("Can't delete temp file {}. Please check file permissions.", tmpFileToSafe.getAbsolutePath());
                return false;
            }
            if (oldFileToRename.exists() && !oldFileToRename.delete()) {
                log.warn("Can't delete temp file {}. Please check file permissions.", oldFileToRename.getAbsolutePath());
                return false;
            }

            ObjectMapper objectMapper = new ObjectMapperWithEscapes();
            ObjectWriter writer = objectMapper.writer(new DefaultPrettyPrinter());

            try {
                // Writing to the temp file first leaves the live file untouched if serialization
                // throws.
                writer.writeValue(tmpFileToSafe, externalRepositoryProps);
            } catch (Exception e) {
                log.error("Can't serialize external repository properties. ", e);
                return false;
            }

            // replace the file by renaming the written temp file over it
            fileToSafe.renameTo(oldFileToRename);
            // The result of moving the live file aside is ignored, since on a first save there is
            // no live file. If the temp file cannot take the live name, the old copy is renamed
            // back and the temp file is removed.
            if (!tmpFileToSafe.renameTo(fileToSafe)) {
                log.warn("Can't rename temp file {}. Please check file permissions.", tmpFileToSafe.getAbsolutePath());
                // put the previous file back
                oldFileToRename.renameTo(fileToSafe);
                tmpFileToSafe.delete();
                return false;
            }
            //cleanup
            oldFileToRename.delete();

            return true;
        }

    }

    /**
     * result stays null when the file is missing or cannot be parsed as JSON.
     */
    private static class DeserializeOperation implements RepositoryOperation {

        private File file;

        public ExternalRepository result = null;

        private DeserializeOperation(File file) {
            this.file = file;
        }

        @Override
        public void execute() throws IOException {
            result = _execute();
        }

        private ExternalRepository _execute() {
            if (!file.exists()) {
                log.warn("Can't read external repository properties. File {} doesn't exist.", file.getAbsolutePath());
                return null;
            }
            ObjectMapper objectMapper = new ObjectMapperWithEscapes();
            try {
                ExternalRepository res = objectMapper.readValue(file, ExternalRepository.class);
                return res;
            } catch (IOException e) {
                log.warn("Can't read external repository properties from file {}.", file.getAbsolutePath(), e);
                return null;
            }
        }

    }

    public static boolean serialize(ExternalRepository externalRepositoryProps, String rootFolder) {

        // Null or empty roots are refused before any File is built.
        if (StringUtils.isEmpty(rootFolder)) {
            log.warn("Can't serialize external repository properties. Root is null.");
            return false;
        }

        File rootF = new File(rootFolder);
        File fileToSafe = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES);

        if (!rootF.exists()) {
            log.warn("Can't serialize external repository properties. Root folder {} doesn't exist", rootFolder);
            return false;
        }

        SerializeOperation operation = new SerializeOperation(externalRepositoryProps, rootF);

        try {
            // Success needs both parts. The lock call must return true and the operation must have
            // set result to true. A lock that yields false gives false, even when nothing was
            // written.
            operation.result = Util.lockFileWithRetryStrategy(fileToSafe, operation, log) && operation.result;
        } catch (InterruptedException | IOException e) {
            return false;
        }

        return operation.result;
    }


    @Nullable
    public static ExternalRepository deserialize(@Nullable String rootFolder) {
        File file = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES);

        DeserializeOperation operation = new DeserializeOperation(file);

        try {
            Util.lockFileWithRetryStrategy(file, operation, log);
        } catch (InterruptedException | IOException e) {
            return null;
        }

        return operation.result;
    }

}
