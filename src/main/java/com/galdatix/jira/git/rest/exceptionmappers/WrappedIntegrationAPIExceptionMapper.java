/*
 * Translates failures from the GitLab, GitHub and Microsoft integrations into REST responses by
 * inspecting the message of the wrapped cause. toResponse logs the exception, then tries a fixed
 * sequence of known message shapes and exception types, each answered by a generator that builds a
 * localized title and advice with its own status (401, 404 or 400). When nothing matches, the
 * cause message is parsed as a JSON error body by parseError, reduced to text by extractErrors,
 * HTML-escaped and returned as a 400. The exception class picks the parsing strategy through a
 * static class-to-integration table.
 */
package com.galdatix.jira.git.rest.exceptionmappers;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.galdatix.jira.git.compatibility.CompatibilityRateLimitingLogger;
import com.galdatix.jira.git.exception.external.BranchCreationException;
import com.galdatix.jira.git.exception.external.WrappedGithubAPIException;
import com.galdatix.jira.git.exception.external.WrappedGithubBranchCreationException;
import com.galdatix.jira.git.exception.external.WrappedGitlabAPIException;
import com.galdatix.jira.git.exception.external.WrappedGitlabBranchCreationException;
import com.galdatix.jira.git.exception.external.WrappedIntegrationAPIException;
import com.galdatix.jira.git.exception.external.WrappedMicrosoftAPIException;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.UrlManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@Provider
public class WrappedIntegrationAPIExceptionMapper implements ExceptionMapper<WrappedIntegrationAPIException> {

    /**
     * Each of these is matched by exact equality against the cause message, so any extra text or
     * whitespace makes it miss.
     */
    public static final String SELF_SIGNED_GITLAB_NON_AUTHORIZED_ERROR = "org.gitlab.api.GitlabAPIException: {\"message\":\"401 Unauthorized\"}";
    public static final String GITHUB_NOT_AUTHORIZED_ERROR = "Bad credentials";
    public static final String GITHUB_NOT_AUTHORIZED_MFA_ERROR = "Must specify two-factor authentication OTP code.";
    // Example {"message":"Invalid reference name"}
    public static final String GITLAB_BRANCH_NOT_EXISTS = "{\"message\":\"Invalid reference name\"}";
    // Example "{"message":["Cannot Create: This merge request already exists: [\"prw/#85 unique-0\"]"]}"
    public static final String GITLAB_PULL_REQUEST_ALREADY_EXISTS_BEGIN = "{\"message\":[\"Cannot Create: This merge request already exists: [\\\"";
    /**
     * Together with BEGIN, this is the opening and closing text of the example above around the
     * branch name; GITLAB_PULL_REQUEST_ALREADY_EXISTS_2 is the plain text that replaces BEGIN when
     * the message is shown.
     */
    public static final String GITLAB_PULL_REQUEST_ALREADY_EXISTS_END = "\\\"]\"]}";
    public static final String GITLAB_PULL_REQUEST_ALREADY_EXISTS_2 = "Cannot Create: This merge request already exists: \"";

    /**
     * Keyed by the exact runtime class, so a subclass of these exceptions or any other wrapper
     * type gets null and falls back to the generic Gson parse.
     */
    private static final Map<Class, IntegrationType> EXCEPTION_TO_INTEGRATION_TYPE = new HashMap<Class, IntegrationType>();
    static {

        EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGitlabAPIException.class, IntegrationType.GITLAB);
        EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGitlabBranchCreationException.class, IntegrationType.GITLAB);
        EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGithubAPIException.class, IntegrationType.GITHUB);
        EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGithubBranchCreationException.class, IntegrationType.GITHUB);
        EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedMicrosoftAPIException.class, IntegrationType.TFS_SERVER);
    }

    private final CompatibilityRateLimitingLogger logger =  new CompatibilityRateLimitingLogger(WrappedIntegrationAPIExceptionMapper.class);

    private final I18nManager i18nManager;

    private final UrlManager urlManager;

    public WrappedIntegrationAPIExceptionMapper(I18nManager i18nManager, UrlManager urlManager) {
        this.i18nManager = i18nManager;
        this.urlManager = urlManager;
    }

    public Response toResponse(WrappedIntegrationAPIException ex) {
        logger.error("Rest API has thrown exception.", ex);

        // The cause message drives every branch below; checks run in order and the first match
        // returns, so the credential messages win over the exception-type checks.
        String originalErrorMsg = ex.getCause().getMessage();

        if (SELF_SIGNED_GITLAB_NON_AUTHORIZED_ERROR.equals(originalErrorMsg) ||
                GITHUB_NOT_AUTHORIZED_ERROR.equals(originalErrorMsg)) {
            return generateNotAuthorizedError(ex);
        }
        if (GITHUB_NOT_AUTHORIZED_MFA_ERROR.equals(originalErrorMsg)) {
            return generateHttpConnectionError(ex);
        }
        // Microsoft errors are recognized by prefix and then told apart only by the HTTP status
        // text at the end; a Microsoft message with any other ending falls through to the later
        // checks.
        if (originalErrorMsg != null && originalErrorMsg.startsWith("Microsoft")) {
            if (originalErrorMsg.endsWith("Unauthorized (401)")) {
                return generateNotAuthorizedError(ex);
            }
            if (originalErrorMsg.endsWith("Conflict (409)")) {
                return generateTFSPullRequestExistsError(ex);
            }
            if (originalErrorMsg.endsWith("Non-Authoritative Information (203)")) {
                return generateWrongPatError(ex);
            }
            if (originalErrorMsg.endsWith("Found (302)")) {
                return generateWrongUserPatError(ex);
            }
        }
        // Checked before the BranchCreationException case, so a GitHub branch failure returns its
        // own advice and never reaches the GitLab or TFS message checks.
        if (ex instanceof WrappedGithubBranchCreationException) {
            WrappedGithubBranchCreationException githubEx = (WrappedGithubBranchCreationException) ex;
            return generateGitHubCreateBranchError(githubEx);
        }
        if (ex instanceof BranchCreationException) {
            if (GITLAB_BRANCH_NOT_EXISTS.equals(originalErrorMsg)) {
                BranchCreationException branchEx = (BranchCreationException) ex;
                return generateBranchNotExistsError(branchEx);
            } else if (originalErrorMsg!= null && originalErrorMsg.contains("\"updateStatus\":\"staleOldObjectId\"")) {
                return generateTFSBranchExistsError(ex);
            }
        }
        // Both prefix and suffix must match, because removeUnnecessarySymbols cuts the suffix off
        // by its length.
        if (originalErrorMsg != null && originalErrorMsg.startsWith(GITLAB_PULL_REQUEST_ALREADY_EXISTS_BEGIN) && originalErrorMsg.endsWith(GITLAB_PULL_REQUEST_ALREADY_EXISTS_END)) {
            return generateGitLabPullRequestAlreadyExistsError(originalErrorMsg, ex);
        }

        ExternalApiErrors externalApiErrors = parseError(ex.getCause().getMessage(), EXCEPTION_TO_INTEGRATION_TYPE.get(ex.getClass()));
        String errorMsg = extractErrors(externalApiErrors);
        // escapeHtml passes null through, so the advice fallback below still applies when parsing
        // found nothing.
        errorMsg = StringEscapeUtils.escapeHtml(errorMsg);
        if (errorMsg == null) {
            errorMsg = ex.getAdvice();
        }

        // Makes the message end as a sentence: Not Found becomes Not Found. while a text already
        // ending in ? is kept.
        if (!errorMsg.endsWith(".") && !errorMsg.endsWith("?")) {
            errorMsg += ".";
        }

        DefaultRestResponse response = new DefaultRestResponse(ex, ex.getMessage(), errorMsg);
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    @VisibleForTesting
    protected ExternalApiErrors parseError(String json) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ExternalApiErrors.class, new ExternalErrorAdapter());
        Gson instance = gsonBuilder.create();
        try {
            return instance.fromJson(json, ExternalApiErrors.class);
        }catch (JsonParseException e) {
            return null;
        }
    }

    protected ExternalApiErrors parseError(final String json, IntegrationType type ){
        // Null JSON and unknown types are handled first; the GitHub variants are read with a regex
        // and all other types with the generic Gson parse.
        if (json == null) {
            return null;
        }
        if (type == null) {
            return parseError(json);
        }
        switch(type){
            case GITHUB:
            case GITHUB_SERVER: {
                // Takes the first "message":"..." pair, with no spaces around the colon and no
                // quote in the value; e.g. {"message":"Validation Failed","errors":[...]} gives
                // messages [Validation Failed] and ignores errors. No match returns null.
                Pattern MESSAGE_ATTR_AND_VALUE_REGEX = Pattern.compile("\"message\"[:]\"([^\"]*)\"");
                Matcher matcher = MESSAGE_ATTR_AND_VALUE_REGEX.matcher(json);
                if (matcher.find()) {
                    String error = matcher.group(1);
                    ExternalApiErrors externalApiErrors = new ExternalApiErrors();
                    externalApiErrors.messages = Collections.singletonList(error);
                    return externalApiErrors;
                }
                return null;
            }
            case TFS_SERVER:
            case GITLAB:
            case GITLAB_SERVER:
            default:
                return parseError(json);
        }
    }

    /**
     * Joins all message entries, then all error entries, one per line; null input gives null so
     * the caller can fall back to the advice.
     */
    private String extractErrors(ExternalApiErrors externalErrors) {
        if (externalErrors == null) {
            return null;
        }

        Collection<String> messages = new ArrayList<String>();
        messages.addAll(externalErrors.messages);
        messages.addAll(externalErrors.errors);

        return StringUtils.join(messages, "\n");
    }

    /**
     * Bad credentials from any provider share one localized title and advice with status 401.
     */
    private Response generateNotAuthorizedError(WrappedIntegrationAPIException ex) {
        DefaultRestResponse response =
                new DefaultRestResponse(ex,
                        i18nManager.getText("git.error.wrong.username.password"),
                        i18nManager.getText("git.error.wrong.username.password.advice"));
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(response)
                .build();
    }

    private Response generateWrongPatError(WrappedIntegrationAPIException ex) {
        DefaultRestResponse response =
                new DefaultRestResponse(ex,
                        i18nManager.getText("git.error.wrong.pat"),
                        i18nManager.getText("git.error.wrong.pat.advice"));
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(response)
                .build();
    }

    /**
     * Same title as generateWrongPatError, but the advice text is filled with the all-repositories
     * link from UrlManager.
     */
    private Response generateWrongUserPatError(WrappedIntegrationAPIException ex) {
        DefaultRestResponse response =
                new DefaultRestResponse(ex,
                        i18nManager.getText("git.error.wrong.pat"),
                        i18nManager.getText("git.error.wrong.user.pat.advice", urlManager.getAllRepositoriesLink()));
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(response)
                .build();
    }

    /**
     * Used for the GitHub two-factor message; it still answers 401, but with the HTTP connection
     * title and advice.
     */
    private Response generateHttpConnectionError(WrappedIntegrationAPIException ex) {
        DefaultRestResponse response = new DefaultRestResponse(ex,
                i18nManager.getText("git.error.http.connection.v2"),
                i18nManager.getText("git.error.http.connection.v2.advice"));
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(response)
                .build();
    }

    /**
     * The base branch name is HTML-escaped before it is placed into the localized message, and the
     * status is 404.
     */
    private Response generateBranchNotExistsError(BranchCreationException ex) {
        DefaultRestResponse response = new DefaultRestResponse(ex,
                i18nManager.getText("git.errors.external-service.title"),
                i18nManager.getText("git.errors.external-service.base-branch-not-exists", StringEscapeUtils.escapeHtml(ex.getBaseBranch())));
        return Response.status(Response.Status.NOT_FOUND)
                .entity(response)
                .build();
    }

    private Response generateGitHubCreateBranchError(WrappedGithubBranchCreationException ex) {
        DefaultRestResponse response = new DefaultRestResponse(ex,
                i18nManager.getText("git.errors.external-service.title"),
                ex.getAdvice());
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(response)
                .build();
    }

    /**
     * The title is localized, but the message is the GitLab text itself after its JSON wrapping is
     * trimmed.
     */
    private Response generateGitLabPullRequestAlreadyExistsError(String originalErrorMsg, WrappedIntegrationAPIException ex) {
        String beautifulErrorMessage = removeUnnecessarySymbols(originalErrorMsg);

        DefaultRestResponse response = new DefaultRestResponse(ex,
                i18nManager.getText("git.errors.external-service.title"),
                beautifulErrorMessage);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(response)
                .build();
    }

    private Response generateTFSBranchExistsError(WrappedIntegrationAPIException ex) {
        DefaultRestResponse response = new DefaultRestResponse(ex,
                i18nManager.getText("git.errors.external-service.title"),
                i18nManager.getText("git.errors.external-service.tfs.cant-create-branch"));
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(response)
                .build();
    }

    private Response generateTFSPullRequestExistsError(WrappedIntegrationAPIException ex) {
        DefaultRestResponse response = new DefaultRestResponse(ex,
                i18nManager.getText("git.errors.external-service.title"),
                i18nManager.getText("git.errors.external-service.tfs.cant-create-pull-request"));
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(response)
                .build();
    }

    /**
     * For the raw cause {"message":["Cannot Create: This merge request already exists: [\"prw/#85
     * unique-0\"]"]}, the replace leaves Cannot Create: This merge request already exists:
     * "prw/#85 unique-0\"]"]}. Cutting the six END characters gives ...exists: "prw/#85 unique-0,
     * and the appended text closes it as ...exists: "prw/#85 unique-0". The length cut relies on
     * the caller having checked both ends.
     */
    private String removeUnnecessarySymbols(String originalErrorMsg) {
        originalErrorMsg = originalErrorMsg.replace(GITLAB_PULL_REQUEST_ALREADY_EXISTS_BEGIN, GITLAB_PULL_REQUEST_ALREADY_EXISTS_2);
        originalErrorMsg = originalErrorMsg.substring(0, originalErrorMsg.length() - GITLAB_PULL_REQUEST_ALREADY_EXISTS_END.length());
        return originalErrorMsg + "\".";
    }

    @VisibleForTesting
    protected static final class ExternalApiErrors {
        public List<String> errors = new ArrayList<String>();
        public List<String> messages = new ArrayList<String>();

        @Override
        public String toString() {
            return "ExternalApiErrors{" +
                    "errors=" + errors +
                    ", messages=" + messages +
                    '}';
        }
    }

    /**
     * Gson deserializer that accepts message and error either as a single value or as an array, so
     * providers using either shape fill the same lists.
     */
    private static class ExternalErrorAdapter implements JsonDeserializer<ExternalApiErrors> {

        public ExternalApiErrors deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ExternalApiErrors res = new ExternalApiErrors();
            // A missing element gives an object with empty lists rather than null.
            if (json == null || json.getAsJsonObject() == null) {
                return res;
            }

            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement jsonMessage = jsonObject.get("message");
            res.messages = parseAsArrayOrString(jsonMessage);

            jsonMessage = jsonObject.get("error");
            res.errors = parseAsArrayOrString(jsonMessage);

            return res;
        }

        private List<String> parseAsArrayOrString(JsonElement jsonMessage) {
            List<String> res = new ArrayList<String>();
            if (jsonMessage == null || jsonMessage.isJsonNull()) {
                return res;
            }

            if (jsonMessage.isJsonArray()) {
                JsonArray messages = jsonMessage.getAsJsonArray();
                // Array items are read with getAsString, so each item is expected to be a
                // primitive.
                for (int i = 0; i < messages.size(); i++) {
                    JsonElement obj = messages.get(i);
                    res.add(obj.getAsString());
                }
            } else {
                // A string or number is taken as text, and an object is kept as its JSON text;
                // e.g. {"error":{"code":1}} gives errors [{"code":1}].
                res.add(jsonMessage.isJsonPrimitive() ? jsonMessage.getAsString() : jsonMessage.toString());
            }

            return res;
        }
    }
}
