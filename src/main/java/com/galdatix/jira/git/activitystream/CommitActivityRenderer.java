/*
 * Turns one CommitActivity into HTML for an activity stream entry. The title comes from a Velocity
 * template that gets the author, the resolved issues and a link to the commit viewer. The summary
 * renders two commit templates, one after the other, into a single writer. It passes a mock
 * request context, so templates written for a page request can run outside one. No separate
 * content is produced. Any rendering failure comes back as HTML holding the exception message, not
 * as an exception.
 */
package com.galdatix.jira.git.activitystream;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.utils.MockVelocityContextRequest;

import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

class CommitActivityRenderer implements StreamsEntry.Renderer{

    private CommitActivity activity;
    private SoyTemplateRenderer soyRenderer;
    private BuildProperties buildProperties;
    private TemplateRenderer templateRenderer;
    
    public CommitActivityRenderer(CommitActivity activity, SoyTemplateRenderer soyRenderer, 
            BuildProperties buildProperties, TemplateRenderer templateRenderer){
        this.activity = activity;
        this.soyRenderer = soyRenderer;
        this.buildProperties = buildProperties;
        this.templateRenderer = templateRenderer;
    }

    
    public Html renderTitleAsHtml(StreamsEntry entry) {
        Map <String, Object> params = new HashMap<String, Object>();
        params.put("baseUrl", activity.getBaseUrl());
        params.put("authorName", activity.getAuthorName());
        params.put("authorProfileUrl", activity.getAuthorProfileUrl());
        params.put("issues", activity.getIssues());
        params.put("commitUrl", String.format("%s/secure/bbb.gp.gitviewer.Commit.jspa?commitId=%s&repoId=%d", activity.getBaseUrl(), 
                activity.getCommitHash(), activity.getRepoId())); 
        
        Html title = renderTemplate("templates/plugins/git/activity-stream/entry-title.vm", params);
        return title;
    }

    
    public Option<Html> renderSummaryAsHtml(StreamsEntry entry) {
        // One mock context built on the Jira base URL stands in for both req and action, so the
        // template can resolve either name.
        MockVelocityContextRequest mockContext = new MockVelocityContextRequest(activity.getBaseUrl());
        Map <String, Object> params = new HashMap<String, Object>();
        params.put("commit", activity.getCommitData());
        params.put("soyRenderer", soyRenderer);
        params.put("pluginKey", buildProperties.getPluginKey());
        params.put("req", mockContext);
        params.put("action", mockContext);

        try{            
            StringWriter html = new StringWriter();
            
            
            // Renders the code review commit template with no parameters, then the activity stream
            // template with the parameters, into the same writer; the summary is the two outputs
            // joined in this order.
            templateRenderer.render("templates/plugins/git/codereview/commit.vm", html);
            templateRenderer.render("templates/plugins/git/activity-stream/commit.vm", params, html);
            
            return Option.option(new Html(html.toString()));
        } catch (Exception ex){
            // A failure in either render drops any partial output and shows only the exception
            // message as the summary.
            return Option.option(new Html(ex.getMessage()));
        }
    }
    
    
    public Option<Html> renderContentAsHtml(StreamsEntry entry) {
    	// Entries have a title and a summary only; an empty content option tells the stream there
    	// is nothing more to expand.
    	return Option.none();
    }
    
    
    /**
     * Both URI overloads ignore the URI and delegate to the single-argument versions, so every
     * request path renders the same HTML.
     */
    public Option<Html> renderSummaryAsHtml(URI uri, StreamsEntry se) {
        return renderSummaryAsHtml(se);
    }
    
    public Option<Html> renderContentAsHtml(URI uri, StreamsEntry se) {
        return renderContentAsHtml(se);
    }
    
    
    /**
     * Renders one template with the given parameters; on any exception it returns the message as
     * HTML, so a broken template shows text instead of failing the whole feed.
     */
    private Html renderTemplate(String resource, Map<String, Object> params){
        try {
            StringWriter html = new StringWriter();
            templateRenderer.render(resource, params, html);
            
            return new Html(html.toString()); 
        }catch (Exception ex) {
            return new Html(ex.getMessage());
        }
    }
}
