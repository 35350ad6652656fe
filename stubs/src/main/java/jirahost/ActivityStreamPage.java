// Stand-in for the Activity Streams plugin's feed: asks the add-on's activity stream providers, as the gadget does.
package jirahost;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.SimpleActivityRequest;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;

/**
 * {@code /plugins/servlet/streams?maxResults=N[&issueKey=KEY][&user=NAME][&activity=TYPE:VERB...]}: for every
 * provider module, the activity options of its filter option provider, each as
 * {@code <div class="activity" id="type:verb">label</div>}, then the entries of its providers, each as
 * {@code <div class="entry" id="...">title</div>} followed by its summary and content.
 * {@code activity} is the providers' own "activity" filter, as the stream's activity filter sets it.
 */
public class ActivityStreamPage extends HttpServlet {

    private final Components components;
    private final Descriptor descriptor;

    public ActivityStreamPage(Components components, Descriptor descriptor) {
        this.components = components;
        this.descriptor = descriptor;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String maxResults = request.getParameter("maxResults");
        SimpleActivityRequest activityRequest = new SimpleActivityRequest(maxResults == null ? 10 : Integer.parseInt(maxResults));
        if (request.getParameter("issueKey") != null) {
            activityRequest.addStandardFilter(StandardStreamsFilterOption.ISSUE_KEY.getKey(), StreamsFilterType.Operator.IS, request.getParameter("issueKey"));
        }
        if (request.getParameter("user") != null) {
            activityRequest.addStandardFilter(StandardStreamsFilterOption.USER.getKey(), StreamsFilterType.Operator.IS, request.getParameter("user"));
        }
        if (request.getParameterValues("activity") != null) {
            activityRequest.addProviderFilter("activity", StreamsFilterType.Operator.IS, request.getParameterValues("activity"));
        }
        // The page is plain HTML, whereas the Activity Streams plugin serves this path as an Atom
        // feed.
        StringBuilder page = new StringBuilder("<html><body>\n");
        try {
            for (Element module : descriptor.modules("activity-streams-provider")) {
                for (Element provider : Descriptor.children(module, "filter-option-provider")) {
                    StreamsFilterOptionProvider options = (StreamsFilterOptionProvider) components.create(Class.forName(provider.getAttribute("class")));
                    for (StreamsFilterOptionProvider.ActivityOption option : options.getActivities()) {
                        page.append("<div class=\"activity\" id=\"").append(option.getKey()).append("\">").append(option.getDisplayName())
                                .append("</div>\n");
                    }
                }
                for (Element provider : Descriptor.children(module, "activity-stream-provider")) {
                    StreamsActivityProvider activityProvider = (StreamsActivityProvider) components.create(Class.forName(provider.getAttribute("class")));
                    // Entries are written provider by provider in the order each returns them, not
                    // merged across providers by date as the plugin's aggregated feed is.
                    for (StreamsEntry entry : activityProvider.getActivityFeed(activityRequest).call().getEntries()) {
                        page.append("<div class=\"entry\" id=\"").append(entry.getId()).append("\">").append(entry.renderTitleAsHtml())
                                .append("</div>\n");
                        for (Option<Html> html : Arrays.asList(entry.renderSummaryAsHtml(), entry.renderContentAsHtml())) {
                            if (html.isDefined()) {
                                page.append(html.get()).append('\n');
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException("activity stream failed", e);
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.append("</body></html>\n").toString());
    }
}
