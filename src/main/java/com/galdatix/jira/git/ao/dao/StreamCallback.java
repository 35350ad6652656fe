package com.galdatix.jira.git.ao.dao;

/**
 * Receives one entity id per row as the DAOs stream through a table.
 */
public interface StreamCallback
{
    public void call(Integer id);
}
