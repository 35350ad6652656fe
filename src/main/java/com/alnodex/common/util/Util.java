/*
 * Holds static helpers; newHexedId takes a JDK random UUID string of 36 characters and strips its
 * four dashes.
 */
package com.alnodex.common.util;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Small helpers shared by the indexers.
 */
public class Util {

    /**
     * A new random id of 32 lowercase hex characters (a UUID without dashes), the form that
     * UuidFolderMonster recognises as a folder name.
     */
    @Nonnull
    public static String newHexedId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
