// Stand-in for com.atlassian.sal.api.lifecycle.LifecycleAware: a component told when the application has started.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();
}
