/*
 * Wraps I18nHelper for Velocity templates, adding plural-aware lookup. A number is mapped to a
 * form index by a JavaScript formula read from the bundle, and "key.plural.index" is then looked
 * up with the number as argument.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.Logger;

/**
 * Class is used to mask some I18nHelper methods from velocity code.
 */

public class I18nHelperVmWrapper {

    private static Logger log = Logger.getLogger(I18nHelperVmWrapper.class);
    private final I18nHelper i18n;

    public I18nHelperVmWrapper(I18nHelper i18n) {

        this.i18n = i18n;
    }

    public String getText(String key, Object... arguments) {
        return i18n.getText(key, arguments);
    }

    public Locale getUserLocale() {
        return i18n.getLocale();
    }

    public String getPluralText(String key, int n) {
        int keyIndex = getPluralKeyIndex(n);
        String keyI = key + ".plural." + keyIndex;
        String result = getText(keyI, n);
        // A null result falls back to the base key without arguments.
        return (result != null) ? result : getText(key);
    }

    private int getPluralKeyIndex(int n) {
        String pluralFormFormula = getText("bbb.gp.plural-forms.formula");
        String pluralFormModStr = getText("bbb.gp.plural-forms.formula-mod");
        // The formula-mod entry must hold an integer, otherwise valueOf throws
        // NumberFormatException. Its value bounds the valid form indexes.
        int pluralFormMod = Integer.valueOf(pluralFormModStr.trim());

        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");
        int keyIndex = 0;
        jsEngine.put("n", n);
        try {
            // Starting from 0.0 makes the engine return a double, so the result always parses with
            // Double.valueOf. For example, a result of 1 gives "1.0" and index 1.
            String formulaWithDoubleRes = "plural=0.0; plural=plural + " + pluralFormFormula;
            Object formulaResult = jsEngine.eval(formulaWithDoubleRes);
            keyIndex = Double.valueOf(formulaResult.toString()).intValue();
        } catch (ScriptException ex) {
            throw new IllegalArgumentException("i18n: can't get plural formula for n=" + n + " locale=" + getUserLocale().toString(), ex);
        }
        
        // An index at or above the bound is logged and replaced by 0. With a bound of 2, an index
        // of 2 becomes 0.
        if (keyIndex >= pluralFormMod) {
            log.error("i18n: Wrong plural formula. keyIndex >= pluralFormMod for n = " + n);
            keyIndex = 0;
        }
        return keyIndex;
    }

}
