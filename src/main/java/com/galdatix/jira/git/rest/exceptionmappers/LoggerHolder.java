/*
 * Holds one shared log4j logger so the mappers in this package log REST failures at error level
 * with the stack trace.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import org.apache.log4j.Logger;

class LoggerHolder {

    protected static final Logger logger = Logger.getLogger(LoggerHolder.class);

    protected static void logErrorForAdmin(Throwable ex) {
        logger.error("REST API has thrown exception.", ex);
    }
}
