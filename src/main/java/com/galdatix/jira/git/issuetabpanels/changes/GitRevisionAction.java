/*
 * Renders one commit entry of an issue's Git tab. The constructor takes every collaborator the
 * rendering needs and keeps them unchanged. getHtml fills a fresh Velocity parameter map through
 * populateVelocityParams and renders the commit template into a string. getTimePerformed hands
 * Jira the commit's own date, which decides where the entry sits. No state changes between calls,
 * so each render starts from the same inputs.
 */
package com.galdatix.jira.git.issuetabpanels.changes;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.projecttabpanels.GitProjectViewContextProvider;
import com.galdatix.jira.git.utils.MockVelocityContextRequest;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.DateTool;

/**
 * One commit of an issue in the issue's Git commits tab, dated by the commit and rendered from
 * its RevisionData.
 */
public class GitRevisionAction extends AbstractIssueAction {
    /**
     * Classpath location of the Velocity template that getHtml renders for every commit.
     */
    private static final String COMMIT_TEMPLATE = "templates/plugins/git/issuetabpanels/git-commit.vm";
    private static final Logger log = Logger.getLogger(GitRevisionAction.class);

    private final TemplateRenderer templateRenderer;
    private final SoyTemplateRenderer soyRenderer;
    private final I18nHelper i18n;
    private final DateTimeFormatter dateTimeFormatter;
    private final UrlManager urlManager;
    private final RevisionData revisionData;
    private final Project project;
    private final BuildProperties buildProperties;

    public GitRevisionAction(IssueTabPanelModuleDescriptor descriptor, TemplateRenderer templateRenderer,
                             SoyTemplateRenderer soyRenderer, I18nHelper i18n, DateTimeFormatter dateTimeFormatter,
                             UrlManager urlManager, RevisionData revisionData, Project project,
                             BuildProperties buildProperties) {
        super(descriptor);
        this.templateRenderer = templateRenderer;
        this.soyRenderer = soyRenderer;
        this.i18n = i18n;
        this.dateTimeFormatter = dateTimeFormatter;
        this.urlManager = urlManager;
        this.revisionData = revisionData;
        this.project = project;
        this.buildProperties = buildProperties;
    }

    public RevisionData getRevisionData() {
        return revisionData;
    }

    public Project getProject() {
        return project;
    }

    /**
     * The commit's time, so the tab orders commits as they were made.
     */
    @Override
    public Date getTimePerformed() {
        return revisionData.getTimePerformed();
    }

    /**
     * Always false, so the entry is not offered to Jira's combined all-actions tab.
     */
    public boolean isDisplayActionAllTab() {
        return false;
    }

    /**
     * A rendering failure shows its message instead of the commit.
     */
    @Override
    public String getHtml() {
        // A new map per call: nothing from an earlier render is reused.
        Map<String, Object> params = new HashMap<String, Object>();
        populateVelocityParams(params);
        Writer writer = new StringWriter();
        try {
            // Any Throwable, Errors included, is caught and logged, and its message is returned in
            // place of the HTML; that message may be null, and then the tab gets null.
            templateRenderer.render(COMMIT_TEMPLATE, params, writer);
        } catch (Throwable e) {
            log.error("Error rendering commit info: " + e.getMessage(), e);
            return e.getMessage();
        }
        // Trimmed so whitespace at the template's edges adds no space around the entry.
        return writer.toString().trim();
    }

    /**
     * Each key is the variable name the template reads, so renaming a key changes what the
     * template sees under that name.
     */
    protected void populateVelocityParams(Map map) {
        map.put("commit", revisionData);
        map.put("project", project);
        // A fresh DateTool per render gives the template Velocity's date helpers.
        map.put("date", new DateTool());
        map.put("soyRenderer", soyRenderer);
        map.put("i18n", i18n);
        map.put("dateFormatter", dateTimeFormatter);
        map.put("pluginKey", buildProperties.getPluginKey());
        map.put("dateTimeStyle", new GitProjectViewContextProvider.MockDateTimeStyle());
        map.put("req", new MockVelocityContextRequest(urlManager.getJiraBaseUrl()));
        // The action itself goes in last, so the template can call getPluginResourceKey and the
        // getters of this object.
        map.put("action", this);
    }

    /**
     * Delegates to BuildProperties, turning a file name into this plugin's resource key for the
     * template.
     */
    public String getPluginResourceKey(String file) {
        return buildProperties.getPluginResourceKey(file);
    }
}
