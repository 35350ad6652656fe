/*
 * Reads Link header values into a map from lowercase relation name to target URIs. The
 * constructors fill the map once through parse, and afterwards the two getters only read it. parse
 * walks a value link by link: the text between angle brackets is the target, and the rest up to an
 * unquoted comma is the parameters. relations picks the first rel parameter out of those, using
 * splitParams, and the target is appended to the list of each relation name it holds.
 */
package org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.http.Header;

/**
 * Parses HTTP "Link" header fields (RFC 8288), as GitHub sends them for paging:
 * {@code <https://api.github.com/user/repos?page=2>; rel="next", <...?page=5>; rel="last"}.
 * A link may name several space-separated relations; relation names are compared ignoring case.
 */
public class LinkHeaderFieldParser {

    /** Targets by relation name (lowercase), in header order. */
    private final Map<String, List<String>> targetsByRelation = new LinkedHashMap<>();

    /**
     * A null array, null elements and null values are all skipped, so the getters then return null
     * or an empty list. Several headers add to the same map in the order given.
     */
    public LinkHeaderFieldParser(@Nullable Header[] headers) {
        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            if (header != null && header.getValue() != null) {
                parse(header.getValue());
            }
        }
    }

    public LinkHeaderFieldParser(@Nullable String headerValue) {
        if (headerValue != null) {
            parse(headerValue);
        }
    }

    /**
     * The target of the first link with the relation, or null when there is none.
     */
    @Nullable
    public String getFirstTargetForRelation(String relation) {
        // The lookup lowercases with the ROOT locale to match the stored keys, so "NEXT" finds
        // rel="next". The relation argument must not be null.
        final List<String> targets = targetsByRelation.get(relation.toLowerCase(Locale.ROOT));
        return targets == null || targets.isEmpty() ? null : targets.get(0);
    }

    public List<String> getTargetsForRelation(String relation) {
        final List<String> targets = targetsByRelation.get(relation.toLowerCase(Locale.ROOT));
        // Returns a new list on every call, never null, so callers may change it without touching
        // the parser's map.
        return targets == null ? new ArrayList<String>() : new ArrayList<>(targets);
    }

    private void parse(String value) {
        int pos = 0;
        final int len = value.length();
        while (pos < len) {
            // Any text before the next '<' is ignored. With no further '<', or a '<' that is never
            // closed, the rest of the value is dropped.
            final int open = value.indexOf('<', pos);
            if (open < 0) {
                return;
            }
            final int close = value.indexOf('>', open + 1);
            if (close < 0) {
                return;
            }
            final String target = value.substring(open + 1, close).trim();
            // Trace for `<a>; rel="next", <b>; rel="last"`: the target is "a", the params become
            // `; rel="next"`, and pos stops just after the comma, so the next round of the loop
            // finds <b>.
            pos = close + 1;
            // Parameters up to the comma that ends this link; commas inside quotes do not count.
            final StringBuilder params = new StringBuilder();
            boolean quoted = false;
            while (pos < len) {
                final char c = value.charAt(pos);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    pos++;
                    break;
                }
                // Quote characters are kept in params, because relations strips them later.
                params.append(c);
                pos++;
            }
            // A link without a rel parameter yields no relations, so its target is not stored
            // anywhere.
            for (String rel : relations(params.toString())) {
                List<String> targets = targetsByRelation.get(rel);
                if (targets == null) {
                    targets = new ArrayList<>();
                    targetsByRelation.put(rel, targets);
                }
                targets.add(target);
            }
        }
    }

    private static List<String> relations(String params) {
        final List<String> result = new ArrayList<>();
        for (String param : splitParams(params)) {
            final int eq = param.indexOf('=');
            if (eq < 0) {
                continue;
            }
            final String name = param.substring(0, eq).trim();
            if (!"rel".equalsIgnoreCase(name)) {
                continue;
            }
            String relValue = param.substring(eq + 1).trim();
            // Quotes are removed only when they surround the value at both ends. An unquoted
            // rel=next works the same way.
            if (relValue.length() >= 2 && relValue.startsWith("\"") && relValue.endsWith("\"")) {
                relValue = relValue.substring(1, relValue.length() - 1);
            }
            // Several names store the same target under each one; for example, rel="next last"
            // adds the target to both "next" and "last".
            for (String rel : relValue.trim().split("\\s+")) {
                if (!rel.isEmpty()) {
                    result.add(rel.toLowerCase(Locale.ROOT));
                }
            }
            // Only the first rel parameter counts.
            break;
        }
        return result;
    }

    /**
     * Splits on semicolons that are outside quotes. The ';' that opens the params gives an empty
     * first part, which relations skips because it has no '='.
     */
    private static List<String> splitParams(String params) {
        final List<String> result = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < params.length(); i++) {
            final char c = params.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last segment is always added, so an empty input yields a list holding one empty
        // string.
        result.add(current.toString());
        return result;
    }
}
