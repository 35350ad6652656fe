/*
 * Admin action for the single reindex web hook: a GET shows its current state, and a POST saves an
 * enable or disable request and then shows the stored state again. Form fields bind through the
 * setters, doExecute pushes them to WebHooksManager, and loadHooks refills the same fields from
 * the manager, so the page renders persisted values.
 */
package com.galdatix.jira.git.action;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.WebHook;
import com.galdatix.jira.git.WebHooksManager;
import com.galdatix.jira.git.ao.model.WebHookEntry;

import org.apache.commons.lang.StringUtils;

public class WebHooksAction extends BaseGitActionSupport {
	
	private final WebHooksManager manager;
	
	private WebHook reindexWebHook;
	private Boolean reindexWebHookEnabled;
	private String reindexWebHookSecret;
	private String reindexWebHookBaseUrl;
	private boolean updated;

    public WebHooksAction(PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager, WebHooksManager manager, BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
    	this.manager = manager;
	}
	
	@Override
	public String doDefault() {
		String baseValidationRes = super.doDefault();
		// Any result other than input from the base class is passed straight through, and the
		// hooks are not loaded.
		if (!"input".equals(baseValidationRes)) {
			return baseValidationRes;
		}
		
		loadHooks();
		return "success";
	}

	@Override
	protected String doExecute() throws Exception {
		// Only POST changes state; any other method falls back to the read-only display path.
		if(!"POST".equals(request.getMethod())) {
			return doDefault();
		}

		if (!hasPermissions()) {
			return "permissionviolation";
		}

		// A secret is required on every submit, including one that disables the hook.
		if (StringUtils.isBlank(reindexWebHookSecret)) {
			addErrorMessage(getText("git.webhooks.secret.error.required"));
			return "error";
		}

		if(Boolean.TRUE.equals(reindexWebHookEnabled)) {
			manager.enableWebHook(WebHookEntry.Type.REINDEX, reindexWebHookSecret);
		} else {
			manager.disableWebHook(WebHookEntry.Type.REINDEX);
		}
		
		// Reloading makes the fields reflect what the manager stored rather than what was posted;
		// updated lets the view show that a save happened.
		loadHooks();
		updated = true;
		return "success";
	}

	/**
	 * Overwrites all four bound fields, including any values posted with the request.
	 */
	private void loadHooks() {
		reindexWebHook = manager.getWebHook(WebHookEntry.Type.REINDEX);
		reindexWebHookEnabled = reindexWebHook.isEnabled();
		reindexWebHookSecret = reindexWebHook.getSecret();
		reindexWebHookBaseUrl = reindexWebHook.getBaseUrl();
	}

	public WebHook getReindexWebHook() {
		return reindexWebHook;
	}

	public void setReindexWebHook(WebHook reindexWebHook) {
		this.reindexWebHook = reindexWebHook;
	}

	public Boolean getReindexWebHookEnabled() {
		return reindexWebHookEnabled;
	}

	public void setReindexWebHookEnabled(Boolean reindexWebHookEnabled) {
		this.reindexWebHookEnabled = reindexWebHookEnabled;
	}

	public String getReindexWebHookSecret() {
		return reindexWebHookSecret;
	}

	public void setReindexWebHookSecret(String reindexWebHookSecret) {
		this.reindexWebHookSecret = reindexWebHookSecret;
	}

	public String getReindexWebHookBaseUrl() {
		return reindexWebHookBaseUrl;
	}

	public void setReindexWebHookBaseUrl(String reindexWebHookBaseUrl) {
		this.reindexWebHookBaseUrl = reindexWebHookBaseUrl;
	}

	public boolean isUpdated() {
		return updated;
	}

}
