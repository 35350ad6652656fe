/*
 * An ObjectMapper whose JSON factory uses the shared escape rules, so its output also escapes '/'.
 */
package com.galdatix.jira.git.utils.json;

import org.codehaus.jackson.map.ObjectMapper;

public class ObjectMapperWithEscapes extends ObjectMapper {

    public ObjectMapperWithEscapes() {
        this.getJsonFactory().setCharacterEscapes(JavaToJsonCharacterEscapes.getInstance());
    }
}
