// Stand-in for Jira's JiraPropertySetFactory implementation: memory property sets, saved to files in the Jira home.
package com.atlassian.jira.propertyset;

import com.atlassian.jira.config.util.JiraHome;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One property set per entity name and id (the default sets have id 1), the same object on every
 * call. Each change is written to {@code <data folder>/propertysets/<name>_<id>.ser}, and that file
 * is read when the set is first asked for, so settings outlive a restart of the host.
 */
public class StubJiraPropertySetFactory implements JiraPropertySetFactory {

    private static final Logger log = Logger.getLogger(StubJiraPropertySetFactory.class);
    private static final Long DEFAULT_ENTITY_ID = 1L;

    private final JiraHome jiraHome;
    private final Map<String, PropertySet> sets = new ConcurrentHashMap<String, PropertySet>();

    public StubJiraPropertySetFactory(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public PropertySet buildCachingDefaultPropertySet(String entityName) {
        return buildCachingPropertySet(entityName, DEFAULT_ENTITY_ID, true);
    }

    @Override
    public PropertySet buildCachingDefaultPropertySet(String entityName, boolean bulkLoad) {
        return buildCachingPropertySet(entityName, DEFAULT_ENTITY_ID, bulkLoad);
    }

    @Override
    public PropertySet buildCachingPropertySet(String entityName, Long entityId, boolean bulkLoad) {
        // bulkLoad is ignored here, unlike Jira, which uses it to decide whether to load all of a
        // set's properties at once. Entries are kept in files under the Jira home, not in Jira's
        // database. With no Jira home, nothing is saved.
        final String id = entityName + "_" + entityId;
        return sets.computeIfAbsent(id, k -> new FileBackedPropertySet(fileFor(id)));
    }

    private File fileFor(String id) {
        if (jiraHome == null) {
            return null;
        }
        File folder = new File(jiraHome.getDataDirectory(), "propertysets");
        folder.mkdirs();
        return new File(folder, id.replaceAll("[^A-Za-z0-9._-]", "_") + ".ser");
    }

    private static class FileBackedPropertySet extends MemoryPropertySet {
        private final File file;
        private boolean loading;

        FileBackedPropertySet(File file) {
            this.file = file;
            init(new HashMap(), new HashMap());
            load();
        }

        @SuppressWarnings("unchecked")
        private void load() {
            if (file == null || !file.isFile()) {
                return;
            }
            loading = true;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                Map<String, Object[]> entries = (Map<String, Object[]>) in.readObject();
                for (Map.Entry<String, Object[]> e : entries.entrySet()) {
                    setImpl((Integer) e.getValue()[0], e.getKey(), e.getValue()[1]);
                }
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                log.error("Can't read property set file " + file, e);
            } finally {
                loading = false;
            }
        }

        private synchronized void save() {
            if (file == null || loading) {
                return;
            }
            Map<String, Object[]> entries = new LinkedHashMap<String, Object[]>();
            for (Object key : getKeys(null, 0)) {
                String k = (String) key;
                int type = getType(k);
                Object value = get(type, k);
                if (value == null || value instanceof Serializable) {
                    entries.put(k, new Object[]{type, value});
                }
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(entries);
            } catch (IOException e) {
                log.error("Can't write property set file " + file, e);
            }
        }

        @Override
        protected synchronized void setImpl(int type, String key, Object value) {
            super.setImpl(type, key, value);
            save();
        }

        @Override
        public synchronized void remove(String key) throws PropertyException {
            super.remove(key);
            save();
        }
    }
}
