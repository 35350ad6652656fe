/*
 * Active Objects entity in table UsersPats that stores a PAT string for each user and repository
 * pair, with both ids indexed and declared not null.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("UsersPats")
public interface UserPatEntry extends Entity {

    @Indexed
    @NotNull
    Long getUserId();
    void setUserId(Long userId);

    @Indexed
    @NotNull
    Integer getRepoId();
    void setRepoId(Integer repoId);

    String getPat();
    void setPat(String pat);
}
