// Stand-in for Jira's JiraDurationUtils: formats a duration in seconds as days, hours and minutes.
package com.atlassian.jira.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JiraDurationUtils {

    public interface DurationFormatter {
        String format(Long seconds, Locale locale);
    }

    /**
     * Writes e.g. "2 days, 3 hours, 5 minutes", leaving out units that are zero; a day has the
     * given number of hours. Under a minute gives "0 minutes". The sign is dropped.
     */
    public static class DaysDurationFormatter implements DurationFormatter {

        private final BigDecimal hoursPerDay;
        private final I18nHelper i18n;

        public DaysDurationFormatter(BigDecimal hoursPerDay, I18nHelper i18n) {
            this.hoursPerDay = hoursPerDay;
            this.i18n = i18n;
        }

        @Override
        public String format(Long seconds, Locale locale) {
            if (seconds == null) {
                return "";
            }
            long rest = Math.abs(seconds);
            long secondsPerDay = hoursPerDay.multiply(BigDecimal.valueOf(3600)).longValue();
            long days = secondsPerDay > 0 ? rest / secondsPerDay : 0;
            rest -= days * secondsPerDay;
            long hours = rest / 3600;
            rest -= hours * 3600;
            long minutes = rest / 60;
            List<String> parts = new ArrayList<String>();
            if (days > 0) {
                parts.add(unit(days, "day"));
            }
            if (hours > 0) {
                parts.add(unit(hours, "hour"));
            }
            if (minutes > 0 || parts.isEmpty()) {
                parts.add(unit(minutes, "minute"));
            }
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
            return sb.toString();
        }

        private static String unit(long n, String name) {
            return n + " " + name + (n == 1 ? "" : "s");
        }
    }
}
