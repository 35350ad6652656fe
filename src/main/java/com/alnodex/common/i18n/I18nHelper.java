/*
 * Declares a lookup that returns non-null text for an i18n key.
 */
package com.alnodex.common.i18n;

import javax.annotation.Nonnull;

public interface I18nHelper {

    @Nonnull
    String getText(@Nonnull final String i18nKey);
}
