/*
 * Base bean for the plugin's REST replies, serialized through its annotated getters into success,
 * title, message, stacktrace and error. A new instance reports success. The Throwable constructors
 * turn an exception into a failure reply that carries the exception's full stack trace, and
 * subclasses add their own payload fields.
 */
package com.galdatix.jira.git.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@SuppressWarnings("unused") // used for JSON output
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultRestResponse {

    /**
     * Defaults to true, so the no-argument constructor yields a successful reply.
     */
    private boolean success = true;
    private String title;
    private String message;
    private String stacktrace;
    private String error;


    @Deprecated // this empty constructor is used while serialisation
    public DefaultRestResponse() {}

    public DefaultRestResponse(DefaultRestResponse that) {
        this.success = that.success;
        this.title = that.title;
        this.message = that.message;
        this.stacktrace = that.stacktrace;
    }

    public DefaultRestResponse(Throwable ex) {
        this(ex, null, null);
    }

    public DefaultRestResponse(Throwable ex, String title, String advice) {
        // Checked only when the JVM runs with assertions enabled.
        assert(ex != null);
        // The flag is false here, so the else branch below always runs and the advice is defaulted
        // instead of asserted.
        boolean isDeveloperEnvironment = false;

        this.title = title;
        this.message = advice;
        this.stacktrace = ExceptionUtils.getStackTrace(ex);
        this.success = false;
        if (isDeveloperEnvironment) {
            assert(!StringUtils.isEmpty(this.message));
        } else {
            // A null or empty advice becomes "unknown error", so a failure reply built here never
            // carries an empty message.
            this.message = !StringUtils.isEmpty(this.message) ? this.message : "unknown error";
        }
    }

    @XmlElement
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @XmlElement
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The advice is the message shown to the user, as in the failure constructor.
     */
    public void setAdvice(String advice) {
        this.message = advice;
    }

    @XmlElement
    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    @XmlElement
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
