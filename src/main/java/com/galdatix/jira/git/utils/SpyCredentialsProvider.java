/*
 * JGit username and password credentials provider that records whether JGit ever asked it for
 * credentials, reported by isInvoked.
 */
package com.galdatix.jira.git.utils;

import java.util.List;

import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class SpyCredentialsProvider extends UsernamePasswordCredentialsProvider {

  /**
   * Only ever set to true, so once a request has been made it stays true for this instance.
   */
  private boolean invoked;

  public SpyCredentialsProvider(String username, String password) {
    // Null username or password is replaced by an empty string before reaching the parent
    // constructor.
    super(
        username != null ? username : "",
        password != null ? password : ""
    );
  }

  @Override
  public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
    // Set before delegating, so the flag is true even when the parent returns false or throws.
    invoked = true;
    return super.get(uri, items);
  }


  @Override
  public boolean get(URIish uri, List<CredentialItem> items) throws UnsupportedCredentialItem {
    invoked = true;
    return super.get(uri, items);
  }


  public boolean isInvoked() {
    return invoked;
  }
}
