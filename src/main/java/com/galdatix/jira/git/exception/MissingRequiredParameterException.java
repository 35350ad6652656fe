/*
 * Reports a missing required parameter by name, with a fixed advice key.
 */
package com.galdatix.jira.git.exception;

public class MissingRequiredParameterException extends GitPluginException {

	private String parameter;

	public MissingRequiredParameterException(String parameter) {
		this.parameter = parameter;
	}

	public String getMessage() {
		// The parameter name goes into the text without HTML escaping.
		return getText("git.error.missing.required.param", parameter);
	}

	@Override
	protected String getAdviceKey() {
		return "git.error.missing.required.param.advice";
	}

}
