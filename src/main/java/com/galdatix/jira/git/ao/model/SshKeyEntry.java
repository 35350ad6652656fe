/*
 * Active Objects entity that takes its fields from the SshKey interface and is loaded eagerly
 * through Preload.
 */
package com.galdatix.jira.git.ao.model;

import com.galdatix.jira.git.ssh.bean.SshKey;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface SshKeyEntry extends Entity, SshKey {

}
