/*
 * Reports whether the code runs in dev mode or in a particular Tomcat setup. The second case needs
 * a file in the user's home whose MD5 digest matches a fixed value, plus a catalina.base system
 * property.
 */
package com.galdatix.jira.git.utils;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class EnvironmentUtil {
    public static boolean isDevModeOrJenkinsRunningTomcat() {
        // The short-circuit means the checker class, and so its file read, is only loaded when dev
        // mode is off.
        return Boolean.getBoolean("atlassian.dev.mode") || JenkinsRunningTomcatChecker.isJenkinsRunningTomcat();
    }

    private static class JenkinsRunningTomcatChecker {
        /**
         * Computed once, when the nested class is first initialized, and reused for the life of
         * the class loader.
         */
        static final boolean jenkinsRunningTomcat;
        static {
            jenkinsRunningTomcat = hasMagicJenkinsFile() && System.getProperty("catalina.base") != null;
        }

        static boolean isJenkinsRunningTomcat() {
            return jenkinsRunningTomcat;
        }

        private static boolean hasMagicJenkinsFile() {
            try {
                File magicJenkinsFile = new File(System.getProperty("user.home"), ".jenkins.magic");
                final String md5HashOfMagicJenkinsFile = DigestUtils.md5Hex(FileUtils.readFileToString(magicJenkinsFile)).toLowerCase();
                return (md5HashOfMagicJenkinsFile.compareTo("73b98972a672f34dc80014f754bd371a") == 0);
            } catch (Throwable ignore) {
                return false;
            }
        }
    }
}
