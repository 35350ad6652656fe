// Stand-in for com.atlassian.sal.api.message.Message: an i18n key with its arguments.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {
    String getKey();

    Serializable[] getArguments();
}
