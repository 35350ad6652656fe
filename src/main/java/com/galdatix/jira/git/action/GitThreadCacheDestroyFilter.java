/*
 * Servlet filter that wraps each request with resets of the thread-local permission cache. It
 * looks up the manager from OSGi on every request and clears it before passing the request down
 * the chain. It clears it again after the chain returns, so cached permission results never
 * outlive one request on a reused server thread.
 */
package com.galdatix.jira.git.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.galdatix.jira.git.ThreadLocalPermissionManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Resets the thread-local permission cache before and after each request.
 */
public class GitThreadCacheDestroyFilter implements Filter {

    @Override
    public void init(FilterConfig fc) throws ServletException {
    	 	 
    }
    
    /**
     * The lookup runs on every call rather than being stored, so it always uses the component that
     * is currently registered.
     */
    protected ThreadLocalPermissionManager getThreadLocalPermissionsManager() {
    	 return ComponentAccessor.getOSGiComponentInstanceOfType(ThreadLocalPermissionManager.class);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ThreadLocalPermissionManager threadPermissionManager = getThreadLocalPermissionsManager();
    	
    	// The first reset drops anything a previous request left on this pooled thread before this
    	// request checks permissions.
    	threadPermissionManager.reset();
    	try {
    		chain.doFilter(request, response);
    	}
    	finally {
            // Sitting in finally, the second reset runs even when the chain throws, so a failed
            // request cannot leave cached permissions behind.
            threadPermissionManager.reset();
    	}
    }

    @Override
    public void destroy() {
    }
}
