/*
 * Gives Jackson the standard JSON escape table with '/' also escaped, as a single shared instance
 * created on first use.
 */
package com.galdatix.jira.git.utils.json;

import org.codehaus.jackson.SerializableString;
import org.codehaus.jackson.io.CharacterEscapes;

public class JavaToJsonCharacterEscapes extends CharacterEscapes {

    /**
     * The JVM initializes this holder only when getInstance first touches it, so creation is lazy
     * and thread-safe by class-initialization rules.
     */
    private static class JavaToJsonCharacterEscapesHolder {
        private static final JavaToJsonCharacterEscapes INSTANCE = new JavaToJsonCharacterEscapes();
    }

    public static JavaToJsonCharacterEscapes getInstance() {
        return JavaToJsonCharacterEscapesHolder.INSTANCE;
    }

    private final int[] asciiEscapes;

    JavaToJsonCharacterEscapes() {
        asciiEscapes = CharacterEscapes.standardAsciiEscapesForJSON();
        // '/' is written as a standard \\u escape
        asciiEscapes['/'] = CharacterEscapes.ESCAPE_STANDARD;
    }

    @Override
    public int[] getEscapeCodesForAscii() {
        return asciiEscapes;
    }

    @Override
    public SerializableString getEscapeSequence(int ch) {
        return null; // no further escaping needed
    }
}
