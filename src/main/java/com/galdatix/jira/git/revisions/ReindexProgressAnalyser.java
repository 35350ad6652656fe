package com.galdatix.jira.git.revisions;

/**
 * Transforms ReindexProgressMonitor into the percent complete
 */
public class ReindexProgressAnalyser {
    /**
     * ProgressAnalizer's parameters holder. Count of repos, tasks per monitor and the current repo index.
     */
    public static class AnalyserParameters {
        private final int repositoriesNumber;
        private final int tasksNumberPerMonitor;
        private final int currentRepoIndex;
        private final ReindexProgressMonitor currentMonitor;

        public AnalyserParameters(int repositoriesNumber, int tasksNumberPerMonitor, int currentRepoIndex, ReindexProgressMonitor currentMonitor) {
            // Checked eagerly because getMonitorPercent dereferences the monitor with no null
            // check.
            if (currentMonitor == null) {
                throw new NullPointerException("currentMonitor supposed to be not null");
            }
            this.repositoriesNumber = repositoriesNumber;
            this.tasksNumberPerMonitor = tasksNumberPerMonitor;
            this.currentRepoIndex = currentRepoIndex;
            this.currentMonitor = currentMonitor;
        }

        public double getFullPercent() {
            // Each repo counts for 100 points: with 4 repos, index 1 and the monitor at 50, (100 +
            // 50) / 4 = 37.5. The division is in double, so zero repos gives NaN or infinity
            // rather than an exception.
            return (currentRepoIndex * 100 + getMonitorPercent()) / repositoriesNumber;
        }

        public ReindexProgressMonitor getCurrentMonitor() {
            return currentMonitor;
        }

        /**
         * Returns current monitor progress percent.
         * Each monitor has tasks number set and current task number in progress. So percent is calculated as percent for current task
         * added to completed tasks percent.
         * @return monitor percent
         */
        private double getMonitorPercent() {
            if (currentMonitor.isFinished()) {
                return 100.0D;
            }
            int monitorTasksCount = currentMonitor.getTasksCount();
            if (monitorTasksCount == 0) {
                // No tasks reported yet counts as not started.
                return 0.0D;
            }
            // When the monitor reports more tasks than expected, grow the assumed total so the percent stays below 100
            int hypotheticalMaxTasksCount = (monitorTasksCount > tasksNumberPerMonitor) ? (monitorTasksCount + 2) : tasksNumberPerMonitor;
            // With 5 expected tasks, 3 reported and the last stage at 40: (2 * 100 + 40) / 5 = 48.
            // With 7 reported, the total becomes 9, so even (600 + 100) / 9 is about 77.8.
            double completeCount = monitorTasksCount - 1;
            return (completeCount * 100.0D + currentMonitor.getPcntForLastStage()) / hypotheticalMaxTasksCount;
        }
    }

    /**
     * A zero-repo placeholder so that getMonitor has a monitor before the first updateParameters
     * call.
     */
    protected AnalyserParameters analyserParameters = new AnalyserParameters(0, 0, 0, new ReindexProgressMonitor());

    private boolean isFinished;

    public void updateParameters(int repositoriesNumber, int tasksNumberPerMonitor, int currentRepoIndex, ReindexProgressMonitor currentMonitor) {
        analyserParameters = new AnalyserParameters(repositoriesNumber, tasksNumberPerMonitor, currentRepoIndex, currentMonitor);
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
        // Always marks the current monitor finished, even when called with false.
        getMonitor().setFinished(true);
    }

    public boolean isFinished() {
        return isFinished;
    }

    public AnalyserParameters getAnalyserParameters() {
        return analyserParameters;
    }

    public ReindexProgressMonitor getMonitor() {
        return analyserParameters == null ? null : analyserParameters.getCurrentMonitor();
    }
}
