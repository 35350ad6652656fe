/*
 * Adds an overall percentage to the reindex progress monitor for a clone made of five sub-tasks.
 * startGlobalTask opens an entry that tracks the whole job, each update recomputes it from all
 * entries, and setFinished pins it to 100. startGlobalTask must run before update or setFinished,
 * because both use globalTaskProgress.
 */
package com.galdatix.jira.git.action.repository;

import com.galdatix.jira.git.revisions.ReindexProgressMonitor;

public class CloneProgressMonitor extends ReindexProgressMonitor {

  private static final int TOTAL_SUB_TASKS = 5;
  private ProgressEntry globalTaskProgress;

  public void startGlobalTask(String taskName) {
    beginTask(taskName, 0);
    globalTaskProgress = getCurrentProgressEntry();
    globalTaskProgress.setPrcntDouble(0.0);
    globalTaskProgress.setPrcntInteger(0);
  }

  @Override
  public void setFinished(boolean finished) {
    super.setFinished(finished);
    globalTaskProgress.setPrcntDouble(100.0);
  }

  public Double getPcntForGlobalTask() {
    // Reports 0 until startGlobalTask has created the global entry.
    return (globalTaskProgress == null ? 0 : globalTaskProgress.getPrcntDouble());
  }

  @Override
  public void update(int i) {
    super.update(i);
    updateGlobalTaskPercentage();
  }

  private void updateGlobalTaskPercentage() {
    double totalPercentage = (double) TOTAL_SUB_TASKS * 100;
    double sumPercentage = 0;
    for (ProgressEntry entry : getEntries()) {
      sumPercentage += (double) entry.getPrcntDouble();
    }
    // If the entry percentages sum to 250, result is 250/500 = 0.5, and both fields are set to 50.
    double result = sumPercentage / totalPercentage;
    globalTaskProgress.setPrcntInteger((int) (result * 100));
    globalTaskProgress.setPrcntDouble((double) Math.round(result * 100) * 1.0);
  }

}
