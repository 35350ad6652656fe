/*
 * Exposes a REST resource that exports every configured git repository as a tab-separated file and
 * imports such a file to create, update or delete repositories. An import POST parses the rows,
 * fills empty String properties, and lists any deletions or SSH key changes the caller has not yet
 * confirmed; only when nothing is left to confirm does it start ConfigurationRunnable on a
 * background thread. That thread validates every row, applies them in order, then starts
 * reindexing, recording progress in the shared currentTask monitor and its indexers list. The
 * progress GET reads that shared state, using the thread id returned by the import call.
 */
package com.galdatix.jira.git.rest;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Predicate;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.ImportedGitProperties;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.csv.BeanToCsv;
import com.galdatix.jira.git.csv.CsvToBean;
import com.galdatix.jira.git.csv.GPEditorsMappingStrategy;
import com.galdatix.jira.git.csv.GitPropertiesMappingStrategy;
import com.galdatix.jira.git.csv.HeaderColumnNameMappingStrategy;
import com.galdatix.jira.git.csv.TextOnlyInputStreamReader;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.params.ConfigurationImportException;
import com.galdatix.jira.git.exception.params.ConfigurationImportMessageException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;
import com.galdatix.jira.git.revisions.ReindexProgressAnalyser;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor.ProgressEntry;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.ValidationUtil;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.nls.NLS;

/**
 * RESTful service for managing git hosting repositories configuration.
 */

@Path("/configuration")
public class ConfigurationResource {

	/**
	 * Id and display name of an existing repository that a row marked for deletion refers to,
	 * returned so the caller can confirm the delete.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.PROPERTY)
	@JsonIgnoreProperties(ignoreUnknown = true)
	static class RepositoryInfo {

		private Integer id;

		private String description;

		public RepositoryInfo() {

		}

		public RepositoryInfo(Integer id, String description) {
			this.id = id;
			this.description = description;
		}

		@XmlElement
		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		@XmlElement
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
	
	/**
	 * This class is used to pass some information about ssh keys, it's used to display some info in UI
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.PROPERTY)
	@JsonIgnoreProperties(ignoreUnknown = true)
	static class CommonSshKeyInfo {
		
		private Integer sshKeyId;
		
		private String sshKeyName;
		
		/**
		 * Display names of the repositories using the key, each followed by one space, e.g. "repoA
		 * repoB ".
		 */
		private String repositoriesUsingTheKey;

		public CommonSshKeyInfo() {

		}

		@XmlElement
		public Integer getSshKeyId() {
			return sshKeyId;
		}

		public void setSshKeyId(Integer sshKeyId) {
			this.sshKeyId = sshKeyId;
		}

		@XmlElement
		public String getSshKeyName() {
			return sshKeyName;
		}

		public void setSshKeyName(String sshKeyName) {
			this.sshKeyName = sshKeyName;
		}
		
		@XmlElement
		public String getRepositoriesUsingTheKey() {
			return repositoriesUsingTheKey;
		}

		public void setRepositoriesUsingTheKey(String repositoriesUsingTheKey) {
			this.repositoriesUsingTheKey = repositoriesUsingTheKey;
		}
	}
	
	/**
	 * Response for both the import and progress calls: the import sets threadId when it starts the
	 * worker, or the confirmation lists when something needs confirming; the progress call sets
	 * finished and the progress entries.
	 */
	@XmlRootElement(name = "UploadStatus")
	@XmlAccessorType(XmlAccessType.PROPERTY)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class UploadStatusResponse extends DefaultRestResponse {

		private Long threadId;

		/**
		 * Merged entries from the import monitor and every reindex monitor, in insertion order.
		 */
		private Set<ProgressEntry> entries;

		private Boolean finished;
		
		private List<RepositoryInfo> reposToDelete;
		
		/**
		 * Set only when keys referenced by the file would be newly associated and appear in the
		 * on-fly mapping.
		 */
		private List<CommonSshKeyInfo> sshKeysToBeConverted;


		@XmlElement
		public Long getThreadId() {
			return threadId;
		}

		public void setThreadId(Long threadId) {
			this.threadId = threadId;
		}

		@XmlElement
		public Set<ProgressEntry> getProgressEntries() {
			return entries;
		}

		public void setProgressEntries(Set<ProgressEntry> entries) {
			this.entries = entries;
		}

		@XmlElement
		public Boolean isFinished() {
			return finished;
		}

		public void setFinished(Boolean finished) {
			this.finished = finished;
		}

		public List<RepositoryInfo> getReposToDelete() {
			return reposToDelete;
		}

		public void setReposToDelete(List<RepositoryInfo> reposToDelete) {
			this.reposToDelete = reposToDelete;
		}
		
		public List<CommonSshKeyInfo> getSshKeysToBeConverted() {
			return sshKeysToBeConverted;
		}

		public void setSshKeysToBeConverted(List<CommonSshKeyInfo> sshKeysToBeConverted) {
			this.sshKeysToBeConverted = sshKeysToBeConverted;
		}

	}

	/**
	 * This class is used to determine which of ssh keys are associated to repositories
	 */
	private static class RemoveAssociatedKeys implements Predicate<Integer> {
		
		private Map<Integer, Collection<SingleGitManager>> sshKeyRepoMap;
		
		/**
		 * Takes one snapshot of the key-to-repositories mapping, so later changes in the manager
		 * are not seen by this predicate.
		 */
		RemoveAssociatedKeys(MultipleGitRepositoryManager multipleRepoManager) {
			sshKeyRepoMap = multipleRepoManager.getMappingRepositoriesForSshKeys();
		}
		
		/**
		 * True for keys that no repository is mapped to, so filtering with it keeps only
		 * unassociated keys.
		 */
		@Override
		public boolean apply(Integer sshKeyId) {
			return !isAssociatedKey(sshKeyId);
		}

		private boolean isAssociatedKey(Integer sshKeyId) {
			return sshKeyRepoMap.containsKey(sshKeyId);
		}
		
	}
	/**
	 * This class is used to store information about in progress import task 
	 */
	private static class ImportEntry {
		/**
		 * Monitor for the import itself; reindex progress lives in separate monitors looked up
		 * through indexers.
		 */
		ReindexProgressMonitor monitor;
		/**
		 * Task ids returned by indexer.updateIndex; synchronized because the worker thread adds to
		 * it while progress requests read it.
		 */
		List<String> indexers;

		public ImportEntry(ReindexProgressMonitor monitor) {
			this.monitor = monitor;
			indexers = Collections.synchronizedList(new ArrayList<String>());
		}
	}

	/**
	 * Joins message and advice with " : ", e.g. message "Bad root" and advice "Check the path"
	 * give "Bad root : Check the path"; a missing part is left out rather than printed as null.
	 */
	private static String formatErrorMsg(GitPluginException ex) {
		ArrayList<String> messages = new ArrayList<String>();
		if (ex.getMessage() != null)
			messages.add(ex.getMessage());
		if(ex.getAdvice() != null)
			messages.add(ex.getAdvice());
		return StringUtils.join(messages, " : ");
	}

	/**
	 * Falls back to toString, which includes the exception class name, when there is no message.
	 */
	private static String formatErrorMsg(Throwable ex) {
		return ex.getMessage() == null ? ex.toString() : ex.getMessage();
	}

	/**
	 * Inner class so it can use the resource's managers; runs on configurationThread and reports
	 * only through entry, never by throwing.
	 */
	class ConfigurationRunnable implements Runnable {

		final List<ImportedGitProperties> loadedRepos;
		final ImportEntry entry;

		ConfigurationRunnable(final ImportEntry entry, final List<ImportedGitProperties> loadedRepos) {
			this.entry = entry;
			this.loadedRepos = loadedRepos;
		}

		@Override
		public void run() {
			// Rows with no tracked folder count as -1 and so come before rows with a folder id;
			// the sort is stable, so folder ids null, 5, 3 end up as null, 3, 5 with ties kept in
			// file order.
			Collections.sort(loadedRepos, new Comparator<ImportedGitProperties> (){
				@Override
				public int compare(ImportedGitProperties o1, ImportedGitProperties o2) {
					Integer o1ParentId = (o1.getTrackedFolderId() != null) ? o1.getTrackedFolderId() : new Integer(-1);
					Integer o2ParentId = (o2.getTrackedFolderId() != null) ? o2.getTrackedFolderId() : new Integer(-1);
					
					return o1ParentId.compareTo(o2ParentId);
				}
			});

			// importConfiguration sets the thread locale to the user's locale just before starting
			// this thread; here it is also passed to JGit's NLS so its messages use it.
			I18nManager.I18n i18n = i18nManager.getForPrefix("git.import");

			NLS.setLocale(i18nManager.getThreadLocale());

			// validating all before configure any repository
			try {
				entry.monitor.beginTask(i18n.getText("git.import.validation"), 0);
				// Every row is validated before any change is made, so one invalid row stops the
				// whole import with nothing applied.
				boolean validatedSuccessfully = validateLoadedRepositories(entry, loadedRepos);
				entry.monitor.endTask();
				if(!validatedSuccessfully) {
					entry.monitor.addValidationError(i18n.getText("git.import.error.validation.failed"));
					return;
				}
			} catch(GitPluginException ex) {
				log.error("Error of validation.", ex);
				entry.monitor.addValidationError(formatErrorMsg(ex));
				return;
			} catch(Throwable ex) {
				log.error("Error of validation.", ex);
				entry.monitor.addValidationError(formatErrorMsg(ex));
				return;
			}

				// Collects the repositories created or updated so they can be reindexed after all
				// rows are applied.
				List<SingleGitManager> changedRepositories = new ArrayList<SingleGitManager>();
				for (ImportedGitProperties gitProperties : loadedRepos) {
					// A failure in one row is logged and added to the monitor, then the loop goes
					// on with the next row; the identification used in task names is the first
					// non-empty of display name, origin, root and id.
					try {
						// calculate identification
						String identification = firstNotEmpty(
								// display name
								gitProperties.getDisplayName(),
								// origin
								gitProperties.getOrigin(),
								// root folder
								gitProperties.getRoot(),
								// id
								gitProperties.getId() == null ? null : gitProperties.getId().toString()
								);

						// A row with an id refers to an existing repository and is deleted or
						// updated; a row without one creates a repository.
						if(gitProperties.getId() != null) {
							// update existing
							if(doesDeletePropertyConfirmDeletion(gitProperties)) {
								// delete
								entry.monitor.beginTask(i18n.getText("git.import.delete", identification), 0);
								multipleRepoManager.removeRepository(gitProperties.getId());
							} else {
								// This validateRoot overload returns null when the root passes;
								// otherwise the row is skipped silently, since validation already
								// reported its problems.
								if(null == validationUtil.validateRoot(gitProperties.getRoot(),
										gitProperties.getId(), gitProperties.getEnableFetches(), gitProperties.getIntegrationType())) {
									// update
									entry.monitor.beginTask(i18n.getText("git.import.updating", identification), 0);
									// When the row gives no project ids, the repository's current
									// project mapping is kept instead of being cleared.
									Collection<Long> mappedProjects = gitProperties.getMappedProjectIds();
									if(mappedProjects == null)
										mappedProjects = projectMappingManager.getMappingProjectsForRepository(gitProperties.getId());
									GitManager gitManager = multipleRepoManager.updateRepository(gitProperties.getId(), gitProperties, mappedProjects);
									changedRepositories.addAll(gitManager.getRepositories());
								} else {
									// root folder invalid, skip update
								}
							}
						} else {
							// insert new
							entry.monitor.beginTask(i18n.getText("git.import.creating", identification), 0);
							// Creation gets the monitor so setup can report its own progress; the
							// file's project ids are used as they are.
							GitManager gitManager = multipleRepoManager.setupRepository(gitProperties, gitProperties.getMappedProjectIds(), entry.monitor);
							changedRepositories.addAll(gitManager.getRepositories());
						}

					} catch (GitPluginException ex) {
						log.error("Error adding repository " + gitProperties.getOrigin(), ex);
						entry.monitor.addError(formatErrorMsg(ex));
					} catch (Throwable ex) {
						log.error("Error adding repository " + gitProperties.getOrigin(), ex);
						entry.monitor.addError(formatErrorMsg(ex));
					}
					// Called after every row, including failed ones, to close the task begun for
					// it.
					entry.monitor.endTask();
				}

				// Reindexing starts only after all rows are applied; disabled repositories are
				// skipped.
				for (SingleGitManager gitManager : changedRepositories) {
					if(gitManager.isDisabled())
						continue;
					try {
						// The returned id lets getImportProgress find this reindex's analyser and
						// merge its progress entries.
						entry.indexers.add(indexer.updateIndex(gitManager, true));
					} catch (GitPluginException ex) {
						log.error("Error adding repository " + gitManager.getDisplayName(), ex);
						entry.monitor.addError(formatErrorMsg(ex));
					} catch (Throwable ex) {
						log.error("Error adding repository " + gitManager.getDisplayName(), ex);
						entry.monitor.addError(formatErrorMsg(ex));
					}
				}

		}

	}

	private static Logger log = Logger.getLogger(ConfigurationResource.class);

	/**
	 * Only exactly "delete" or "DELETE" in the delete column marks a row for deletion.
	 */
	private final static String DELETE_VALUE = "delete";

	/**
	 * Column separator for both export and import.
	 */
	public static char TAB_DELIMITER = '\t';
	
	private final MultipleGitRepositoryManager multipleRepoManager;

	private final GitPluginPermissionManager gitPluginPermissionManager;

	private final RevisionIndexer indexer;

	private final AnalysersHistoryCache analysersHistoryCache;

	private final I18nResolver i18nResolver;

	private final ProjectMappingManager projectMappingManager;

	private final KeyManager keyManager;

	private final I18nManager i18nManager;

	private final ValidationUtil validationUtil;

	/**
	 * Replaced on every import POST and read by the worker thread and by progress requests.
	 */
	private ImportEntry currentTask;

	/**
	 * Worker of the latest import; while it is alive a new import is refused as busy.
	 */
	private Thread configurationThread;

	public ConfigurationResource(MultipleGitRepositoryManager multipleRepoManager,
	                             GitPluginPermissionManager gitPluginPermissionManager, RevisionIndexer indexer,
	                             AnalysersHistoryCache analysersHistoryCache, I18nResolver i18nResolver,
	                             ProjectMappingManager projectMappingManager, KeyManager keyManager, I18nManager i18nManager,
	                             ValidationUtil validationUtil) {
		this.multipleRepoManager = multipleRepoManager;
		this.gitPluginPermissionManager = gitPluginPermissionManager;
		this.indexer = indexer;
		this.analysersHistoryCache = analysersHistoryCache;
		this.i18nResolver = i18nResolver;
		this.projectMappingManager = projectMappingManager;
		this.keyManager = keyManager;
		this.i18nManager = i18nManager;
		this.validationUtil = validationUtil;
	}
	
	/**
	 * Gives the next import a fresh monitor and empty indexer list, so progress from the previous
	 * import is no longer reported.
	 */
	void initializeProgress() {
		currentTask = new ImportEntry(new ReindexProgressMonitor());
	}

	/**
	 * The header counts as invalid when the first column maps to no bean property or introspection
	 * fails; both cases raise the same "git.import.error.invalid.header" error.
	 */
	private void validateHeader(HeaderColumnNameMappingStrategy<ImportedGitProperties> headerColumnNameMappingStrategy)
	    throws ConfigurationImportMessageException {
		try {
			if (headerColumnNameMappingStrategy.findDescriptor(0) == null) {
				throw new ConfigurationImportException("git.import.error.invalid.header");
			}
		} catch (IntrospectionException ie) {
			throw new ConfigurationImportException("git.import.error.invalid.header");
		}
	}

	/**
	 * Only admins may export; the rows are built before the response is returned, and only the TSV
	 * writing is deferred to streaming.
	 */
	@GET
	@Produces("text/tab-separated-values")
	public Response exportConfiguration() throws Exception {
		
		if (!gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}
		
		// Each row combines the repository entity, its view link format, SSH key id and project
		// mapping, so the file can be imported again.
		final List<GProperties> collection = new ArrayList<GProperties>();
		Collection<GitManager> managers = multipleRepoManager.getGitManagerList();
		for (GitManager gitManager : managers) {
			ImportedGitProperties gitProperties = new ImportedGitProperties();
			GProperties.Util.fillProperties(gitProperties, gitManager.getEntity());
			GProperties.Util.setLinkFormat(gitProperties, gitManager.getViewLinkFormat());
			gitProperties.setSshKeyId(gitManager.getSshKeyId());
			gitProperties.setProjectMapping(multipleRepoManager.getMappingProjectsForRepository(gitManager.getId()));
			collection.add(gitProperties);
		}

		Response.ResponseBuilder resp = Response.ok();
		// Makes browsers save the body as repository-config.tsv.
		resp.header("Content-disposition", "attachment;filename=repository-config.tsv");

		resp.entity(new StreamingOutput() {
			@Override
			public void write(OutputStream outputStream) throws IOException, WebApplicationException {
				final Writer out = new BufferedWriter(new OutputStreamWriter(outputStream));
				// Tab separator, no quote character, backslash escape and "\n" line ends; closing
				// the CSVWriter also closes the writer around the response stream.
				try (CSVWriter csvWriter = new CSVWriter(out, TAB_DELIMITER, '\0', '\\', "\n")) {
					BeanToCsv<GProperties> bean = new BeanToCsv<>();
					try {
						bean.write(new GitPropertiesMappingStrategy(), csvWriter, collection);
					} catch (IntrospectionException ex) {
						throw new WebApplicationException(ex);
					}
					csvWriter.flush();
				}
			}
		});

		return resp.build();
	}
	
	/**
	 * Builds one info entry per key id whose key KeyManager still knows; ids with no stored key
	 * are dropped.
	 */
	private List<CommonSshKeyInfo> generateSshKeysOnFlyInfo(Map<Integer, Collection<SingleGitManager>> onflyInfo) {
		List<CommonSshKeyInfo> result = new ArrayList<>();
		
		for (Map.Entry<Integer, Collection<SingleGitManager>> sshKeyOnflyInfo : onflyInfo.entrySet()) {
			Integer sshKeyId = sshKeyOnflyInfo.getKey();
			SshKeyEntry sshKey = keyManager.getKey(sshKeyId);
			if (sshKey != null) {
				StringBuilder repositories = new StringBuilder();				
				for (GitManager repo : sshKeyOnflyInfo.getValue()) {
					// Names are appended with a trailing space, e.g. two repositories give "repoA
					// repoB ".
					repositories.append(repo.getDisplayName()).append(" ");
				}
				
				CommonSshKeyInfo info = new CommonSshKeyInfo();
				info.setSshKeyId(sshKeyId);
				info.setSshKeyName(sshKey.getKeyName());
				info.setRepositoriesUsingTheKey(repositories.toString());
				result.add(info);
			}
		}
		
		return result;
	}

	/**
	 * Two-step protocol: if the file deletes repositories or newly associates SSH keys without
	 * matching confirmed-delete[] or confirmed-sshkeys[] ids, the response lists them and nothing
	 * runs; the caller resubmits with those ids to start the import.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response importConfiguration(@MultipartFormParam("file") final FilePart config,
			@MultipartFormParam("confirmed-delete[]") List<FilePart> confirmedDelete,
			@MultipartFormParam("confirmed-sshkeys[]") List<FilePart> confirmedSshKeys) throws Exception {
		
		
		UploadStatusResponse response = new UploadStatusResponse();
		if (!gitPluginPermissionManager.hasAdminAccess()) {
			throw new AccessDeniedException();
		}
		
		// Only one import runs at a time; a second POST while the worker is alive fails.
		if (configurationThread != null && configurationThread.isAlive()) {
			throw new ConfigurationImportException("git.import.error.resource.busy");
		}

		// Runs even when no file is sent, so the previous import's progress is cleared either way.
		initializeProgress();

		if (config != null) {
			CSVReader csvReader = null;
			try {
				// Wraps the upload in the project's TextOnlyInputStreamReader before CSV parsing.
				Reader reader = new BufferedReader(new TextOnlyInputStreamReader(config.getInputStream()));
				csvReader = new CSVReader(reader, TAB_DELIMITER);
				CsvToBean<ImportedGitProperties> csvToBean = new CsvToBean<ImportedGitProperties>();
				final HeaderColumnNameMappingStrategy<ImportedGitProperties> headerColumnNameMappingStrategy = new GPEditorsMappingStrategy();
				// Rows become ImportedGitProperties through columns matched by header name; the
				// headers are then available for postProcess.
				final List<ImportedGitProperties> loadedRepos = csvToBean.parse(headerColumnNameMappingStrategy, csvReader);
				// Empty String properties for columns present in the file are set to "" instead of
				// null.
				postProcess(loadedRepos, headerColumnNameMappingStrategy.getHeaders());
				
				// Validation comes after parsing, and a bad header aborts the request with an
				// exception rather than a response body.
				validateHeader(headerColumnNameMappingStrategy);
				
				Set<Integer> confirmedSshKeysSet = new HashSet<Integer>();
				// Confirmed ids arrive as separate form values; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException out of this request.
				for (FilePart part : confirmedSshKeys) {
					confirmedSshKeysSet.add(Integer.parseInt(part.getValue()));
				}
				
				Set<Integer> confirmedDeleteSet = new HashSet<Integer>();
				for (FilePart part : confirmedDelete) {
					confirmedDeleteSet.add(Integer.parseInt(part.getValue()));
				}
				
				List<RepositoryInfo> reposToDelete = new ArrayList<RepositoryInfo>();
				Collection<Integer> newlyAssociatedSshKeys = new HashSet<Integer>();
				// Collects two things from the rows: SSH key ids not yet confirmed, and delete
				// rows not yet confirmed.
				for (final ImportedGitProperties gitProperty : loadedRepos) {
					Integer repoId = gitProperty.getId();
					
					//bulk ssh keys associations
					if (gitProperty.getSshKeyId() != null && !confirmedSshKeysSet.contains(gitProperty.getSshKeyId())) {
						newlyAssociatedSshKeys.add(gitProperty.getSshKeyId());
					}
					
					// Only rows that both carry an id and are marked "delete" are checked against
					// existing repositories.
					if (!doesDeletePropertyConfirmDeletion(gitProperty) || repoId == null) { // we're only interested in "delete" rows in order to delete a repo
						// we won't confirm if the repository exists when we're not asked to delete the repository
						// so verification should only happen for rows which has the "delete" property
						continue;
					}

					// A delete row whose id matches no repository fails the whole request before
					// any change.
					GitManager repository = multipleRepoManager.getGitManager(repoId);
					if (repository == null) {
						throw new ConfigurationImportMessageException(i18nResolver.getText("git.import.error.could.not.delete.repository", repoId));
					}
					// Already-confirmed deletes are not listed again, so a resubmission with all
					// ids confirmed lets the import start.
					if (!confirmedDeleteSet.contains(repoId)) {
						reposToDelete.add(new RepositoryInfo(repoId, repository.getDisplayName()));
					}
					
				}
				
				// Stays empty unless some unconfirmed key qualifies below, so an empty list means
				// no key needs confirming.
				List<CommonSshKeyInfo> convertedSshKeys = new ArrayList<CommonSshKeyInfo>();
				if (!newlyAssociatedSshKeys.isEmpty()) {
					Set<Integer> currentlyAssociatedKeys = multipleRepoManager.getMappingRepositoriesForSshKeys().keySet();
					// Keys already used by a repository need no confirmation.
					newlyAssociatedSshKeys.removeAll(currentlyAssociatedKeys);
					// Ids that KeyManager does not list are dropped.
					newlyAssociatedSshKeys.retainAll(keyManager.getSshIdsList());
					if (!newlyAssociatedSshKeys.isEmpty()) {
						// Only keys present in the on-fly mapping are reported, together with the
						// repositories listed for them there.
						Map<Integer, Collection<SingleGitManager>> onflySshKeysInfo = multipleRepoManager.getOnFlyMappingRepositoriesForSshKeys();
						
						Map<Integer, Collection<SingleGitManager>> newlyAssociatedOnflyInfo = new HashMap<Integer, Collection<SingleGitManager>>();
						
						for (Integer sshKeyId : newlyAssociatedSshKeys) {
							if (onflySshKeysInfo.containsKey(sshKeyId)) {
								newlyAssociatedOnflyInfo.put(sshKeyId, onflySshKeysInfo.get(sshKeyId));
							}
						}
						
						convertedSshKeys = generateSshKeysOnFlyInfo(newlyAssociatedOnflyInfo);
					}
				}				
				
				// The worker starts only when nothing is left to confirm; otherwise the response
				// carries only the lists and no thread id.
				if (reposToDelete.isEmpty() && convertedSshKeys.isEmpty()) {

					// The locale is set here on the request thread, before the worker starts.
					i18nManager.setThreadLocale(i18nManager.getUserLocale());
					configurationThread = new Thread(new ConfigurationRunnable(currentTask, loadedRepos), "example-gitplugin-ConfigurationResource-thread");
					configurationThread.start();
					response.setThreadId(configurationThread.getId());
				}
				else {
					// Empty lists are left unset so the response omits them.
					if (!reposToDelete.isEmpty()) {
						response.setReposToDelete(reposToDelete);
					}
					if (!convertedSshKeys.isEmpty()) {
						response.setSshKeysToBeConverted(convertedSshKeys);
					}
				}
			} finally {
				if (csvReader != null)
					csvReader.close();
			}
		}

		return Response.ok(response).build();
	}

	/**
	 * Builds maps from property names to the String getters and setters declared on GProperties,
	 * then for each row sets "" on every property whose column is in the header and whose getter
	 * returns null; reflection failures are logged and that property is skipped.
	 */
	private void postProcess(List<? extends GProperties> loadedRepos, List<String> headers) {
		
		Map<String, Method> setters = new HashMap<String, Method>();
		Map<String, Method> getters = new HashMap<String, Method>();
		
		Method[] methods = GProperties.class.getDeclaredMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			if(method.getName().startsWith("get")) {
				if(method.getReturnType() == String.class) {
					// The name after "get" or "set" with its first letter lowercased is the key,
					// e.g. getOrigin becomes "origin", so it matches a header only when the header
					// is spelled that way.
					getters.put(methodName.substring(3, 4).toLowerCase() + methodName.substring(4), method);
				}
			} else if(method.getName().startsWith("set")) {
				if(method.getParameterTypes().length > 0 && method.getParameterTypes()[0] == String.class) {
					setters.put(methodName.substring(3, 4).toLowerCase() + methodName.substring(4), method);
				}
			}
		}
		
		for (GProperties gProperties : loadedRepos) {
			for (String header : headers) {
				try {
					Method getter = getters.get(header);
					if(getter != null) {
						Object value = getter.invoke(gProperties);
						if(value == null) {
							Method setter = setters.get(header);
							if(setter != null) {
								// Columns present in the file thus always read as "" rather than
								// null when empty; columns absent from the header keep null.
								setter.invoke(gProperties, "");
							}
						}
					}
				} catch (InvocationTargetException | IllegalAccessException ex) {
					log.error(String.format("Failed to post-process property %s", header), ex);
				}
			}
		}
	}

	/**
	 * Reports the import's merged progress; with no import ever started the response has no fields
	 * set.
	 */
	@GET
	@Path("/progress")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImportProgress(@QueryParam("thread_id") Long threadId) throws Exception {
		UploadStatusResponse response = new UploadStatusResponse();
		if (configurationThread != null) {
			// A missing or different thread id adds a "git.import.error.wrong.id" error to the
			// current monitor and reports the import as finished.
			if (threadId != null && configurationThread.getId() == threadId) {
				response.setFinished(!configurationThread.isAlive());
			} else {
				currentTask.monitor.addError(i18nManager.getText("git.import.error.wrong.id"));
				response.setFinished(true);
			}

			// LinkedHashSet keeps import entries first, then each reindex's entries in order, and
			// drops entries equal to one already added.
			Set<ProgressEntry> entries = new LinkedHashSet<ProgressEntry>();
			entries.addAll(currentTask.monitor.getEntries());
			// Iterates a copy of the synchronized list so the worker can keep adding task ids
			// meanwhile.
			for (String taskUuid : new ArrayList<String>(currentTask.indexers)) {
				ReindexProgressAnalyser analyser = analysersHistoryCache.getAnalyser(taskUuid);
				ReindexProgressMonitor monitor = analyser.getMonitor();
				if (null != monitor) {
					entries.addAll(monitor.getEntries());
				}
			}
			response.setProgressEntries(entries);
		}
		return Response.ok(response).build();
	}

	/**
	 * Returns the first item that is neither null nor "", or null when there is none; e.g. ("",
	 * null, "/srv/r", "7") gives "/srv/r".
	 */
	private String firstNotEmpty(String... items) {
		for (String item : items) {
			if(StringUtils.isNotEmpty(item))
				return item;
		}
		return null;
	}
	
	/**
	 * Runs the checks in order and stops at the first failure, both within a row and across rows,
	 * so at most one row's problems are reported; the checks write their messages to the monitor.
	 */
	private boolean validateLoadedRepositories(ImportEntry entry, List<ImportedGitProperties> loadedRepos) {
		// Starts at 2 because row 1 of the file holds the header, so the first data row is row 2
		// when each record takes one line.
		int lineNumber = 2;
		for (ImportedGitProperties loadedRepo : loadedRepos) {
			if(!validationUtil.validateRoot(loadedRepo.getRoot(), loadedRepo.getId(), loadedRepo.getEnableFetches(), loadedRepo.getIntegrationType(), entry.monitor)
				|| !validationUtil.validateOrigin(loadedRepo.getOrigin(), loadedRepo.getIntegrationType(), entry.monitor)
				|| !validationUtil.validateProjects(loadedRepo.getMappedProjectIds(), lineNumber, entry.monitor)
				|| !validationUtil.validateMapping(loadedRepo, lineNumber, entry.monitor)
				|| !validationUtil.validateTagsFilter(loadedRepo.getTagsFilter(), lineNumber, entry.monitor)
				|| !validationUtil.validateRepositoryKey(loadedRepo.getRepositoryKey(), lineNumber, entry.monitor)
			) {
					return false;
			}
			++lineNumber;
		}
		return true;
	}
	
	/**
	 * @param gitProperties
	 * @return true if Deleting got confirmation , otherwise false
	 */
	private boolean doesDeletePropertyConfirmDeletion(ImportedGitProperties gitProperties) {
		// Compares exactly, so "delete" and "DELETE" match but "Delete", " delete" and null do
		// not.
		String deleteProperty = gitProperties.getDelete();
		return DELETE_VALUE.toLowerCase().equals(deleteProperty) 
				|| DELETE_VALUE.toUpperCase().equals(deleteProperty);
	}
}
