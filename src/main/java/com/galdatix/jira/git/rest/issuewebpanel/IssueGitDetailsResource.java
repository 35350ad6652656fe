/*
 * Exposes the data of the issue's Git details panel as JSON endpoints, each delegating to
 * IssueGitDetailsService. Only the tag and pull-request endpoints check their parameters here; the
 * branch endpoints pass them straight through.
 */
package com.galdatix.jira.git.rest.issuewebpanel;

import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.exception.repository.RepoDoesNotHaveMasterException;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

@Path("/issuegitdetails")
public class IssueGitDetailsResource {
    private final IssueGitDetailsService issueGitDetailsService;
     
    public IssueGitDetailsResource(IssueGitDetailsService issueGitDetailsService) {
        this.issueGitDetailsService = issueGitDetailsService;
    }

    /**
     * repoId is bound as a primitive int. The branch name is null when the query parameter is
     * absent, and both go to the service unchanged.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{repoId}")
    public BranchInfo getBranchInfo(@PathParam("repoId") int repoId, @QueryParam("branch") String branch)
            throws UnauthorizedException, RepoDoesNotHaveMasterException { 
        return issueGitDetailsService.getBranchInfo(repoId, branch);
    }
    
    
    /**
     * The issue key is not checked here, so any validation is left to the service.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/issue/{issueKey}")
    public IssueWebPanelInfo getBranches(@PathParam("issueKey") String issueKey) throws Exception {
        return issueGitDetailsService.getBranches(issueKey);
    }
    

    /**
     * tagsPerRepository is checked before issueKey, so a request missing both reports
     * tagsPerRepository. It must be at least 1; for example, 0 or -3 give a wrong-value error.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/issue/{issueKey}/tag")
    public TagsInfo getTags(@PathParam("issueKey") String issueKey, @QueryParam("tagsPerRepository") Integer tagsPerRepository)
            throws Exception {
        if (null == tagsPerRepository) {
            throw new MissingRequiredParameterException("tagsPerRepository");
        } else if (tagsPerRepository <1) {
            throw new WrongParameterValueException("git.error.wrong-parameter-value.tags-per-repository");
        }
        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }
        return issueGitDetailsService.getTags(issueKey, tagsPerRepository);
    }
    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/issue/{issueKey}/pullRequest")
    public MergeRequestsInfo getMergeRequests(@PathParam("issueKey") String issueKey)
    		throws Exception {
        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }

        // Wraps the service's flat list, which the MergeRequestsInfo constructor groups by each
        // request's panel grouping key.
        MergeRequestsInfo res = new MergeRequestsInfo(issueGitDetailsService.getMergeRequests(issueKey));
        
        return res;
    }

}
