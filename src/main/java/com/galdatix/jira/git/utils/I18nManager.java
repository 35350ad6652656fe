/*
 * Looks up localized strings for a locale kept per thread: callers set it with setThreadLocale,
 * and getText then loads every translation under the key as a prefix for that locale and formats
 * the matching entry with MessageFormat. getPluralText first runs a plural formula, itself read
 * from the translations, in a JavaScript engine to get an index, then reads key + ".plural." +
 * index and falls back to the bare key. The locale is held in a static InheritableThreadLocal, so
 * all instances share it and a thread started later copies its parent's value.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.Logger;

public class I18nManager {

  /**
   * Static, so a locale set through one instance is seen by every instance on the same thread; a
   * thread that never set one gets the JVM default.
   */
  private static final InheritableThreadLocal<Locale> local = new InheritableThreadLocal<Locale>() {
    @Override
    protected Locale initialValue() { return Locale.getDefault(); }
  };

  private static Logger log = Logger.getLogger(I18nManager.class);

  private final I18nResolver i18nResolver;
  private final JiraAuthenticationContext jiraAuthenticationContext;

  public I18nManager(I18nResolver i18nResolver, JiraAuthenticationContext jiraAuthenticationContext) {
    this.i18nResolver = i18nResolver;
    this.jiraAuthenticationContext = jiraAuthenticationContext;
  }

  public void setThreadLocale(Locale locale) {
    local.set(locale);
  }
  
  public Locale getThreadLocale() {
    Locale locale = local.get();
    // Guards against setThreadLocale(null), which stores null rather than resetting to the initial
    // value.
    return locale == null ? Locale.getDefault() : locale;
  }
  
  public Locale getUserLocale() {
    return jiraAuthenticationContext.getLocale();
  }

  public I18n getForPrefix(String prefix) {
    // The map holds all keys starting with the prefix, so a prefix equal to a full key also brings
    // in that key's longer siblings.
    return new I18nImpl(i18nResolver.getAllTranslationsForPrefix(prefix, getThreadLocale()));
  }

  /**
   * Unlike getText, this does not pass the thread locale and applies no MessageFormat arguments.
   */
  public String getSimpleText(String key) {
    return i18nResolver.getText(key);
  }

  public String getText(String key, Object... arguments) {
    // Returns null when the key has no translation for the thread locale, because I18nImpl yields
    // null for a missing pattern.
    return getForPrefix(key).getText(key, arguments);
  }

  public String getPluralText(String key, int n) {
    // Example: key "x" and n = 5 with a formula giving 1 reads "x.plural.1" with 5 as argument
    // {0}; if that key is absent it returns getText("x") with no arguments.
    int keyIndex = getPluralKeyIndex(n);
    String keyI = key + ".plural." + keyIndex;
    String result = getText(keyI, n);
    return result != null ? result : getText(key); 
  }

  // Evaluates the localized plural formula with a JavaScript engine to pick the plural key index.
  private int getPluralKeyIndex(int n) {
    // Both keys must resolve for the thread locale; the mod value is the number of plural forms
    // and bounds the index below.
    String pluralFormFormula = getText("bbb.gp.plural-forms.formula");
    String pluralFormModStr = getText("bbb.gp.plural-forms.formula-mod");
    int pluralFormMod = Integer.valueOf(pluralFormModStr.trim());

    ScriptEngineManager mgr = new ScriptEngineManager();
    // A fresh engine per call, so variables bound by one evaluation do not carry into the next.
    ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");

    int keyIndex = 0;

    // The formula refers to the count through the script variable n.
    jsEngine.put("n", n);
    try {
      // start from 0.0 so the formula result is always numeric
      String formulaWithDoubleRes = "plural=0.0; plural=plural + " + pluralFormFormula;
      Object formulaResult = jsEngine.eval(formulaWithDoubleRes);
      // The script result, for example "1.0", is parsed as a double and truncated to the int 1.
      keyIndex = Double.valueOf(formulaResult.toString()).intValue();
    }
    catch (ScriptException ex) {
      // The message reports the user's locale from the authentication context, which can differ
      // from the thread locale used to load the formula.
      throw new IllegalArgumentException("i18n: can't get plural formula for n=" + n
                                         + " locale=" + getUserLocale().toString(), ex);
    }

    // fall back to the first form if the formula yields an index out of range
    if(keyIndex >= pluralFormMod) { log.error("i18n: Wrong plural formula. keyIndex >= pluralFormMod for n = " + n); keyIndex = 0; }
    return keyIndex;
  }

  /**
   * Wraps one prefix's translation map as loaded by getForPrefix; it does not reload, so it
   * reflects the locale at creation.
   */
  private static class I18nImpl implements I18n {

    private final Map<String,String> map;

    public I18nImpl(Map<String, String> map) {
      this.map = map;
    }

    @Override
    public String getText(String key, Object... arguments) {
      // A key missing from the loaded map gives null, because MessageFormat.format does not accept
      // a null pattern.
      String pattern = map.get(key);
      return pattern == null ? null : MessageFormat.format(pattern, arguments);
    }
  }

  public interface I18n {
    String getText(String key, Object... arguments);
  }
}
