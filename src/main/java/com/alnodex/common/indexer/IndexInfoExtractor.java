/*
 * Holds the folder names for stored pull requests and their index subfolder.
 */
package com.alnodex.common.indexer;

import javax.annotation.Nonnull;

public class IndexInfoExtractor {

    @Nonnull
    public static final String PULLREQS_FOLDER = "pullreqs";
    @Nonnull
    public static final String PULLREQ_INDEX_SUBFOLDER = "index";


}
