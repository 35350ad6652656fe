/*
 * Active Objects entity in table UntrckdcommNotf that exposes only getters: an indexed commit
 * identifier and its commit time.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("UntrckdcommNotf")
public interface UntrackedCommitNotification extends Entity {

    @Indexed
    String getCommit();
    int getCommitTime();
}
