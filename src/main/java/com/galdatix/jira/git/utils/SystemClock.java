package com.galdatix.jira.git.utils;

/**
 * Clock backed by the system time.
 */
public class SystemClock implements Clock {
  @Override
  public long getCurrentMilliseconds() {
    return System.currentTimeMillis();
  }

  /**
   * Each call returns a new instance. The instances hold no state.
   */
  public static Clock getInstance() {
    return new SystemClock();
  }
}
