// Stand-in for java-gitlab-api's GitlabHTTPRequestor: one request to a GitLab server's REST API v4, JSON answers read with Jackson.
package org.gitlab.api.http;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;

public class GitlabHTTPRequestor {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final GitlabAPI root;
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();
    private String method = "GET";
    /** The X-Next-Page header of the last answer. */
    private String lastNextPage;

    public GitlabHTTPRequestor(GitlabAPI root) {
        this.root = root;
    }

    /** GET, POST, PUT or DELETE. */
    public GitlabHTTPRequestor method(String method) {
        this.method = method;
        return this;
    }

    /** A parameter: in the query of a GET, in the form body otherwise. Null values are left out. */
    public GitlabHTTPRequestor with(String key, Object value) {
        if (value != null) {
            data.put(key, value);
        }
        return this;
    }

    /** Sends the request to the API path (e.g. "/projects") and reads the answer as type; null type or no content gives null. */
    public <T> T to(String tailUrl, Class<T> type) throws IOException {
        return to(root.getAPIUrl(tailUrl), type);
    }

    /** Same, to a full address outside the API path (e.g. the server's /oauth/token). */
    public <T> T to(URL url, Class<T> type) throws IOException {
        final String form = encodedData();
        if ("GET".equals(method) && !form.isEmpty()) {
            url = new URL(url + (url.toString().indexOf('?') >= 0 ? "&" : "?") + form);
        }
        final HttpURLConnection connection = root.openConnection(url);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The parameters go out form-encoded here, whereas the library's GitlabHTTPRequestor
        // writes them as a JSON object with Content-Type application/json.
        if (!"GET".equals(method) && !form.isEmpty()) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        final int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException(url.toString());
        }
        if (code >= 400) {
            throw new GitlabAPIException(read(connection.getErrorStream()), code, null);
        }
        final String body = read(connection.getInputStream());
        lastNextPage = connection.getHeaderField("X-Next-Page");
        if (type == null || body.isEmpty()) {
            return null;
        }
        return MAPPER.readValue(body, type);
    }

    /** Every page of a list (GET), following the X-Next-Page header. Failures come as unchecked exceptions, their cause the IOException. */
    public <T> List<T> getAll(String tailUrl, Class<T[]> type) {
        final List<T> all = new ArrayList<T>();
        String url = tailUrl;
        try {
            while (true) {
                method = "GET";
                final T[] page = to(url, type);
                if (page != null) {
                    all.addAll(Arrays.asList(page));
                }
                if (page == null || page.length == 0 || lastNextPage == null || lastNextPage.trim().isEmpty()) {
                    return all;
                }
                url = tailUrl + (tailUrl.indexOf('?') >= 0 ? "&" : "?") + "page=" + URLEncoder.encode(lastNextPage.trim(), "UTF-8");
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private String encodedData() throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
