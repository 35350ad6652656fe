/*
 * Context provider for the project-centric Git view. The framework calls the single-argument
 * getContextMap with its own context. That call adds this view's item marker and bundles i18n, a
 * user-bound date formatter, the date style accessors and the Soy renderer as components. It then
 * hands everything to the shared GitProjectRevisionsDataProvider, whose result becomes the
 * template's parameters.
 */
package com.galdatix.jira.git.projecttabpanels;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.HashMap;
import java.util.Map;

public class GitProjectViewContextProvider implements ContextProvider {

    /**
     * Distinguishes this view's data from the classic tab's, which sends its own value under item.
     */
    private static final String ITEM = "git-project-view";

    private final GitProjectRevisionsDataProvider dataProvider;
    private final I18nHelper i18n;
    private final DateTimeFormatter dateTimeFormatter;
    private final SoyTemplateRenderer soyRenderer;
    
    public GitProjectViewContextProvider(GitProjectRevisionsDataProvider dataProvider,
                                         I18nHelper i18n,
                                         DateTimeFormatter dateTimeFormatter,
                                         SoyTemplateRenderer soyRenderer) {
        this.dataProvider = dataProvider;
        this.i18n = i18n;
        this.dateTimeFormatter = dateTimeFormatter;
        this.soyRenderer = soyRenderer;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
    }

    /**
     * Delegates straight to the data provider. The single-argument form builds the components and
     * funnels into this one.
     */
    public Map<String, Object> getContextMap(ApplicationUser user, Map<String, Object> context, Map<String, Object> components) {
        return this.dataProvider.getData(user, context, components);
    }

    public Map<String, Object> getContextMap(Map<String, Object> context) {
        final Object userObj = context.get("user");
        // Writes into the caller's context map, so that map must be mutable; getData later copies
        // item into its result.
        context.put("item", ITEM);
        Map<String, Object> components = new HashMap<String, Object>();
        components.put("i18n", this.i18n);
        // A null formatter is passed on as null; otherwise it is bound to the logged-in user's
        // settings.
        components.put("dateFormatter", dateTimeFormatter == null ? dateTimeFormatter : dateTimeFormatter.forLoggedInUser());
        components.put("dateTimeStyle", new MockDateTimeStyle());
        components.put("soyRenderer", this.soyRenderer);
        
        return getContextMap((ApplicationUser) userObj, context, components);
    }

    /**
     * Exposes the DateTimeStyle constants through instance getters so templates can read them as
     * properties of an object, for example dateTimeStyle.COMPLETE resolving through getCOMPLETE.
     * Each field only holds the matching constant.
     */
    public static class MockDateTimeStyle {
        private final DateTimeStyle TIME = DateTimeStyle.TIME;
        private final DateTimeStyle DATE = DateTimeStyle.DATE;
        private final DateTimeStyle COMPLETE = DateTimeStyle.COMPLETE;
        private final DateTimeStyle RELATIVE = DateTimeStyle.RELATIVE;
        private final DateTimeStyle DATE_TIME_PICKER = DateTimeStyle.DATE_TIME_PICKER;
        private final DateTimeStyle DATE_PICKER = DateTimeStyle.DATE_PICKER;
        private final DateTimeStyle RELATIVE_WITH_TIME_ONLY = DateTimeStyle.RELATIVE_WITH_TIME_ONLY;
        private final DateTimeStyle RELATIVE_ALWAYS_WITH_TIME = DateTimeStyle.RELATIVE_ALWAYS_WITH_TIME;
        private final DateTimeStyle RELATIVE_WITHOUT_TIME = DateTimeStyle.RELATIVE_WITHOUT_TIME;
        private final DateTimeStyle ISO_8601_DATE_TIME = DateTimeStyle.ISO_8601_DATE_TIME;
        private final DateTimeStyle ISO_8601_DATE = DateTimeStyle.ISO_8601_DATE;
        private final DateTimeStyle RSS_RFC822_DATE_TIME = DateTimeStyle.RSS_RFC822_DATE_TIME;

        public DateTimeStyle getTIME() {
            return TIME;
        }

        public DateTimeStyle getDATE() {
            return DATE;
        }

        public DateTimeStyle getCOMPLETE() {
            return COMPLETE;
        }

        public DateTimeStyle getRELATIVE() {
            return RELATIVE;
        }

        public DateTimeStyle getDATE_TIME_PICKER() {
            return DATE_TIME_PICKER;
        }

        public DateTimeStyle getDATE_PICKER() {
            return DATE_PICKER;
        }

        public DateTimeStyle getRELATIVE_WITH_TIME_ONLY() {
            return RELATIVE_WITH_TIME_ONLY;
        }

        public DateTimeStyle getRELATIVE_ALWAYS_WITH_TIME() {
            return RELATIVE_ALWAYS_WITH_TIME;
        }

        public DateTimeStyle getRELATIVE_WITHOUT_TIME() {
            return RELATIVE_WITHOUT_TIME;
        }

        public DateTimeStyle getISO_8601_DATE_TIME() {
            return ISO_8601_DATE_TIME;
        }

        public DateTimeStyle getISO_8601_DATE() {
            return ISO_8601_DATE;
        }

        public DateTimeStyle getRSS_RFC822_DATE_TIME() {
            return RSS_RFC822_DATE_TIME;
        }
    }
}
