/*
 * Reports project ids that failed an import mapping check, listing them in one message with no
 * advice key.
 */
package com.galdatix.jira.git.exception;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class InvalidProjectMappingException extends GitPluginException {

    private Collection<Long> ids;
	public InvalidProjectMappingException(Collection<Long> ids) {
		this.ids = ids;
	}

	@Override
	public String getMessage() {
		// The ids are joined with comma and space, so a collection holding 3 and 7 yields "3, 7".
		return getText("git.import.error.invalid.project.ids", StringUtils.join(ids, ", "));
	}

	@Override
	protected String getAdviceKey() {
		return null;
	}

}
