// Stand-in for com.atlassian.activeobjects.external.ActiveObjects: hands every call on to the ORM's EntityManager over an H2 database at <jira data>/ao.
package com.atlassian.activeobjects.external;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.builder.EntityManagerBuilder;

import org.apache.log4j.Logger;

public class StubActiveObjects implements ActiveObjects {
    private static final Logger log = Logger.getLogger(StubActiveObjects.class);

    /** Every table of the add-on starts with this. */
    public static final String TABLE_PREFIX = "AO_HOST01_";

    private final File databaseFolder;
    private final EntityManager entityManager;

    public StubActiveObjects(JiraHome jiraHome) {
        this.databaseFolder = jiraHome.getDataDirectory();
        if (!databaseFolder.isDirectory() && !databaseFolder.mkdirs()) {
            throw new IllegalStateException("Cannot create " + databaseFolder);
        }
        // Unlike the real service, which keeps the add-on's tables in the host application's
        // database, this stub opens its own H2 file database.
        String url = "jdbc:h2:" + new File(databaseFolder, "ao").getAbsolutePath();
        this.entityManager = EntityManagerBuilder.url(url)
                .username("sa")
                .password("")
                .auto()
                .tableNameConverter(new AtlassianTableNameConverter(new TablePrefix() {
                    @Override
                    public String prepend(String string) {
                        // The real service derives the table prefix from the add-on's key; here
                        // every table gets one fixed prefix.
                        return TABLE_PREFIX + string;
                    }
                }))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build();
        log.info("ActiveObjects database: " + url);
    }

    /** Host side: the ORM itself. */
    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Host side: runs, in version order, each upgrade task newer than the stored model version,
     * then stores the highest version (file ao-model-version in the data folder).
     */
    public void upgrade(List<? extends ActiveObjectsUpgradeTask> tasks) {
        ModelVersion current = readModelVersion();
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : sorted) {
            ModelVersion target = task.getModelVersion();
            if (target.isNewerThan(current)) {
                log.info("Upgrading ActiveObjects model from " + current + " to " + target + " with " + task.getClass().getName());
                task.upgrade(current, this);
                current = target;
                writeModelVersion(current);
            }
        }
    }

    /** Host side: the model version stored in the data folder (0 if none). */
    public ModelVersion readModelVersion() {
        File file = new File(databaseFolder, "ao-model-version");
        if (!file.isFile()) {
            return ModelVersion.initial();
        }
        try {
            return ModelVersion.valueOf(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ActiveObjectsException("Cannot read " + file, e);
        }
    }

    private void writeModelVersion(ModelVersion version) {
        File file = new File(databaseFolder, "ao-model-version");
        try {
            Files.write(file.toPath(), version.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ActiveObjectsException("Cannot write " + file, e);
        }
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        try {
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback) {
        try {
            entityManager.stream(type, streamCallback);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback) {
        try {
            entityManager.stream(type, query, streamCallback);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        try {
            return entityManager.count(type);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.count(type, criteria, parameters);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try {
            return entityManager.count(type, query);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    private static ActiveObjectsException fail(SQLException e) {
        return new ActiveObjectsException(e.getMessage(), e);
    }
}
