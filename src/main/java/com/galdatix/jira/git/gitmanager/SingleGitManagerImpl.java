package com.galdatix.jira.git.gitmanager;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.alnodex.common.git.Util;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.galdatix.jira.git.AnnotatedGitTag;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitPropertyKey;
import com.galdatix.jira.git.GitTag;
import com.galdatix.jira.git.LightweightedGitTag;
import com.galdatix.jira.git.TagsTopology;
import com.galdatix.jira.git.UnannotatedGitTag;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.ao.model.NullGitRepository;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.internal.InactiveRepositoryException;
import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.exception.repository.BadRepositoryPropertyException;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.jobs.GitStatistics;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.revisions.TreeItemInfo;
import com.galdatix.jira.git.ssh.factories.GitPluginSshSessionFactory;
import com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.ProxyManager;
import com.galdatix.jira.git.utils.SpyCredentialsProvider;
import com.galdatix.jira.git.utils.ValidationUtil;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.GarbageCollectCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListNotesCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.ShowNoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.internal.storage.file.BinaryFileRemover;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.pack.PackConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class SingleGitManagerImpl extends AbstractGitManager implements SingleGitManager {
    private static Logger log = Logger.getLogger(SingleGitManagerImpl.class);
    private static final Pattern VALID_REF_REGEX = Pattern.compile("refs/(?:heads|notes|tags|remotes/origin)/(.+)");
    private static final String REF_PREFIX_REMOTE = "refs/remotes/origin/";
    private static final String REF_PREFIX_LOCAL = "refs/heads/";
    private static final String REF_TAG_PREFIX = "refs/tags/";
    private static final String REF_NOTES_PREFIX = "refs/notes/";
    private static final String TAG_SPEC = "+"+REF_TAG_PREFIX+"*:"+REF_TAG_PREFIX+"*";
    private static final String NOTES_SPEC = REF_NOTES_PREFIX+"*:"+REF_NOTES_PREFIX+"*";
    private static final String REF_SPEC = "+"+REF_PREFIX_LOCAL+"*:"+REF_PREFIX_REMOTE+"*";
    private static final String REF_SPEC_BARE = "+refs/*:refs/*";

    private static final int BUFFER_SIZE = 1024*1024;

    private static final int DEFAULT_LOG_ENTRY_CACHE_SIZE_PER_REPOSITORY = 10000;

    private final CacheManager cacheFactory;
    private boolean suppressMissedRevisionWarning = false;
    private Cache<String, Optional<RevCommit>> logEntryCache;

    private volatile Repository repository;

    private AtomicBoolean repoIsOpened = new AtomicBoolean(false);

    private final SshSessionFactoryFactory sshSessionFactoryFactory;

    private final JiraUtils jiraUtils;

    private final ProxyManager proxyManager;

    private final DiffUtils diffUtils;

    private final GlobalSettingsManager globalSettingsManager;

    public SingleGitManagerImpl(final GitRepository entity, final GitRepositoryDao dao, final ViewLinkFormatDao viewLinkFormatDao,
           ProxyManager proxyManager, CachedRepositoryInfo cachedInfo,
           CacheManager cacheFactory, SshSessionFactoryFactory sshSessionFactoryFactory,
           ApplicationProperties applicationProperties, JiraUtils jiraUtils, DiffUtils diffUtils,
           I18nManager i18nManager, GlobalSettingsManager globalSettingsManager) throws OperationException {
        super(entity, dao, viewLinkFormatDao, cachedInfo, applicationProperties, i18nManager);
        this.entity = entity;
        this.proxyManager = proxyManager;
        this.cacheFactory = cacheFactory;
        this.sshSessionFactoryFactory = sshSessionFactoryFactory;
        this.jiraUtils = jiraUtils;
        this.diffUtils = diffUtils;
        this.globalSettingsManager = globalSettingsManager;
        setup();
    }

    private String getRefShortname(String refName) {
        final Matcher matcher = VALID_REF_REGEX.matcher(refName);
        return matcher.matches() ? matcher.group(1) : null;
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public String getLastIndexedRef() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        return info.getLastIndexedRef();
    }

    @Override
    public void setLastIndexedRef(String branchName) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.setLastIndexedRef(branchName);
    }

    @Override
    public long getLastIndexedCommitDate() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        Long lastCommitDate = info.getLastCommitDate();
        return null != lastCommitDate ? lastCommitDate.longValue() : Long.MAX_VALUE;
    }

    @Override
    public void setLastIndexedCommitDate(long commitDate) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.setLastCommitDate(commitDate);
    }

    @Override
    public List<String> getFileContent(String path, String revision) throws Exception {
        InputStream stream = null;
        Charset charset = Charset.isSupported("UTF-8") ? Charset.forName("UTF-8") : Charset.defaultCharset();

        try {
            ObjectLoader loader = getObjectReaderForPath(path, revision);

            if (loader == null || loader.isLarge()) {
                return null;
            }

            stream = loader.openStream();

            List<String> result = new ArrayList<String>();
            byte[] lastLineBuffer = new byte[BUFFER_SIZE];
            int bufferCount = 0;
            int c;
            int lastByte = 0;
            int byteCount = 1;
            while ((c = stream.read()) != -1) {
                if (byteCount > 1000000) {
                    return null;
                }
                if (c == '\n' || c == '\r') {
                    if (lastByte == '\r' && c == '\n') {
                        // Skip
                    } else {
                        String line = new String(lastLineBuffer, 0, bufferCount, charset);
                        bufferCount = 0;
                        result.add(line);
                    }
                } else {
                    lastLineBuffer[bufferCount] = (byte)c;
                    bufferCount++;
                    if (bufferCount == lastLineBuffer.length) {
                        byte[] doubleBuffer = new byte[lastLineBuffer.length * 2];
                        System.arraycopy(lastLineBuffer, 0, doubleBuffer, 0, lastLineBuffer.length);
                        lastLineBuffer = doubleBuffer;
                    }
                }
                lastByte = c;
                if (c == '\u0000') {
                    return null;
                }
                byteCount++;
            }
            if (lastByte != '\r' && lastByte != '\n') {
                String line = new String(lastLineBuffer, 0, bufferCount, charset);
                result.add(line);
            }
            return result;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
                log.warn("Exception in closing stream", ex);
            }
        }
    }

    @Override
    public InputStream getBinaryFileContent(String path, String revision) throws Exception {
        return getObjectReaderForPath(path, revision).openStream();
    }

    @Override
    public DiffResult getDiffsForRevision(String revision, final Long maxSizeToTruncate) throws Exception {
        return diffUtils.getDiff(getRepository(), revision, maxSizeToTruncate, globalSettingsManager.getDiffEncoding());
    }

    @Override
    public DiffResult getDiffsForFile(String revision, String path, final Long maxSizeToTruncate) throws Exception {
        return diffUtils.getDiff(getRepository(), revision, path, maxSizeToTruncate,globalSettingsManager.getDiffEncoding());
    }

    @Override
    public DiffResult getDiffsForRevisions(String revisionA, String revisionB, boolean buildDiff) throws Exception {
        return diffUtils.getDiff(getRepository(), revisionA, revisionB, (String) null,globalSettingsManager.getDiffEncoding(), buildDiff);
    }

    @Override
    public DiffResult getDiffsForRevisions(String revisionA, String revisionB) throws Exception {
        return getDiffsForRevisions(revisionA, revisionB,false);
    }

    @Override
    public DiffResult getDiffsForRevisionsAndFile(String revisionA, String revisionB, String path) throws Exception {
        return diffUtils.getDiff(getRepository(), revisionA, revisionB, path,globalSettingsManager.getDiffEncoding());
    }

    @Override
    public void addInitialCommit(String authorName, String authorEmail) throws IOException, GitAPIException {
        final File tempWorkTree = Files.createTempDir();
        Repository tmpRepository = null;
        try {
            File readme = new File(tempWorkTree.getAbsolutePath() + File.separatorChar + "README.md");

            readme.createNewFile();
            RepositoryBuilder builder = new RepositoryBuilder();
            builder.setGitDir(getRepository().getDirectory())
                    .setWorkTree(tempWorkTree)
                    .readEnvironment();
            tmpRepository = builder.build();
            Git git = new Git(tmpRepository);
            AddCommand add = git.add();
            add.addFilepattern(readme.getName());
            add.call();
            final CommitCommand commitCommand = git.commit();
            commitCommand.setAuthor(authorName, authorEmail);
            commitCommand.setMessage("Initial commit");
            commitCommand.call();
        } finally {
            if (tmpRepository != null) {
                tmpRepository.close();
            }
            FileUtils.deleteQuietly(tempWorkTree);
        }
    }

    @Override
    public Long getLinesCount(String path, String revision) throws Exception {
        InputStream stream = null;
        Long cnt = 0L;

        try {
            ObjectLoader loader = getObjectReaderForPath(path, revision);

            if (loader == null || loader.isLarge()) {
                return  0L;
            }

            stream = loader.openStream();

            int c;
            int lastByte = 0;
            int byteCount = 1;
            while ((c = stream.read()) != -1) {
                if (byteCount > 1000000) {
                    return  0L;
                }
                if (c == '\n' || c == '\r') {
                    if (lastByte == '\r' && c == '\n') {
                        // Skip
                    } else {
                        cnt++;
                    }
                }  
                lastByte = c;
                if (c == '\u0000') {
                    return  0L;
                }
                byteCount++;
            }
            if (lastByte != '\r' && lastByte != '\n') {
                cnt++;
            }
            return cnt;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private ObjectLoader getObjectReaderForPath(String path, String revision) throws Exception {
        final ObjectId objectId = getRepository().resolve(revision);
        if (objectId == null) {
            return null;
        }
        try (ObjectReader reader = getRepository().newObjectReader();
             RevWalk walk = new RevWalk(reader)) {
            // Resolve and parse the commit in which we are searching
            RevCommit commit = walk.parseCommit(objectId);
            // ... and the tree associated with the commit
            RevTree tree = commit.getTree();
            //Now try to find file object
            try (TreeWalk treewalk = TreeWalk.forPath(reader, path, tree)) {
                if (treewalk != null) {
                    if (treewalk.getFileMode(0) ==  FileMode.GITLINK) {
                        //path is a submodule
                        return null;
                    }
                    return reader.open(treewalk.getObjectId(0));
                }
            }
        }
        return null;
    }

    @Override
    public Collection<String> getPersistedBranches() {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        return info.getIndexedBranches().keySet();
    }

    @Override
    public void deleteBranchEntry(String branchName) {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.getIndexedBranches().remove(branchName);
    }

    @Override
    public boolean isChild(String parent, String child) throws IOException {
        if (parent == null || child == null) {
            throw new NullPointerException();
        }

        try (final ObjectReader reader = getRepository().newObjectReader();
             final RevWalk walk = new RevWalk(reader)) {
            final RevCommit parentCommit = walk.parseCommit(getRepository().resolve(parent));
            final RevCommit childCommit = walk.parseCommit(getRepository().resolve(child));
            return walk.isMergedInto(parentCommit, childCommit);
        }
    }

    @Override
    protected void checkUpdate(final GProperties props) {
        if(null != props.isHosted()
           && null != entity.isHosted()
           && !props.isHosted().equals(entity.isHosted())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.ishosted-is-changed");
         }
         if(null != props.getTrackedFolderId()
             && null != getEntity().getTrackedFolderId() 
             && !props.getTrackedFolderId().equals(entity.getTrackedFolderId())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.trackedfolderid-is-changed");
         }
         if(null != props.getIntegrationType() && null != entity.getIntegrationType() &&
                         props.getIntegrationType() != entity.getIntegrationType()) {
             throw new BadRepositoryPropertyException("git.update-repository.error.integrationtype-is-changed");
         }
    }

    @Override
    protected void afterUpdate(GProperties props) {
        try {
            setup();
            if (null != getLogEntryCache()) {
                getLogEntryCache().removeAll();
            }
        } catch (OperationException ex) {
            Throwables.propagate(ex);
        }
    }

    @VisibleForTesting
    Cache<String, Optional<RevCommit>> getLogEntryCache() {
        return logEntryCache;
    }


    @Override
    public List<TreeItemInfo> getFilesOfDirectoryInCommit(final String revisionId, String path) {
        return getFilesOfDirectory(new ObjectIdResolver() {
            @Override
            public ObjectId getObjectId(Repository repository) throws IOException {
                return getLogEntry(revisionId);
            }
        }, path);
    }

    @Override
    public List<TreeItemInfo> getFilesOfDirectoryInTag(final String tagName, String path) {
        return getFilesOfDirectory(new ObjectIdResolver() {
            @Override
            public ObjectId getObjectId(Repository repository) throws IOException {
                Ref ref = repository.findRef(REF_TAG_PREFIX + tagName);
                return ref == null ? null : ref.getObjectId();
            }
        }, path);
    }

    @Override
    public List<TreeItemInfo> getFilesOfDirectoryInBranch(final String branch, String path) {
        return getFilesOfDirectory(new ObjectIdResolver() {
            @Override
            public ObjectId getObjectId(Repository repository) throws IOException {
                Ref ref = repository.findRef(branch == null || branch.isEmpty() ? "HEAD" : getRefFullName(branch));
                return ref == null ? null : ref.getObjectId();
            }
        }, path);
    }

    @Override
    public Map<String, String> getTags() {
        return getRefs(new RefTypeHelper() {
            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                return repository.getTags();
            }

            @Override
            public boolean isValidRef(@Nonnull Ref ref) {
                return true;
            }
        });
    }

    Map<String, String> filterTags(Map<String, String> allTags, String tagsPattern){
        if (StringUtils.isEmpty(tagsPattern)) {
            return allTags;
        }
        else{
            Map<String, String> tags = new HashMap<>();
            Pattern pattern;

            try{
                pattern = Pattern.compile(tagsPattern);
            }
            catch (PatternSyntaxException ex) {
                return allTags;
            }

            for (Map.Entry<String, String> tag : allTags.entrySet()) {
                if (pattern.matcher(tag.getKey()).matches()) {
                    tags.put(tag.getKey(), tag.getValue());
                }
            }

            return tags;
        }
    }

    private static final class TagRefInfo implements Comparable<TagRefInfo> {
        public String   tagName;
        public RevCommit tagCommit;
        public TagRefInfo(String tagName, RevCommit tagCommit) {
            this.tagName = tagName;
            this.tagCommit = tagCommit;
        }
        @Override
        public int compareTo(TagRefInfo o) {
            int res = o.tagCommit.getCommitTime() - tagCommit.getCommitTime();
            if (res != 0) {
                return res;
            }
            return tagName.compareTo(o.tagName);
        }
    }
    
    @Override
    public TagsTopology buildTagsTopology() {
        log.debug(String.format("[buildTagsTopologyImpl] repoId: %d -  starting ...", getId()));
        long beforeDate = Calendar.getInstance().getTimeInMillis();
        Map<String, String> allTags = this.getTags();
        Map<String, String> tags = filterTags(allTags, getTagsFilter());
        TagsTopology topology = new  TagsTopology();
        if (tags.isEmpty()) {
            log.debug(String.format("[buildTagsTopologyImpl] repoId: %d, tags: %d, duration msec: %d", 
                   getId(), tags.size(), Calendar.getInstance().getTimeInMillis() - beforeDate));
            return topology;
        }

        try (RevWalk walk = new RevWalk(this.getRepository())) {
            walk.reset();
            walk.setTreeFilter(TreeFilter.ANY_DIFF);
            walk.sort(RevSort.TOPO);
            ArrayList<GitTag> tagsCommits = getSortedTagCommits(walk, tags);
            List<GitTag> currentChain = new LinkedList<GitTag>();
            currentChain.add(new LightweightedGitTag(tagsCommits.get(0)));
            topology.addChain(currentChain);
            RevCommit commitCur = tagsCommits.get(0).getCommit();
            for (int i = 0; i < tagsCommits.size() - 1; ++i) {
                try {
                    RevCommit commitNext = tagsCommits.get(i + 1).getCommit();
                    if (commitCur.equals(commitNext) || walk.isMergedInto(commitCur, commitNext)) {
                        currentChain.add(new LightweightedGitTag(tagsCommits.get(i + 1)));
                    } else {
                        currentChain = new LinkedList<GitTag>();
                        currentChain.add(new LightweightedGitTag(tagsCommits.get(i + 1)));
                        topology.addChain(currentChain);
                    }
                    commitCur = commitNext;
                } catch (Exception ex) {
                    log.warn("parseCommit failed, repoId = " + getId(), ex);
                }
            }
        }
        log.debug(String.format("[buildTagsTopologyImpl] repoId: %d, tags: %d, duration msec: %d", 
                getId(), tags.size(), Calendar.getInstance().getTimeInMillis() - beforeDate));
        return topology;
    }

    @Override
    public Map<String, GitTag> getTagsOfCommits(TagsTopology topology, Collection<RevisionInfo> commits,
                                                int numberOfTags, MutableBoolean hasMore) {
        long start = System.currentTimeMillis();
        Map<String, GitTag> result = new LinkedHashMap<String, GitTag>();
        if (topology.getSize() == 0) {
            //nothing to do here
            return result;
        }
        String lastAddedTag = null;
        List<RevisionInfo> commList = new ArrayList<RevisionInfo>(commits.size());
        commList.addAll(commits);
        //Iteration for commits list should be finished by finding earliest commit.
        Collections.sort(commList, RevisionInfo.BY_DATE_ASC);

        try (RevWalk walk = new RevWalk(getRepository())) {
            walk.setTreeFilter(TreeFilter.ANY_DIFF);
            walk.sort(RevSort.TOPO, true);
            loopByCommits:
            for (RevisionInfo commit: commList) {
                try {
                    RevCommit revCommit = parseCommit(walk, commit.getCommit().getName());
                    for (int j = topology.getSize() - 1; j >= 0; --j) {
                        ListIterator<GitTag> chainIterator = topology.getChain(j).listIterator(topology.getChain(j).size());
                        while (chainIterator.hasPrevious()) {
                            GitTag tag = chainIterator.previous();
                            boolean isMerged = false;
                            isMerged = commit.getCommit().getName().equals(tag.getCommitId());
                            if (!isMerged) {
                                if (tag.getCommit() == null) {
                                    tag = parseTag(walk, tag.getName(), tag.getCommitId());
                                    chainIterator.set(tag);
                                }
                                long execStart = System.currentTimeMillis();
                                isMerged = walk.isMergedInto(revCommit, tag.getCommit());
                                long execEnd = System.currentTimeMillis();
                                log.debug(String.format("[getTagsOfCommits][isMergedInto] repoId: %d, tag-commit pair: %s; %s. Time(ms): %d", getId(), tag.getName(), revCommit.getId().toString(), execEnd - execStart));
                            }
                            if (isMerged) {
                                if (tag.getCommit() == null) {
                                    tag = parseTag(walk, tag.getName(), tag.getCommitId());
                                }
                                result.put(tag.getName(), tag);
                                //store name of the last added tag to remove it in the case when all tags satisfy the condition.
                                lastAddedTag = tag.getName();
                                chainIterator.remove();
                                //enough tags are found, we can exit from the loop
                                if (result.size() >= numberOfTags + 1) {
                                    break loopByCommits;
                                }
                            } else {
                                //commit doesn't belong to the rest of the current chain - skip it
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.warn("parseCommit failed, repoId = " + getId(), ex);
                }
                walk.reset();
            }
        }

        //If result size reaches numberOfTags + 1 then the result set was truncated
        if (result.size() >= numberOfTags + 1) {
            hasMore.setValue(true);
            result.remove(lastAddedTag);
        }
        long end = System.currentTimeMillis();
        log.debug(String.format("[getTagsOfCommits] repoId: %d, commits: %d. Time: %d", getId(), commits.size(), end - start));
        return result;
    }

    private ArrayList<GitTag> getSortedTagCommits(RevWalk walk, Map<String, String> tags) {
        ArrayList<GitTag> sortedTagsCommits = new ArrayList<GitTag>(tags.size());
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            try {
                GitTag gitTag = parseTag(walk, tag.getKey(), tag.getValue());
                sortedTagsCommits.add(gitTag);
            } catch (Exception ex) {
                log.error("Tag with name " + tag.getKey() + " is associated with unexistent commit " + tag.getValue(), ex);
            }
        }
        Collections.sort(sortedTagsCommits, LightweightedGitTag.TOPOLOGY_ORDER);
        return sortedTagsCommits;
    }

    @Override
    public Map<String, String> getBranches() {
        return getRefs(new RefTypeHelper() {
            private Map<String, Ref> allRefs;

            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                return allRefs = repository.getAllRefs();
            }

            @Override
            public boolean isValidRef(@Nonnull Ref ref) {
                return isValidBranchRef(ref, allRefs);
            }
        });
    }

    @Override
    public Map<String, String> getBranchesByFilter(final Predicate<String> filter) {
        return getRefs(new RefTypeHelper() {
            private Map<String, Ref> allRefs;

            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                return allRefs = repository.getAllRefs();
            }

            @Override
            public boolean isValidRef(@Nonnull Ref ref) {
                if(!isValidBranchRef(ref, allRefs)) {
                    return false;
                }
                String branchName = getRefShortname(ref.getName());
                return filter.apply(branchName);
            }
        });
    }

    @Override
    public Map<String, String> getNoteNamespaces(){
        return getRefs(new RefTypeHelper() {
            @Override
            public Map<String, Ref> getRefs(@Nonnull Repository repository) {
                return repository.getAllRefs();
            }

            @Override
            public boolean isValidRef(@Nonnull Ref ref) {
                return StringUtils.startsWith(ref.getName(), REF_NOTES_PREFIX);
            }
        });
    }

    @Override
    public String getRefId(final String refName) throws IOException {
        final Ref ref = this.getRepository().findRef(refName);
        return ref != null ? ref.getObjectId().getName() : null;
    }

    private boolean isValidBranchRef(Ref ref, Map<String, Ref> allRefs) {
        if (ref.isSymbolic()) {
            return false;
        }

        final String refName = ref.getName();
        final String prefix = getPrefixByBranch(getRefShortname(refName), allRefs);
        return StringUtils.startsWith(refName, prefix);
    }

    protected void setup() throws OperationException {
        if (null == entity || entity instanceof NullGitRepository) {
            throw new InternalGitPluginErrorException("Repository with id " + id + " doesn't exist.");
        }

        if (null == entity.getRoot()) {
            return;
        }

        int cacheSize = DEFAULT_LOG_ENTRY_CACHE_SIZE_PER_REPOSITORY;
        if (getRevisionCacheSize() > 0) {
            cacheSize = getRevisionCacheSize();
        }

        logEntryCache = cacheFactory.getCache(
                SingleGitManager.class.getName() + "_" + id + ".cache",
                new RevisionLoader(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(1, TimeUnit.DAYS)
                        .flushable()
                        .maxEntries(cacheSize)
                        .build()
        );
    }

    class RevisionLoader implements CacheLoader<String, Optional<RevCommit>> {
        @Override
        public Optional<RevCommit> load(String revision) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("No cache - retrieving log message for revision: " + revision);
                }
                ObjectId retrieveStart = getRepository().resolve(revision);
                if (retrieveStart == null) {
                    return Optional.absent();
                }
                RevCommit entry = null;
                try (RevWalk walk = new RevWalk(getRepository())) {
                    entry = walk.parseCommit(retrieveStart);
                } catch (MissingObjectException missingObjectException) {
                    if (!suppressMissedRevisionWarning) {
                        log.warn("Couldn't resolve commit: " + revision + " repository id: " + id, missingObjectException);
                    } else {
                        log.debug("Couldn't resolve commit: " + revision + " repository id: " + id, missingObjectException);
                    }
                }
                return Optional.fromNullable(entry);
            } catch (Throwable e) {
                log.error("Error retrieving logs: repoId=" + getId() + " revision=" + revision, e);
                SingleGitManagerImpl.this.deactivateByException(e);
                throw new InfrastructureException(e);
            }
        }
    }

    private RevCommit parseCommit(RevWalk walk, String revId) throws Exception {
        ObjectId rev = getRepository().resolve(revId);
        return walk.parseCommit(rev);
    }
    
    private GitTag parseTag(RevWalk walk, String tagName, String revId) throws Exception {
        ObjectId rev = getRepository().resolve(revId);
        RevCommit commit = parseCommit(walk, revId);
        try {
            return new AnnotatedGitTag(walk.parseTag(rev), commit);
        }
        catch (IncorrectObjectTypeException e) {
            return new UnannotatedGitTag(tagName, commit);
        }
    }

    private void markStart(RevWalk walk, String revId) throws Exception {
        RevCommit commit = parseCommit(walk, revId);
        walk.markStart(commit);
    }

    private void markUninteresting(RevWalk walk, String revId) throws Exception {
        RevCommit commit = parseCommit(walk, revId);
        walk.markUninteresting(commit);
    }

    @Override
    public RevCommit getMergeBase(String baseId, String branchId) {
        RevCommit base = null;
        if (!this.isActive()) {
            return null;
        }

        try {
            this.getRepository().scanForRepoChanges();
            if (log.isDebugEnabled()) {
                log.debug("Fetching merge base from repository=" + getRoot() + "  for " + baseId + " and " + branchId);
            }
            try (RevWalk walk = new RevWalk(getRepository())) {
                walk.setRetainBody(false);
                walk.setRevFilter(RevFilter.MERGE_BASE);
                markStart(walk, baseId);
                markStart(walk, branchId);
                Iterator<RevCommit> it = walk.iterator();
                while (it.hasNext()) {
                    base = it.next();
                }
            }
        } catch (Exception e) {
            log.error("Error retrieving changes from the repository.", e);
            this.deactivateByException(e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Found base " + base);
        }
        return base;
    }

    @Override
    public Collection<RevCommit> getLogEntries(String fromRev, String toRev) throws InactiveRepositoryException {
        Collection<RevCommit> logEntries = new ArrayList<RevCommit>();
        if (!this.isActive()) {
            throw new InactiveRepositoryException();
        }

        if (toRev.equals(fromRev)) {
            return logEntries;
        }

        try {
            this.getRepository().scanForRepoChanges();
            if (log.isDebugEnabled()) {
                log.debug("Fetching log from repository=" + getRoot() + "  for " + fromRev + ".." + toRev);
            }
            try (RevWalk walk = new RevWalk(getRepository())) {
                if (fromRev != null) {
                    markUninteresting(walk, fromRev);
                }
                markStart(walk, toRev);
                for (RevCommit logEntry : walk) {
                    logEntries.add(logEntry);
                }
            }
        } catch (Exception e) {
            log.error("Error retrieving changes from the repository.", e);
            this.deactivateByException(e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Log entries size = " + logEntries.size() + " for " + this.getRoot());
        }
        return logEntries;
    }

    @Override
    public RevCommit getLogEntryByBranch(String branch) {
         if (!this.isActive()) {
            return null;
        }
        try {
            final Ref ref = StringUtils.isEmpty(branch) ? null : this.getRepository().findRef(this.getRefFullName(branch));
            return ref == null ? null : getRevCommitOfObjectId(ref.getObjectId());
        }
        catch(IOException e) {
            log.error("Error of opening branch ref", e);
            return null;
        }
    }

    @Override
    public RevCommit getLogEntryByTag(String tag) {
        if (!this.isActive()) {
            return null;
        }
        try {
            final Ref ref = this.getRepository().findRef(REF_TAG_PREFIX + tag);
            return ref == null ? null : getRevCommitOfObjectId(ref.getObjectId());
        }
        catch(IOException e) {
            log.error("Error of opening tag ref", e);
            return null;
        }
    }

    @Override
    public RevCommit getLogEntry(final String revision) {
        return getLogEntry(revision, false);
    }

    @Override
    public RevCommit getLogEntry(final String revision, boolean suppressMissedRevisionWarning) {
        if (!this.isActive()) {
            return null;
        }
        if (suppressMissedRevisionWarning) {
            this.suppressMissedRevisionWarning = suppressMissedRevisionWarning;
        }
        RevCommit res = getLogEntryCache() == null ? null : getLogEntryCache().get(revision).orNull();
        this.suppressMissedRevisionWarning = false;
        return res;
    }

    @Override
    public RevCommit getLastCommit(){
        String lastCommitBranchName = this.getLastIndexedRef();
        RevCommit lastCommit = null;
        if (lastCommitBranchName != null) {
            log.debug("Branch of calculated lastCommit is " + lastCommitBranchName);
            lastCommit = this.getLogEntryByBranch(lastCommitBranchName);
        } else {
            log.debug("lastCommit isn't calculated. Let's find it...");
            lastCommit = recalculateLastCommit();
        }

        return lastCommit;
    }

    @SuppressWarnings({"deprecation"})
    RevCommit recalculateLastCommit() {
        Map<String, String> branches = this.getBranches();
        RevCommit lastCommit = null;
        String lastCommitBranchName = null;

        String revId = null;
        for (Map.Entry<String, String> rev: branches.entrySet()) {
            revId = rev.getValue();
            RevCommit commit = this.getLogEntry(revId);
            if (lastCommit == null || (commit != null && lastCommit.getCommitTime() < commit.getCommitTime())) {
                lastCommit = commit;
                lastCommitBranchName = rev.getKey();
            }
        }

        if (lastCommit != null) {
            this.setLastIndexedCommitDate(lastCommit.getCommitTime());
            this.setLastIndexedRef(lastCommitBranchName);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Can't find last commit of repository %s. %d branches\n", getDisplayName(), branches.size()));
            for (Map.Entry<String, String> entry : branches.entrySet()) {
                RevCommit commit = this.getLogEntry(entry.getValue());
                if (commit == null) {
                    sb.append(String.format("\t%s - %s. Commit is null\n", entry.getKey(), entry.getValue()));
                } else {
                    sb.append(String.format("\t%s - %s. commit-name = %s, last-commit-time = %d\n", entry.getKey(),
                            entry.getValue(), commit.getName(), commit.getCommitTime()));
                }
            }
            log.warn(sb.toString());
        }
        return  lastCommit;
    }

    @Override
    public Iterable<RevCommit> getDiffCommits(AnyObjectId commit1, AnyObjectId commit2) {
        final Git git = new Git(getRepository());
        try {
            LogCommand logCommand = git.log();
            logCommand.add(commit2);
            logCommand.not(commit1);
            return logCommand.call();
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    public RevCommit getLastCommitForFile(RevCommit rootCommit, String path) {
        Git git = new Git(getRepository());
        try {
            LogCommand logCommand = git.log();
            logCommand.addPath(path);
            logCommand.add(rootCommit);
            logCommand.setMaxCount(1);
            Iterator iterator = logCommand.call().iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            RevCommit commit = (RevCommit)iterator.next();
            return commit;
        } catch (Exception ex) {
            throw new InfrastructureException(ex);
        }
    }

    @Override
    @Nonnull
    public Integer getOnFlySshKeyId() {
        Integer onFlyKey = entity.getOnFlySshKeyId();
        return null == onFlyKey?GitPropertyKey.NONE_SSH_KEY_ID:onFlyKey;
    }

    @Override
    public void setOnFlySshKeyId(Integer key) {
        entity.setOnFlySshKeyId(key);
        dao.save(entity);
    }

    @Override
    public void activate() {
        super.activate();
        if(!isActive()) {
            return;
        }

        final String rootPath = this.getRoot();
        if (rootPath == null) {
            deactivateByError(i18nManager.getText("git.repository.inactive.error.no.root"));
            return;
        }

        File root = new File(rootPath);

        if (!root.exists()) {
            deactivateByError(i18nManager.getText("git.repository.inactive.error.root.not.exist", rootPath));
            return;
        }

        try {
            closeRepository();
            repository = ValidationUtil.RootValidationUtil.initializeRepoByRoot(new File(this.getRoot()));
            repoIsOpened.set(true);
            fixHead(getRepository());
            log.debug("Repository " + getRoot() + " activated");
        } catch (IOException e) {
            log.error("Connection to git repository " + this.getRoot() + " failed: " + e.getMessage(),e);
            deactivateByError(i18nManager.getText("git.repository.inactive.error.no.connection", e.getLocalizedMessage()));
        }
    }

    private void closeRepository() {
        if (repoIsOpened.compareAndSet(true, false)) {
            this.getRepository().close();
        }
    }

    @Override
    public void deactivate(String message){
        closeRepository();
        super.deactivate(message);
    }

    @Override
    public List<SingleGitManager> getRepositories() {
        return Lists.newArrayList((SingleGitManager) this);
    }

    @Override
    public List<DiffEntry> getFileDiffs(String revision) {
        try {
            return DiffUtils.getDiffEntryList(getRepository(), revision);
        } catch (Exception e) {
            log.error("Couldn't find filediffs for revision " + revision, e);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean fetch() throws NotSupportedException, TransportException, URISyntaxException, IOException {
        return fetch(new TextProgressMonitor());
    }

    @Override
    public boolean fetch(ProgressMonitor monitor) throws NotSupportedException, TransportException, URISyntaxException, IOException {
        if (!getEnableFetches()) {
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug("starting fetch for "+ getDisplayName());
        }
        boolean needRepeat = true;
        boolean hasReceivedUpdates = false;
        final String refSpec = getRepository().isBare() ? REF_SPEC_BARE : REF_SPEC;
        setOnFlySshKeyId(GitPropertyKey.NONE_SSH_KEY_ID); //we don't know the key yet - so we use "none" option
        ProxyManager.setProxyIfNeeded();
        BinaryFileRemover binaryFileRemover = new BinaryFileRemover(
                this, i18nManager, globalSettingsManager, jiraUtils, monitor);
        try (Transport tn = Transport.open(getRepository(), getOrigin())) {
            String username = getUsername();
            final String password = getPassword();
            String pat = getPat();
            final IntegrationType integrationType = isExternalRepoApiSupported();
            username = StringUtils.isNotEmpty(pat) && StringUtils.isEmpty(username) ?
                    IntegrationType.isGitLab(integrationType) ? "oauth2" : username : username;
            if (!StringUtils.isEmpty(username) ||
                    !StringUtils.isEmpty(password) ||
                    !StringUtils.isEmpty(pat)) {
                CredentialsProvider credentialsProvider = new SpyCredentialsProvider(username,
                        StringUtils.isEmpty(pat) ? password : pat);
                tn.setCredentialsProvider(credentialsProvider);
            }
            GitPluginSshSessionFactory sshSessionFactory = null;
            if (tn instanceof SshTransport) {
                if (getSshKeyId() != null) {
                    sshSessionFactory = sshSessionFactoryFactory.getSingleKeyFactory(getSshKeyId());
                } else {
                    sshSessionFactory = sshSessionFactoryFactory.getCommonKeyFactory();
                }
                SshTransport sshTn = (SshTransport) tn;
                sshTn.setSshSessionFactory(sshSessionFactory);
            }
            tn.setTimeout(globalSettingsManager.getGitOperationsTimeout());
            while (needRepeat) {
                //Repeat fetch until all invalid refs are deleted
                if (log.isDebugEnabled()) {
                    log.debug("fetching ..");
                }
                List<RefSpec> specs = new ArrayList<RefSpec>(2);
                specs.add(new RefSpec(TAG_SPEC));
                specs.add(new RefSpec(NOTES_SPEC));
                specs.add(new RefSpec(refSpec));
                FetchResult r = tn.fetch(monitor, specs);
                hasReceivedUpdates = !r.getTrackingRefUpdates().isEmpty();
                if (sshSessionFactory != null) {
                    setOnFlySshKeyId(sshSessionFactory.getOnFlySshKey());
                }
                needRepeat = removeDeletedRefs(specs, r);
            }
        }
        binaryFileRemover.removeBinaryFiles();
        if (log.isDebugEnabled()) {
            log.debug("finished fetch for "+ getDisplayName());
        }
        return hasReceivedUpdates;
    }

    private boolean removeDeletedRefs(List<RefSpec> specs, FetchResult r) throws IOException {
        boolean needRepeat = true;
        Collection<Ref> refs = getRepository().getAllRefs().values();
        Collection<String> refNames = new HashSet<String>(refs.size());
        for (Ref ref : refs) {
            if (ref.isSymbolic()) {
                continue;
            }
            final String refname = ref.getName();
            for (RefSpec spec : specs) {
                if (spec.matchDestination(refname)) {
                    final RefSpec s = spec.expandFromDestination(refname);
                    if (r.getAdvertisedRef(s.getSource()) == null) {
                        refNames.add(ref.getName());
                    }
                }
            }
        }
        for (String refName : refNames) {
            deleteRef(refName);
        }
        if (r.getTrackingRefUpdates().isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No updates");
            }
            return false;
        }
        needRepeat = false;
        for (TrackingRefUpdate trackingUpdate : r.getTrackingRefUpdates()) {
            if (log.isDebugEnabled()) {
                log.debug("fetched " + trackingUpdate.getLocalName());
            }
            if (trackingUpdate.getResult() == RefUpdate.Result.REJECTED) {
                if (log.isDebugEnabled()) {
                    log.debug("deleting " + trackingUpdate.getLocalName());
                }
                RefUpdate delete = deleteRef(trackingUpdate.getLocalName());
                if (delete.getResult() == RefUpdate.Result.REJECTED ||
                    delete.getResult() == RefUpdate.Result.REJECTED_CURRENT_BRANCH) {
                    throw new TransportException("Fetch of " + trackingUpdate.getLocalName() + " failed with " + delete.getResult().name());
                }
                if (log.isDebugEnabled()) {
                    log.debug("delete result is " + delete.getResult().name());
                }
                needRepeat = true;
            }
        }
        return needRepeat;
    }

    RefUpdate deleteRef(String localRefName) throws IOException {
        final Ref ref = getRepository().findRef(localRefName);
        if (ref == null || ref.getObjectId() == null) {
            throw new IOException("Invalid reference name: " + localRefName);
        } else {
            RefUpdate delete = getRepository().updateRef(localRefName);
            delete.setRefLogMessage("ref deleted", false);
            delete.setForceUpdate(true);
            delete.delete();
            return delete;
        }
    }

    @Override
    public Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromRev, RevCommit toRev, String filePath){
        List<RevCommit> commitsList = new ArrayList<RevCommit>();
        try{
            Git git = new Git(getRepository());
            LogCommand logCommand =git.log().not(fromRev).add(toRev).addPath(filePath);
            
            Iterator<RevCommit> commitIteator = logCommand.call().iterator();
            while(commitIteator.hasNext()){
                commitsList.add(commitIteator.next());
            }

            return commitsList;
        }catch (Exception e){
            log.error("Can't get commits for path", e);
            return null;
        }
    }

    @Override
    public Collection<RevCommit> getLogEntriesByFilePath(RevCommit fromRev, String filePath, Integer skip, Integer count){
        try{
            final List<RevCommit> commits = new ArrayList<RevCommit>();
            Util.visitLogEntriesOfPath(getRepository(), fromRev.getName(), filePath, skip, count, new Util.CommitConsumer<RuntimeException>() {
                @Override
                public void accept(@Nonnull RevCommit revCommit) {
                    commits.add(revCommit);
                }
            });

            return commits;
        }catch (Exception e){
            log.error("Can't get commits for path", e);
            return null;
        }
    }

    private List<TreeItemInfo> getFilesOfDirectory(ObjectIdResolver resolver, String path) {
        try {
            if (getRepository() == null) {
                return null;
            }
            ObjectId objectId = resolver.getObjectId(getRepository());
            if (objectId == null) {
                return null;
            }
            return getFilesOfDirectory(objectId, path);
        } catch (IOException e) {
            log.error("Error of getting ObjectId for commit or Ref", e);
            return null;
        }
    }

    private RevCommit getRevCommitOfObjectId(ObjectId objectId) {
        try (RevWalk revWalk = new RevWalk(getRepository())) {
            return revWalk.parseCommit(objectId);
        }
        catch (IOException e) {
            log.error("Error of opening commit by ObjectId", e);
            return null;
        }
    }

    private List<TreeItemInfo> getFilesOfDirectory(ObjectId endRevisionObjectId, String path) {
        final RevCommit commit = getRevCommitOfObjectId(endRevisionObjectId);
        if (commit == null) {
            return null;
        }

        final List<TreeItemInfo> files = new ArrayList<TreeItemInfo>();
        final RevTree tree = commit.getTree();
        try (TreeWalk treeWalk = new TreeWalk(getRepository())) {
            treeWalk.addTree(tree);
            if (path != null && !path.isEmpty()) {
                treeWalk.setFilter(PathFilter.create(path));
            }
            treeWalk.setRecursive(false);
            while (treeWalk.next()) {
                final TreeItemInfo info;
                if (isParentFolder(treeWalk, path)) {
                    treeWalk.enterSubtree();
                } else {
                    info = new TreeItemInfo(treeWalk.getPathString());
                    info.setDirectory(treeWalk.isSubtree());
                    files.add(info);
                }
            }
        } catch (IOException e) {
            log.error("Error of file tree traversal", e);
        }

        return files;
    }

    private boolean isParentFolder(TreeWalk treeWalk, String path) {
        return treeWalk.isSubtree() && StringUtils.isNotBlank(path) && !treeWalk.getPathString().contains(path + '/');
    }

    @Override
    public void fillLastChangeCommits(RevCommit rootCommit, List<TreeItemInfo> files, String path) {
        if (StringUtils.isBlank(path) && files.isEmpty()) {
            return;
        }
        Map<String, TreeItemInfo> treeItemInfoMap = new HashMap<>(files.size());
        for (TreeItemInfo treeItemInfo : files) {
            treeItemInfoMap.put(treeItemInfo.getPath(), treeItemInfo);
        }
        try {
            Git git = new Git(getRepository());
            LogCommand logCommand = git.log().add(rootCommit).setMaxCount(1);
            if (StringUtils.isNotBlank(path)) {
                logCommand.addPath(path);
            }
            int count = 0;
            RevCommit commit;
            while ((commit = logCommand.call().iterator().next()) != null) {
                List<String> diffs = getFilesChangedInRevision(commit, files, path);
                for( String diffPath : diffs) {
                    TreeItemInfo file = treeItemInfoMap.get(diffPath);
                    if (file != null) {
                        if (file.getLastCommit() == null) {
                            file.setLastCommit(commit);
                            ++count;
                        }
                    }
                }
                if (count == files.size()) {
                    break;
                }
                logCommand = git.log().add(commit).setMaxCount(1);
                for (TreeItemInfo file : files) {
                    if (file.getLastCommit() == null) {
                        logCommand.addPath(file.getPath());
                    }
                }
            }
        }
        catch (Exception e){
            log.error("Can't get last commit for path", e);
        }
    }

    private List<String> getFilesChangedInRevision(RevCommit commit, List<TreeItemInfo> files, String path) throws Exception {
        List<String> result = new ArrayList<String>();
        try (TreeWalk treeWalk = new TreeWalk(getRepository())) {
            treeWalk.addTree(commit.getTree());
            for (RevCommit parent : commit.getParents()) {
                treeWalk.addTree(parent.getTree());
            }
            List<String> paths = new ArrayList<String>();
            for (TreeItemInfo file : files) {
                if (file.getLastCommit() == null) {
                    paths.add(file.getPath());
                }            
            }
            treeWalk.setFilter(AndTreeFilter.create(PathFilterGroup.createFromStrings(paths), TreeFilter.ANY_DIFF));
            while (treeWalk.next()) {
                if (isParentFolder(treeWalk, path)) {
                    treeWalk.enterSubtree();
                }
                else {
                    result.add(treeWalk.getPathString());
                }
            }
        }
        return result;
    }

    private Map<String, String> getRefs(RefTypeHelper refTypeHelper) {
        Map<String, String> result = new HashMap<String, String>();
        if (getRepository() != null) {
            final Collection<Ref> refs = refTypeHelper.getRefs(getRepository()).values();

            for (Ref ref : refs) {
                if (ref == null) {
                    continue;
                }
                if (refTypeHelper.isValidRef(ref)) {
                    final String refId = ref.getObjectId().getName();
                    final String shortName = getRefShortname(ref.getName());
                    result.put(shortName, refId);
                }
            }
        }
        return result;
    }

    @Override
    public String getRefFullName(final String branchName) {
        final String prefix = getPrefixByBranch(branchName);
        return prefix == null ? null : prefix + branchName;
    }

    private String getPrefixByBranch(String branchName) {
        return getPrefixByBranch(branchName, null);
    }

    private String getPrefixByBranch(final String branchName, final Map<String, Ref> allRefs) {
        if (getRepository().isBare()) {
            return REF_PREFIX_LOCAL;
        } else if (getEnableFetches()) {
            return REF_PREFIX_REMOTE;
        } else {
            try {
                return resolvePrefix(branchName, allRefs);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    private String resolvePrefix(final String shortName, final Map<String, Ref> allRefs) throws IOException {
        if (shortName == null) {
            return null;
        }
        final String localRefName = REF_PREFIX_LOCAL + shortName;
        final String remoteRefName = REF_PREFIX_REMOTE + shortName;
        final Ref remoteRef = allRefs != null ? allRefs.get(remoteRefName) : getRepository().findRef(remoteRefName);
        final Ref localRef = allRefs != null ? allRefs.get(localRefName) : getRepository().findRef(localRefName);

        if (remoteRef == null && localRef == null) {
            return null;
        } else if (remoteRef != null && localRef == null) {
            return REF_PREFIX_REMOTE;
        } else if (remoteRef == null) {
            return REF_PREFIX_LOCAL;
        } else if (isChild(localRef.getObjectId().getName(), remoteRef.getObjectId().getName())) {
            return REF_PREFIX_REMOTE;
        } else if (isChild(remoteRef.getObjectId().getName(), localRef.getObjectId().getName())) {
            return REF_PREFIX_LOCAL;
        } else {
            return REF_PREFIX_LOCAL;
        }
    }

    @Override
    public void gc() {
        Git git = new Git(getRepository());
        try {
            Repository repo = git.getRepository();

            if (repo instanceof FileRepository) {
                GC gc = new GC((FileRepository) repo);
                PackConfig pConfig = new PackConfig(repo);
                pConfig.setBuildBitmaps(isHosted()); //Generate bitmap index for hosted repositories
                gc.setPackConfig(pConfig);
                gc.setPackExpireAgeMillis(0); //start garbage collection without delay
                gc.gc();
            }   
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    public GitStatistics getRepositoryStatistic() throws GitAPIException {
        Git git = new Git(getRepository());
        GarbageCollectCommand command = git.gc();
        Properties statistics = command.getStatistics();
        return new GitStatistics(statistics);
    }

    public void fixHead(Repository repository) {
        try {
            Ref head = repository.findRef("HEAD");
            if (null == head) {
                return;
            }
            if (null != head.getObjectId()) {
                //HEAD is set to some object
                return;
            }
            if (!jiraUtils.isPathInsideJiraHome(getRoot())) {
                //If repo is outside a jira home
                //we should not touch it and
                //let developer set HEAD manually if needed
                //like 'git symbolic-ref HEAD refs/heads/your-master-branch'
                log.debug("HEAD is missing for " + getDisplayName() + ". "
                            + "Recommend to fix it using 'git symbolic-ref HEAD refs/heads/your-master-branch'");
                return;
            }

            RefUpdate newUpdate = repository.getRefDatabase().newUpdate("HEAD", true);
            newUpdate.setForceUpdate(true);
            final String ref = REF_PREFIX_LOCAL + getNonEmptyMainBranch();

            if (null != repository.findRef(ref)) {
                newUpdate.link(ref);
                log.debug("HEAD was missed for " + getDisplayName() + ". Fixed to " + ref);
            } else {
                log.debug("HEAD is missing for " + getDisplayName() + ". "
                        + "The repository has no master branch. "
                        + "Either there is no first commit yet or a main branch should be set in Advanced settings.");
            }
        } catch (IOException ex) {
            log.error("Can't fix HEAD", ex);
        }
    }

    @Override
    public List<NoteInfo> getNotes() {
        Map<String, String> refs = getNoteNamespaces();
        List<NoteInfo> notes = new ArrayList<NoteInfo>();

        ListNotesCommand listNotesCommand = new Git(getRepository()).notesList();
        for (final String ref : refs.keySet()) {
            listNotesCommand.setNotesRef(REF_NOTES_PREFIX + ref);
            try {
                notes.addAll(Collections2.transform(listNotesCommand.call(), new Function<Note, NoteInfo>() {
                    @Override
                    public NoteInfo apply(Note note) {
                        try {
                            return new NoteInfo(note.name(), note.getData().name(),
                                    extractNoteContent(note), REF_NOTES_PREFIX + ref);
                        } catch (IOException e) {
                            log.error("Can't read note " + note.name(), e);
                            return null;
                        }
                    }
                }));
            } catch (GitAPIException e) {
                log.error("Can't list notes for ref " + ref, e);
            }
        }
        return notes;
    }

    @Override
    public List<NoteInfo> findNoteByLogEntry(RevCommit logEntry) {
        final Map<String, String> allNoteRefs = getNoteNamespaces();
        return findNoteByLogEntry(logEntry, allNoteRefs);
    }

    @Override
    public List<NoteInfo> findNoteByLogEntry(RevCommit logEntry, Map<String, String> allNoteRefs) {
        List<NoteInfo> notes = new ArrayList<NoteInfo>();

        ShowNoteCommand showNotesCommand = new Git(getRepository()).notesShow();
        showNotesCommand.setObjectId(logEntry);
        for (final String ref : allNoteRefs.keySet()) {
            showNotesCommand.setNotesRef(REF_NOTES_PREFIX + ref);
            try {
                Note note = showNotesCommand.call();
                if (null != note) {
                    notes.add(new NoteInfo(note.name(), note.getData().name(),
                                           extractNoteContent(note),
                                           REF_NOTES_PREFIX + ref));
                }
            } catch (Exception e) {
                log.error("Can't show notes for revision " + logEntry.name() + " in ref " + ref, e);
            }
        }
        return notes;
    }

    @Override
    public String extractNoteContent(Note note) throws IOException {
        ObjectLoader loader = getRepository().open(note.getData());
        return  new String(loader.getBytes(), "UTF-8");
    }

    @Override
    public void setSmartCommitsEnabled(Boolean isSmartCommitsEnabled) {
        entity.setSmartCommitsEnabled(isSmartCommitsEnabled);
        dao.save(entity);
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        Boolean result = entity.isCommitsValidationRequired();
        return result != null ? result : GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue();
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        entity.setTrackedFolderId(trackedFolderId);
        dao.save(entity);
    }

    @Override
    public Integer getTrackedFolderId() {
        return entity.getTrackedFolderId();
    }

    @Override
    public List<String> getBranches(RevCommit revision){
        Git git = new Git(getRepository());
        List<String> branches = new ArrayList<String>();
        try {
            List<Ref> refs = git.branchList().setContains(revision.name()).call();
              for (Ref ref : refs) {
                branches.add(getRefShortname(ref.getName()));
            }
        } catch (GitAPIException e) {
            log.error("Error getting branches", e);
        }
        return branches;
    }

    @Override
    public void visit(Visitor visitor) throws GitPluginException {
        visitor.visit(this);
    }

    private interface RefTypeHelper {
        Map<String, Ref> getRefs(@Nonnull Repository repository);
        boolean isValidRef(@Nonnull Ref ref);
    }

    private interface ObjectIdResolver {
        ObjectId getObjectId(Repository repository) throws IOException;
    }
}
