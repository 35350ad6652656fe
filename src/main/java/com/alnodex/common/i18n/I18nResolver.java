/*
 * Declares a non-null text lookup for an i18n key that also takes serializable arguments.
 */
package com.alnodex.common.i18n;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface I18nResolver {

    @Nonnull
    String getText(@Nonnull final String i18nKey, final Serializable... arguments);
}
