/*
 * Declares listing all web link types, and looking one up by type string, either whole or as its
 * name only.
 */
package com.galdatix.jira.git.weblinks;

import java.io.IOException;
import java.util.List;

public interface WebLinkTypeManager {
    List<WebLinkType> getWebLinkTypes();

    String getNameByType(String type) throws IOException;
    
    WebLinkType getByType(String type);
}
