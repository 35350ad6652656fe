/*
 * Turns Git history linked to Jira items into view data: per-revision data and issue-tab actions,
 * per-file line counts, comment counts, developer and repository summaries, and a JSON list of
 * projects. Revision info comes from the plugin index when possible, otherwise from the
 * repository; file infos that the index lacks are computed from the commit diff and written back
 * to the index. The summary methods return nothing and instead fill the TotalInfo, maps and lists
 * the caller passes in. Comment counts go through excludeOutdated, which compares each comment's
 * commit with a later revision, shifts the comment's line numbers and drops comments whose lines
 * changed or vanished. Merge commits (more than one parent) are counted as commits but add no
 * files or line counts.
 */
package com.galdatix.jira.git.issuetabpanels;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.SmartCommitsDao;
import com.galdatix.jira.git.comments.CommentData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.changes.GitRevisionAction;
import com.galdatix.jira.git.issuetabpanels.changes.RepositoryDataBuilder;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionDataBuilder;
import com.galdatix.jira.git.issuetabpanels.summary.bean.ChangeInterval;
import com.galdatix.jira.git.issuetabpanels.summary.bean.DeveloperInfo;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.issuetabpanels.summary.bean.RepositoryInfo;
import com.galdatix.jira.git.issuetabpanels.summary.bean.TotalInfo;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.UrlManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Keeps no mutable state of its own: every field is an injected final collaborator, and results
 * are either returned or written into objects the caller passes in, so one instance can serve many
 * requests.
 */
public class ChangesHelper {
    protected static final Logger log = Logger.getLogger(ChangesHelper.class);

    /**
     * Handed to RevisionDataBuilder.setMaxFilesNumber in buildGitRevisionsData only;
     * buildGitRevisionData builds a single revision without setting this limit.
     */
    public static final int MAX_FILES_PER_COMMIT = 4;
    
    private final MultipleGitRepositoryManager gitRepositoryManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final CodeReviewDao codeReviewDao;
    private final ReviewManager reviewManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final UrlManager urlManager;
    private final TemplateRenderer templateRenderer;
    private final SoyTemplateRenderer soyRenderer;
    private final I18nHelper i18n;
    private final DateTimeFormatter dateTimeFormatter;
    private final SmartCommitsDao smartCommitsDao;

    /**
     * Read in initCommentsCount; when code comments are disabled there, no per-file comment
     * lookups are made and comment counts keep their default.
     */
    private final GlobalSettingsManager globalSettingsManager;

    private final BuildProperties buildProperties;

    /**
     * Only stores the collaborators; nothing is checked for null here, and a null
     * dateTimeFormatter is passed through unchanged by buildGitRevisionActions.
     */
    public ChangesHelper(MultipleGitRepositoryManager gitRepositoryManager, GitJiraUsersUtil gitJiraUsersUtil,
                         CodeReviewDao codeReviewDao, ReviewManager reviewManager,
                         GitPluginPermissionManager gitPluginPermissionManager, UrlManager urlManager,
                         BuildProperties buildProperties,
                         TemplateRenderer templateRenderer,
                         SoyTemplateRenderer soyRenderer, I18nHelper i18n,
                         DateTimeFormatter dateTimeFormatter,
                         SmartCommitsDao smartCommitsDao,
                         GlobalSettingsManager globalSettingsManager) {
        this.gitRepositoryManager = gitRepositoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.codeReviewDao = codeReviewDao;
        this.reviewManager = reviewManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.urlManager = urlManager;
        this.buildProperties = buildProperties;
        this.templateRenderer = templateRenderer;
        this.soyRenderer = soyRenderer;
        this.i18n = i18n;
        this.dateTimeFormatter = dateTimeFormatter;
        this.smartCommitsDao = smartCommitsDao;
        this.globalSettingsManager = globalSettingsManager;
    }

    /**
     * Escaping must come first, otherwise the "&" of each inserted "&nbsp;" would itself be
     * escaped. Every whitespace character becomes one "&nbsp;", and empty code still yields a
     * single one.
     */
    public String getFormattedCodeHtml(CodeLine codeLine) {
        String code = StringEscapeUtils.escapeHtml(codeLine.getCode());
        code = code.replaceAll("\\s", "&nbsp;");
        return StringUtils.isEmpty(code)? "&nbsp;" : code;
    }

    /**
     * Any exception other than the two index exceptions caught below propagates to the caller,
     * including failures reading the commit from the repository.
     */
    public RevisionInfo getRevisionInfo(int repoId, String commitId,  
                                                            DiffResult diffResult,
                                                            GitPluginIndexManager indexManager) throws Exception {
        RevisionInfo revisionInfo = null;
        // IOException and IndexException from the index are logged and not rethrown; revisionInfo
        // then stays null, so the method falls back to building it from the repository below.
        try {
            revisionInfo = indexManager.getLogEntryByRepoAndRevision(
                                        repoId, commitId, gitPluginPermissionManager.getCurrentUser());
        } catch (IOException e) {
            log.warn("Can't get revision info from index. Trying to get from repo.", e);
        } catch (IndexException e) {
            log.warn("Can't get revision info from index Trying to get from repo.", e);
        }
        
        // The cast assumes the manager registered for repoId is a SingleGitManager. The commit is
        // read even when the index answered, because the file diff below is computed from this
        // commit.
        SingleGitManager manager = (SingleGitManager) gitRepositoryManager.getGitManager(repoId);   
        RevCommit commit = manager.getLogEntry(commitId);
        // A RevisionInfo rebuilt from the repository carries the commit, the repository id and the
        // branches found by fillBranches, but no files, so the block below always runs in this
        // case.
        if (revisionInfo == null)
        {
        	revisionInfo = new RevisionInfo();
        	revisionInfo.setCommit(commit);
        	revisionInfo.setRepositoryId(repoId);
        	fillBranches(revisionInfo, manager);
        }

        // A diffResult passed in by the caller is reused; only when it is null is the diff
        // computed again from the commit's name.
        if (revisionInfo.getFiles() == null) {
            if (diffResult == null) {
                diffResult = manager.getDiffsForRevision(commit.name(), null);
            }
            List<FileInfo> files = getFileInfos(repoId, diffResult.getDiff());
            revisionInfo.setFiles(files);
            // Writing the computed files back to the index lets later lookups of the same revision
            // skip the diff.
            indexManager.setFilesInfoForRevision(repoId, commit, files);
        }
        
        return revisionInfo;
    }

    /**
     * Unlike buildGitRevisionsData, this always marks the repository as mapped (true) and sets no
     * file limit, so every file of the commit reaches RevisionData and gets a comment count.
     */
    public RevisionData buildGitRevisionData(RevisionInfo entry, MultipleGitRepositoryManager multipleGitRepositoryManager, RevisionIndexer revisionIndexer, UrlManager urlManager) throws IOException, IndexException {
        // Read from the indexer on each call and passed to RepositoryDataBuilder together with the
        // repository id set below.
        long currentIndexingRepoId = revisionIndexer.getCurrentIndexingRepoId();

        RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(multipleGitRepositoryManager, currentIndexingRepoId);
        repoDataBuilder.setRepoInfo(entry.getRepositoryId(), true);

        RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(multipleGitRepositoryManager, codeReviewDao, gitJiraUsersUtil, urlManager, smartCommitsDao);
        revisionDataBuilder.setRepositoryData(repoDataBuilder.build());
        revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(),
                                          entry.getFiles(), entry.getNotes());


        // Comment counts are filled after build, on the FileInfo objects held by the built
        // RevisionData.
        RevisionData revisionData = revisionDataBuilder.build();

        initCommentsCount(revisionData);

        return revisionData;
    }

    /**
     * Produces one FileInfo per source file, in the same order; an empty list gives an empty
     * result. Added and deleted come from the JGit change type, so MODIFY, RENAME and COPY leave
     * both false; line counts are accumulated by DiffUtils into the new FileInfo.
     */
    public List<FileInfo> getFileInfos(int repoId, List<SourceFile> sourceFiles) {
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        for (SourceFile file : sourceFiles) {
            FileInfo fileInfo = new FileInfo();
            DiffEntry.ChangeType changeType = file.getChangeType();

            fileInfo.setAdded(changeType == DiffEntry.ChangeType.ADD);
            fileInfo.setDeleted(changeType == DiffEntry.ChangeType.DELETE);
            fileInfo.setPath(file.getPath());
            fileInfo.setRepositoryId(repoId);
            DiffUtils.calculateLineCounts(file.getDiffs(), new HasLineCounts[]{fileInfo});

            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * Any exception while diffing is logged and turned into an empty list, so callers always
     * receive a list and never null.
     */
    public List<FileInfo> getFileInfos(SingleGitManager repo, RevCommit revCommit) {
        try {
            List<SourceFile> sourceFiles = repo.getDiffsForRevision(revCommit.getName(), null).getDiff();
            return getFileInfos(repo.getId().intValue(), sourceFiles);
        } catch (Exception e) {
            log.error("Can't get list of files from revision", e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Null or empty input returns an immutable empty list without touching the indexer. The two
     * builders are created once and reused: each iteration sets repository and commit data again
     * before build, so every RevisionData reflects only its own entry.
     */
    public List<RevisionData> buildGitRevisionsData(GitPluginIndexManager indexManager, RevisionIndexer revisionIndexer,  
                                                                                    List<RevisionInfo> logEntries, 
                                                                                    Collection<SingleGitManager> mappingRepositories) throws IOException, IndexException {

        if (logEntries == null || logEntries.isEmpty()) {
            return Collections.emptyList();            
        }

        List<RevisionData> revisionDataItems = new ArrayList<RevisionData>(logEntries.size());
        
        long currentIndexingRepoId = revisionIndexer.getCurrentIndexingRepoId();

        RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(gitRepositoryManager, currentIndexingRepoId);
        RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(gitRepositoryManager, codeReviewDao, gitJiraUsersUtil, urlManager, smartCommitsDao);
        // Only this path caps files per commit; see MAX_FILES_PER_COMMIT.
        revisionDataBuilder.setMaxFilesNumber(MAX_FILES_PER_COMMIT);
        
        for (RevisionInfo entry : logEntries) {
            SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(entry.getRepositoryId());
            if (entry.getFiles() == null) {
                // file infos are missing from the index: compute them and store them back
                entry.setFiles(getFileInfos(repository, entry.getCommit())); 
                // The list stored here may be empty when the diff failed, since
                // getFileInfos(SingleGitManager, RevCommit) returns an empty list on error.
                indexManager.setFilesInfoForRevision(entry.getRepositoryId(), entry.getCommit(), entry.getFiles());
            }
            // The mapped flag is true only when this manager is found in mappingRepositories using
            // its equals method; buildGitRevisionActions passes this collection through from its
            // own caller.
            repoDataBuilder.setRepoInfo(repository.getId(), mappingRepositories.contains(repository));
            
            revisionDataBuilder.setRepositoryData(repoDataBuilder.build());
            revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(), entry.getFiles(), entry.getNotes());
            RevisionData revisionData = revisionDataBuilder.build();
            
            // Counts are filled on the files held by the built RevisionData, after the builder has
            // applied its file limit.
            initCommentsCount(revisionData.getCommitId(), revisionData.getFiles());
            
            revisionDataItems.add(revisionData);
        }

        return revisionDataItems;
    }

    private void initCommentsCount(RevisionData revisionData) {
        initCommentsCount(revisionData.getCommitId(), revisionData.getFiles());
    }

    /**
     * When code comments are disabled this returns at once and leaves every count as it was.
     * Otherwise it makes one review lookup per file and sets the count to the size of the returned
     * list, so an empty file list means no lookups.
     */
    private void initCommentsCount(String commitId, List<FileInfo> files) {
        if (!globalSettingsManager.getEnabledCodeComments()) {
            return;
        }
        for (FileInfo file : files) {
            List<CommentData> comments = reviewManager.findCommentsByRevisionAndFile(commitId, file.getPath());
            file.setCommentsCount(comments.size());
        }
    }
    
    /**
     * Builds the revision data first (which may write missing file infos back to the index), then
     * wraps each item into one GitRevisionAction in the same order. A null issue gives a null
     * project instead of failing.
     */
    public List<IssueAction> buildGitRevisionActions(GitPluginIndexManager indexManager, RevisionIndexer revisionIndexer, 
                                                                               IssueTabPanelModuleDescriptor descriptor,
                                                                                    List<RevisionInfo> logEntries, 
                                                                                    Issue issue, 
                                                                                    Collection<SingleGitManager> mappingRepositories) throws Exception {
        List<RevisionData> revisionDataItems = buildGitRevisionsData(indexManager, revisionIndexer, logEntries, mappingRepositories);

        Project project = (issue == null)? null : issue.getProjectObject();
        List<IssueAction> actions = new ArrayList<IssueAction>(revisionDataItems.size());
        // A null formatter stays null; otherwise one formatter for the logged-in user is made and
        // shared by all actions.
        DateTimeFormatter dateTimeFormatterForUser = (dateTimeFormatter == null)? dateTimeFormatter : dateTimeFormatter.forLoggedInUser();
        for (RevisionData data : revisionDataItems) {
            actions.add(new GitRevisionAction(descriptor, templateRenderer, soyRenderer, i18n, dateTimeFormatterForUser, urlManager,
                                              data, project, buildProperties));
        }
        return actions; 
    }


    /**
     * Each project is written as an object with only id, key and name. If serialization fails the
     * error is logged and the exception's toString is returned in place of JSON, so callers cannot
     * rely on the result being parseable.
     */
    public String getProjectsJson(Collection<Project> projects)
    {
        try {
            ObjectMapper objectMapper = new ObjectMapperWithEscapes();
            // The serializer is registered on a module created per call, so each call builds its
            // own mapper and module.
            SimpleModule module = new SimpleModule(getClass().getName() + ".dataJsonModule", new Version(0, 0, 0, null));
            module.addSerializer(Project.class, new JsonSerializer<Project>() {
                @Override
                public void serialize(Project value, JsonGenerator jgen, SerializerProvider serializerProvider)
                                throws IOException, JsonProcessingException {
                    jgen.writeStartObject();
                    jgen.writeNumberField("id", value.getId());
                    jgen.writeStringField("key", value.getKey());
                    jgen.writeStringField("name", value.getName());
                    jgen.writeEndObject();
                }
            });
            objectMapper.registerModule(module);
            return objectMapper.writeValueAsString(projects);
        } catch (Exception e) {
            log.error("Can't serialize count data to Json. ", e);
            return e.toString();
        }
    }

    /**
     * Shorthand for the full buildSummary with no pull request and fixedChangeInterval false,
     * meaning each repository's change interval is widened by every commit and line counts start
     * from the parent of the first commit.
     */
    public void buildSummary(RevisionIndexer revisionIndexer, List<RevisionInfo> logEntries, Long projectId, TotalInfo totalInfo, Map<String, DeveloperInfo> developers, Map<Integer, RepositoryInfo> repositories, List<FileInfo> filesFinallyModified) throws Exception {
        buildSummary(revisionIndexer, logEntries, projectId, null, totalInfo, developers, repositories, filesFinallyModified, false);
    }

    /**
     * Summarizes a diff the caller already computed, for one repository. Files are processed with
     * fixedChangeInterval true, so the first commit is stepped back to its parent only when it
     * equals the last commit, and mergeBase, when not null, replaces the first commit. Dates come
     * from the caller and the commit count from repositoryInfo rather than from logEntries.
     */
    public void buildDiffSummary(Integer pullRequestId , RevCommit mergeBase, List<RevisionInfo> logEntries , TotalInfo totalInfo, RepositoryInfo repositoryInfo, List<FileInfo> filesFinallyModified, List<SourceFile> sourceFiles,  boolean isDiffEnabled, Date minCommitDate, Date maxCommitDate) throws Exception {
        Set<String> filesAdded = new HashSet<String>();
        Set<String> filesDeleted = new HashSet<String>();
        Set<String> filesChanged = new HashSet<String>();

        // Built before the loop so every file's comments are looked up once, either per file for a
        // pull request or in one query for all commits.
        Multimap<String, CommentData>  commentsPerFile = getCommentsPerFile(pullRequestId, logEntries, sourceFiles);

        for (SourceFile sourceFile : sourceFiles) {
            FileInfo fileInfo = processFile(sourceFile, mergeBase, filesAdded, filesChanged, filesDeleted,  repositoryInfo, totalInfo, isDiffEnabled, true);

            filesFinallyModified.add(fileInfo);
            Collection<CommentData> commentDatas = commentsPerFile.get(fileInfo.getPath());
            // Files without comments keep their default count and cost no diff work in
            // excludeOutdated.
            if(commentDatas != null && !commentDatas.isEmpty()){

                // The range map holds only this file's path, which is the only path
                // excludeOutdated looks up for these comments, since all of them belong to this
                // file.
                Map<String, List<Pair<Long, Long>>> filesRange = new HashMap<String, List<Pair<Long, Long>>>();
                filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));

                // Comments are checked against the file's last commit; see excludeOutdated for how
                // they are shifted or dropped.
                Collection<CommentData> comments = excludeOutdated(commentDatas, fileInfo.getLastCommit(), filesRange);
                fileInfo.setCommentsCount(comments.size());
            }

        }

        totalInfo.setFilesAdded(filesAdded.size());
        totalInfo.setFilesChanged(filesChanged.size());
        totalInfo.setFilesDeleted(filesDeleted.size());
        totalInfo.setFirstCommitDate(minCommitDate);
        totalInfo.setLastCommitDate(maxCommitDate);
        totalInfo.setCommitCount(repositoryInfo.getCommitsNumber());
    }

    /**
     * With a pull request id, comments are looked up path by path, one call per source file.
     * Without one, a single query covers the commit ids of all entries and the results are grouped
     * by filename. The HashMultimap keeps a given comment under a path only once, by equals.
     */
    private Multimap<String, CommentData> getCommentsPerFile(Integer pullRequestId, List<RevisionInfo> logEntries, List<SourceFile> sourceFiles) {
        Collection<CommentData> comments = Collections.EMPTY_LIST;
        Multimap<String, CommentData> commentsPerFile = HashMultimap.create();

        if(pullRequestId != null){
            for (SourceFile sFile : sourceFiles) {
                commentsPerFile.putAll(sFile.getPath(), reviewManager.findCommentsByPullRequestAndFile(pullRequestId, sFile.getPath()));
            }
        } else {
            // Collections2.transform gives a lazy view; the commit id of each entry is read when
            // the review manager iterates it.
            Collection<String> gitCommitsIds = Collections2.transform(logEntries, RevisionInfo.GET_COMMIT_ID);
            comments = reviewManager.findCommentsByRevisions(gitCommitsIds);
            for (CommentData comment : comments) {
                commentsPerFile.put(comment.getFilename(), comment);
            }
        }
        return commentsPerFile;
    }

    /**
     * Files a source file into one of the three path sets and builds its FileInfo. Added and
     * modified files are recorded by new name, deleted ones by old name, and other change types
     * (such as RENAME or COPY) go into none of the sets. The line counts of this diff are added to
     * both totalInfo and the new FileInfo.
     */
    private FileInfo processFile(SourceFile sourceFile, RevCommit mergeBase, Collection<String> filesAdded, Collection<String> filesChanged, Collection<String> filesDeleted,  RepositoryInfo repositoryInfo, TotalInfo totalInfo, boolean isDiffEnabled, boolean fixedChangeInterval) throws Exception {
        boolean isAdded = false;
        boolean isDeleted = false;
        switch(sourceFile.getChangeType()) {
            case ADD:
                filesAdded.add(sourceFile.getNewName());
                isAdded = true;
                break;
            case MODIFY:
                filesChanged.add(sourceFile.getNewName());
                break;
            case DELETE:
                filesDeleted.add(sourceFile.getOldName());
                isDeleted = true;
                break;
            default:
                break;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath(sourceFile.getPath());
        fileInfo.setRepositoryId(repositoryInfo.getRepoId());
        fileInfo.setAdded(isAdded);
        fileInfo.setDeleted(isDeleted);
        fileInfo.setDiffEnabled(isDiffEnabled);
        
        // The cast assumes a SingleGitManager is registered for the repository id.
        SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repositoryInfo.getRepoId());
        // Needs a change interval whose first and last commits are set; in fixed mode buildSummary
        // does not touch the interval, so the caller must have filled it.
        String firstCommitId = repositoryInfo.getChangeInterval().getFirstCommit().name();
        String lastCommitId = repositoryInfo.getChangeInterval().getLastCommit().name();

        if(null != mergeBase){
            firstCommitId = mergeBase.name();
        }
        // The stored first and last commits are the ids before any "^" is appended below, so
        // callers that read them back apply their own adjustment.
        fileInfo.setFirstCommit(firstCommitId);
        fileInfo.setLastCommit(lastCommitId);

        // Outside fixed mode the beginning is the parent of the first commit, so that commit's own
        // changes count. Example: first "abc", last "def" gives beginning lines read at "abc^" and
        // ending lines at "def".
        if (!fixedChangeInterval) {
            firstCommitId = firstCommitId + "^";
        }

        // A range of one commit would compare a revision with itself. Example: first and last both
        // "abc" in fixed mode become "abc^" and "abc", so the beginning is read from the parent.
        if(firstCommitId.equals(lastCommitId)){
            firstCommitId = firstCommitId + "^";
        }

        fileInfo.setBeginningLines(repository.getLinesCount(sourceFile.getPath(), firstCommitId));
        fileInfo.setEndingLines(repository.getLinesCount(sourceFile.getPath(), lastCommitId));

        DiffUtils.calculateLineCounts(sourceFile.getDiffs(), new HasLineCounts[]{totalInfo, fileInfo});
        return fileInfo;
    }

    /**
     * For every non-merge commit, the line counts of all files in its diff are added to the
     * author's DeveloperInfo, which is created on first sight. Repository and diff failures
     * propagate to the caller.
     */
    public void buildDevelopersSummary(List<RevisionInfo> logEntries, Map<String, DeveloperInfo> developers) throws Exception {
        for (RevisionInfo revisionInfo : logEntries)
        {
            Integer repoId = revisionInfo.getRepositoryId();
            SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repoId);
            RevCommit commit = revisionInfo.getCommit();

            // Merge commits are skipped so the changes they bring in are not counted a second time
            // for the merging author.
            if (commit.getParentCount() > 1) {
                continue;
            }

            List<SourceFile> sourceFiles = repository.getDiffsForRevision(commit.name(), null).getDiff();
            DeveloperInfo developerInfo = processDeveloper(developers, commit);
            for (SourceFile sourceFile : sourceFiles) {
                DiffUtils.calculateLineCounts(sourceFile.getDiffs(), new HasLineCounts[]{developerInfo});
            }
        }

    }

    /**
     * Runs in two passes. The first goes over the commits: counts them, creates or updates each
     * repository's RepositoryInfo and change interval, tracks the earliest and latest commit
     * dates, and for non-merge commits creates one FileInfo per repository and path and adds line
     * counts to the author. The second pass diffs each file over its whole range to find the net
     * change, drops unchanged files from the path sets, and fills filesFinallyModified and, for
     * pull requests, comment counts.
     */
    public void buildSummary(RevisionIndexer revisionIndexer, List<RevisionInfo> logEntries, Long projectId, Integer pullRequestId, TotalInfo totalInfo, Map<String, DeveloperInfo> developers, Map<Integer, RepositoryInfo> repositories, List<FileInfo> filesFinallyModified, boolean fixedChangeInterval) throws Exception {
        Set<String> filesAdded = new HashSet<String>();
        Set<String> filesDeleted = new HashSet<String>();
        Set<String> filesChanged = new HashSet<String>();
        Map<String, FileInfo> files = new TreeMap<String, FileInfo>();
        Date minCommitDate = null, maxCommitDate = null;
        int commitCount = 0;
        // Without a project id, -1 is used instead of asking the indexer, so no repository is
        // matched as currently indexing unless one has id -1.
        long currentIndexingRepoId = (projectId == null)? -1 :  revisionIndexer.getCurrentIndexingRepoId();

        // Files of repositories outside this set get diffEnabled false. The lookup relies on the
        // managers' equals and hashCode.
        Set<GitManager> mappedRepositories = new HashSet<GitManager>(gitRepositoryManager.getMappingRepositoriesForProject(projectId, false));

        for (RevisionInfo revisionInfo : logEntries)
        {
            Integer repoId = revisionInfo.getRepositoryId();
            SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repoId);
            boolean isDiffEnabled = mappedRepositories.contains(repository);
 

            commitCount += 1;
            RevCommit commit = revisionInfo.getCommit();
            //--- calculate first & last commits

            RepositoryInfo repoInfo;
            ChangeInterval changeInterval;
            // The repositories map may already hold entries from the caller; an existing entry
            // only gets its commit count raised by one.
            if (repositories.containsKey(repoId)) {
                repoInfo = repositories.get(repoId);
                changeInterval = repoInfo.getChangeInterval();
                repoInfo.setCommitsNumber(repoInfo.getCommitsNumber()+1);
            } else {
                changeInterval = new ChangeInterval();
                
                repoInfo = new RepositoryInfo();
                repoInfo.setRepoId(repoId);
                repoInfo.setChangeInterval(changeInterval);
                repoInfo.setCommitsNumber(1);
                // The Integer repoId is unboxed and widened to long for this comparison with the
                // long indexing id.
                repoInfo.setIndexing( (currentIndexingRepoId == repoId));

                repositories.put(repoId, repoInfo);
            }
            
            // In fixed mode the interval is left exactly as the caller set it.
            if (!fixedChangeInterval) { 
                changeInterval.mayBeSetAsFirstOrLastCommit(commit); 
            }

            //--- calculate min and max commit date
            Date commitDate = getCommitDate(commit);
            // Dates are tracked before the merge check below, so merge commits also count toward
            // the first and last commit dates.
            if (minCommitDate == null || commitDate.before(minCommitDate)) {
                minCommitDate = commitDate;
            }
            if (maxCommitDate == null || commitDate.after(maxCommitDate)) {
                maxCommitDate = commitDate;
            }

            // Merges stay in commitCount, the repository's commit number and the date range, but
            // add no files and no line counts.
            if (commit.getParentCount() > 1) {
                continue;
            }

            List<SourceFile> sourceFiles = repository.getDiffsForRevision(commit.name(), null).getDiff();
            DeveloperInfo developerInfo = processDeveloper(developers, commit);

            for (SourceFile sourceFile : sourceFiles) {
                FileInfo fileInfo = processFile(sourceFile, null, filesAdded, filesChanged, filesDeleted,  repoInfo, totalInfo, isDiffEnabled, false);
                
                // Example key: repository 3 and path "src/A.java" give "3:src/A.java". The TreeMap
                // orders by this string, so repository "10" sorts before "3" and that order
                // carries into filesFinallyModified.
                String key = repoId.toString()+":"+sourceFile.getPath();
                if(!files.containsKey(key)){
                    files.put(key, fileInfo);
                } else {
                    FileInfo fileInfoExisting = files.get(key);
                    // When a path comes up again in a later commit, its flags are OR-ed: added if
                    // any commit added it, deleted if any commit deleted it. All other fields,
                    // including first and last commit, stay as set on the first sighting.
                    fileInfoExisting.setAdded(fileInfo.isAdded() | fileInfoExisting.isAdded());
                    fileInfoExisting.setDeleted(fileInfo.isDeleted() | fileInfoExisting.isDeleted());
                }

                DiffUtils.calculateLineCounts(sourceFile.getDiffs(), new HasLineCounts[]{developerInfo});
            }
        }

        // With no entries nothing was gathered, so the totals and repository details below are not
        // written.
        if(commitCount==0){
            return;
        }
        
        // Iterates in key order; see the key built above.
        for (FileInfo fileInfo : files.values()) {
            Integer repoId = fileInfo.getRepositoryId();
            String path = fileInfo.getPath();

            SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repoId);
            String firstCommitId = fileInfo.getFirstCommit();
            String lastCommitId = fileInfo.getLastCommit();

            // The merge base of the stored first and last commits, when found, becomes the start
            // of the range.
            RevCommit mergeBase = repository.getMergeBase(firstCommitId, lastCommitId);
            if(null != mergeBase){
                firstCommitId = mergeBase.name();
            }

            // Same stepping rule as in processFile: outside fixed mode the range starts at the
            // parent, and a start equal to the end is stepped back as well.
            if (!fixedChangeInterval) {
                firstCommitId = firstCommitId + "^";
            }

            if(firstCommitId.equals(lastCommitId)){
                firstCommitId = firstCommitId + "^";
            }

            // The diff covers only this file's path, over the whole range, so it reflects the net
            // change rather than the commit-by-commit changes counted earlier.
            List<SourceFile> sourceFiles = repository.getDiffsForRevisionsAndFile(firstCommitId, lastCommitId, path).getDiff();
            Map<String, List<Pair<Long, Long>>> filesRange = new HashMap<String, List<Pair<Long, Long>>>();
            // A file whose net diff has no hunks is treated as unchanged, for example one added
            // and then deleted inside the range. It leaves all three path sets and is not added to
            // filesFinallyModified.
            if (wasModified(sourceFiles)) {
                for (SourceFile sourceFile : sourceFiles) {
                    // Line ranges are needed only to filter pull request comments, so they are
                    // collected only when a pull request id is given.
                    if(null != pullRequestId){
                        filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
                    }
                    DiffUtils.calculateLineCounts(sourceFile.getDiffs(), new HasLineCounts[]{totalInfo, fileInfo});
                }
                filesFinallyModified.add(fileInfo);
            } else {
                // The sets hold bare paths without the repository prefix, so this removes the path
                // for every repository that shares it.
                filesAdded.remove(fileInfo.getPath());
                filesChanged.remove(fileInfo.getPath());
                filesDeleted.remove(fileInfo.getPath());
            }
            // Runs for every file of a pull request, whether or not it was modified;
            // excludeOutdated is checked against the file's stored last commit.
            if(null != pullRequestId){
                    Collection<CommentData> comments = excludeOutdated(reviewManager.findCommentsByPullRequestAndFile(pullRequestId, fileInfo.getPath()), fileInfo.getLastCommit(), filesRange);
                    fileInfo.setCommentsCount(comments.size());
            }
            
        }
        
        // Display name and last indexed date are refreshed for every repository in the map,
        // including entries the caller put there.
        for (RepositoryInfo repoInfo : repositories.values()) {
            SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repoInfo.getRepoId()); 
            repoInfo.setDisplayName(repository.getDisplayName());
            repoInfo.setLastIndexedDate(repository.getLastIndexedDate()); 
        }

        // These counts are of distinct paths across all repositories, after unchanged files were
        // removed above.
        totalInfo.setFilesAdded(filesAdded.size());
        totalInfo.setFilesChanged(filesChanged.size());
        totalInfo.setFilesDeleted(filesDeleted.size());
        totalInfo.setFirstCommitDate(minCommitDate);
        totalInfo.setLastCommitDate(maxCommitDate);
        totalInfo.setCommitCount(commitCount);
    }

    /**
     * Developers are keyed by the commit author's name, so two people with the same name share one
     * entry. The Jira user lookup runs only the first time a name is seen; identity and profile
     * URL are set only when a user was found.
     */
    private DeveloperInfo processDeveloper(Map<String, DeveloperInfo> developers, RevCommit commit) {
        String developer = commit.getAuthorIdent().getName();
        DeveloperInfo developerInfo;
        if (developers.containsKey(developer)) {
            developerInfo = developers.get(developer);
        } else {
            developerInfo = new DeveloperInfo();
            developerInfo.setDeveloperName(developer);
            ApplicationUser user = gitJiraUsersUtil.findJiraUserByRevision(commit);

            developerInfo.setIsJiraUser(null != user);
            if (developerInfo.isJiraUser()) {
                developerInfo.setIdentity(user.getName());
                developerInfo.setProfileUrl(gitJiraUsersUtil.getUserProfileUrl(user));
            }

            developers.put(developer, developerInfo);
        }
        return developerInfo;
    }

    /**
     * Adds the line counts of every non-merge commit's diff to totalInfo, then counts the pull
     * request's comments that still apply at currentRevision. pullRequestId must not be null once
     * at least one entry exists, because of its intValue call.
     */
    public void buildCodeReviewTabData(List<RevisionInfo> logEntries, Integer pullRequestId, String baseRevision, String currentRevision, TotalInfo totalInfo) throws Exception {
        int commitCount = 0;
        Integer repoId = null;
        for (RevisionInfo revisionInfo : logEntries)
        {
            repoId = revisionInfo.getRepositoryId();
            SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repoId);

            // Merge commits are still counted here even though their lines are not.
            commitCount += 1;
            RevCommit commit = revisionInfo.getCommit();

            if (commit.getParentCount() > 1) {
                continue;
            }

            List<SourceFile> sourceFiles = repository.getDiffsForRevision(commit.name(), null).getDiff();

            // Line counts are added only when at least one file of the commit has hunks.
            if (wasModified(sourceFiles)) {
                for (SourceFile sourceFile : sourceFiles) {
                        DiffUtils.calculateLineCounts(sourceFile.getDiffs(), new HasLineCounts[]{totalInfo});
                }
            }
        }

        // With no entries the method returns before looking up a repository or comments.
        if(commitCount==0){
            return;
        }
        // Uses the repository of the last entry, so all entries are expected to belong to one
        // repository.
        SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(repoId);

        Map<String, List<Pair<Long, Long>>> filesRange = new HashMap<String, List<Pair<Long, Long>>>();
        // The ranges come from the base to current diff and are filled into the map by
        // collectRange, which excludeOutdated then uses for every comment.
        List<SourceFile> sourceFiles = repository.getDiffsForRevisionsAndFile(baseRevision, currentRevision, null).getDiff();
        collectRange(sourceFiles,filesRange);

        // The count is taken from the filtered view's size, which runs the excludeOutdated
        // predicate over every comment.
        totalInfo.setCommentCount(excludeOutdated(reviewManager.findCommentsByPullRequest(pullRequestId.intValue()), currentRevision, filesRange).size());

        totalInfo.setCommitCount(commitCount);

    }
    /**
     * Maps each file path to the line ranges DiffUtils derives from its hunks. When no file has
     * any hunk the map is left untouched; a path that appears twice keeps the ranges of its last
     * occurrence.
     */
    @VisibleForTesting
    public void collectRange(List<SourceFile> sourceFiles, Map<String, List<Pair<Long, Long>>> filesRange) {
        if (wasModified(sourceFiles)) {
            for (SourceFile sourceFile : sourceFiles) {
                filesRange.put(sourceFile.getPath(), DiffUtils.getDiffLinesRange(sourceFile.getDiffs()));
            }
        }
    }
    
    /**
     * Returns a lazy Guava view: the predicate runs each time the result is iterated or sized, and
     * it rewrites each comment's new line number, so walking the result twice shifts the lines
     * again. With a null currentRevision every comment is kept. Otherwise a comment is kept only
     * if its file still exists at currentRevision, its line was not removed or changed, and its
     * adjusted (old, new) pair appears among the ranges for its path.
     */
    public Collection<CommentData> excludeOutdated(Collection<CommentData> comments, final String currentRevision, final Map<String, List<Pair<Long, Long>>> filesRange) {
       return Collections2.filter(comments, new Predicate<CommentData>() {
            @Override
            public boolean apply(CommentData comment) {
                if (null != currentRevision) {
                    try {
                        // The comment's new line number before any shifting; the deletion checks
                        // below compare against this value, not the shifted one.
                        Long initCommentNewLineNumber = comment.getNewLineNumber();
                        SingleGitManager repository = (SingleGitManager) gitRepositoryManager.getGitManager(comment.getRepoId()); 
                        // The diff runs from the comment's own commit to currentRevision and is
                        // limited to the comment's file, so the hunks show what changed under the
                        // comment since it was written.
                        List<SourceFile> files = repository.getDiffsForRevisionsAndFile(comment.getCommitId(), currentRevision, comment.getFilename()).getDiff();
                    
                        for (SourceFile file : files) {
                            if(comment.getFilename().equals(file.getPath())){
                                // The commented file was deleted since the comment was made, so
                                // the comment is dropped.
                                if(file.getChangeType() == DiffEntry.ChangeType.DELETE){
                                    return false;
                                }
        
                                List<Pair<Long, Long>> lineNumbers = filesRange.get(file.getPath());
                                List<CodeDiff> diffs = file.getDiffs();
        
                                diff_for:
                                for (CodeDiff diff : diffs) {
                                    // Once a hunk starts after both of the comment's line numbers,
                                    // later hunks are not scanned; this relies on hunks arriving
                                    // in line order.
                                    if(comment.getOldLineNumber() < diff.getbStartLine() && comment.getNewLineNumber() < diff.getbStartLine()){
                                        break diff_for;
                                    }
                                    for (SoftReference<CodeLine> lineRef : diff.getLines()) {
                                        // Lines are held by soft references; a line already
                                        // cleared by the garbage collector is skipped.
                                        CodeLine line = lineRef.get();
                                        if(null != line) {
                                            // A missing line number counts as 0, which never
                                            // matches a positive comment line.
                                            Long lineNo = (null != line.getLineNo() ? line.getLineNo(): 0l);
                                            Long lineNoNew =(null != line.getLineNoNew() ? line.getLineNoNew(): 0l);
                                            
                                            // The line the comment was placed on was deleted, so
                                            // the comment no longer has a target.
                                            if(line.getType() == CodeLine.CodeLineType.DELETE && lineNo.equals(initCommentNewLineNumber)){
                                                return false;
                                            }
                                            if(line.getType() == CodeLine.CodeLineType.ADD && lineNoNew <= comment.getNewLineNumber()){
                                                comment.setNewLineNumber((comment.getNewLineNumber() != 0 ? comment.getNewLineNumber()+1 : comment.getNewLineNumber()) );
                                            
                                            }else if(line.getType() == CodeLine.CodeLineType.DELETE && lineNo < initCommentNewLineNumber){
                                                // Each deleted line before the original position
                                                // pulls the comment up by one; 0 again stays 0.
                                                comment.setNewLineNumber((comment.getNewLineNumber() != 0 ? comment.getNewLineNumber()-1 : comment.getNewLineNumber()) );
                           
                                            }else if(lineNo.equals(comment.getOldLineNumber())
                                                && lineNoNew.equals(comment.getNewLineNumber())  
                                                && line.getType() != CodeLine.CodeLineType.CONTEXT ){
                                                
                                                // A non-context line with exactly the comment's old
                                                // and new numbers means the commented line itself
                                                // was changed.
                                                return false;
                                            }
                                        }
                                    }
                                }
                                // The adjusted pair must appear in the path's range list;
                                // ImmutablePair compares both elements, so (4, 12) matches only an
                                // entry holding 4 and 12.
                                if (!lineNumbers.contains(new ImmutablePair<Long, Long>(comment.getOldLineNumber(), comment.getNewLineNumber())) ) {
                                    return false;
                                }
                                // Only the first file whose path equals the comment's filename is
                                // checked.
                                break;
                            }
                        }
                        // Reached when no file matched or the matched file kept the comment; a
                        // comment with no positive old or new line is still dropped.
                        if(comment.getOldLineNumber() <=0L && comment.getNewLineNumber() <=0L){
                            return false;
                        }

                    } catch(Exception ex) {
                        // Any failure drops the comment, for example a null range list for the
                        // path when the map has no entry for it.
                        return false;
                    } 
                    
                }
                return true;
            }
        });
    }

    /**
     * JGit gives commit time in seconds as an int; multiplying by the long 1000L keeps the
     * millisecond value from overflowing int, which would happen past about 2.1 million seconds.
     */
    public static Date getCommitDate(RevCommit revision) {
        return new Date(revision.getCommitTime()*1000L);
    }

    /**
     * True as soon as any file has at least one hunk; an empty list or one with only hunk-less
     * files gives false.
     */
    private boolean wasModified(List<SourceFile> sourceFiles) {
        for (SourceFile sourceFile : sourceFiles) {
            if (!sourceFile.getDiffs().isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Orders revision data by repository id ascending, using subtraction; equal ids compare as 0.
     */
    public static class RevisionDataComparator implements Comparator<RevisionData> {
        @Override
        public int compare(RevisionData revisionData, RevisionData revisionData2) {
            return revisionData.getRepository().getRepoIdInt() - revisionData2.getRepository().getRepoIdInt();
        }
    }


    /**
     * Adds branches to the revision from the manager's persisted branches. If isChild holds for
     * the commit against the head of the non-empty main branch, only that branch is added and the
     * other branches are not checked. Otherwise every persisted branch whose head passes the same
     * check is added, which may add none or several.
     */
    private void fillBranches(RevisionInfo info, SingleGitManager singleGitManager) throws IOException {
    	
    	Collection<String> branches = singleGitManager.getPersistedBranches();
    	String master = singleGitManager.getNonEmptyMainBranch();
    	RevCommit masterCommit = singleGitManager.getLogEntryByBranch(master);
    	if (singleGitManager.isChild(info.getCommit().name(), masterCommit.name()))
    		info.addBranch(master);
    	else
    		for (String branch : branches)
    		{
    			// Each branch's head is read separately, so this makes one lookup and one isChild
    			// check per persisted branch.
    			RevCommit branchCommit = singleGitManager.getLogEntryByBranch(branch);
    			if (singleGitManager.isChild(info.getCommit().name(), branchCommit.name()))
    				info.addBranch(branch);
    		}
    	
    }
}
