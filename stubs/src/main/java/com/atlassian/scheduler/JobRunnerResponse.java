// Stand-in for com.atlassian.scheduler.JobRunnerResponse: how a job run ended.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Success carries no message here; the library also has success(String) to attach one.
     */
    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(false, cause == null ? null : cause.toString());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return success ? "success" : "failed: " + message;
    }
}
