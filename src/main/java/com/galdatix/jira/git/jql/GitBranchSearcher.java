/*
 * Custom field searcher for the Git branch field. For a given field, init assembles Jira's search
 * parts: searcher information with an indexer that adds no fields, and a clause handler that pairs
 * the branch validator with the branch query factory for IN and EQUALS. It also builds a renderer
 * and an exact-text input transformer. The getters return these objects but throw
 * IllegalStateException until init has run, so init must come first. Six collaborators come from
 * the constructor, while the revisions index manager and the build info are fetched from the OSGi
 * component registry.
 */
package com.galdatix.jira.git.jql;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.customfields.SingleValueCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.converters.StringConverter;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.searchers.transformer.ExactTextCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.query.operator.Operator;
import com.google.common.base.Preconditions;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class GitBranchSearcher extends AbstractInitializationCustomFieldSearcher {

	/**
	 * Volatile so that objects written by init on one thread are visible to getters on other
	 * threads; each init call replaces all four.
	 */
	private volatile CustomFieldSearcherClauseHandler clauseHandler;
	private volatile CustomFieldSearcherInformation searcherInformation;
	private volatile SearchInputTransformer searchInputTransformer;
	private volatile SearchRenderer searchRenderer;

	private final FieldVisibilityManager fieldVisibilityManager;
	private final CustomFieldInputHelper customFieldInputHelper;
	private final GlobalSettingsManager globalSettingsManager;
	private final JqlOperandResolver jqlOperandResolver;
	private final StringConverter stringConverter;
	private final RevisionsIndexManager revitionsIndexManager;
	private final I18nHelper i18n;
	private final BuildUtilsInfo buildUtilsInfo;
	

	public GitBranchSearcher(FieldVisibilityManager fieldVisibilityManager,
			StringConverter stringConverter,
			JqlOperandResolver jqlOperandResolver,
			CustomFieldInputHelper customFieldInputHelper,
			I18nHelper i18n,
			GlobalSettingsManager globalSettingsManager) {

		this.fieldVisibilityManager = fieldVisibilityManager;
		this.stringConverter = stringConverter;
		this.jqlOperandResolver = jqlOperandResolver;
		this.customFieldInputHelper = customFieldInputHelper;
		this.globalSettingsManager = globalSettingsManager;
		// Fetched from the registry rather than taken as a constructor argument; init passes it to
		// the query factory.
		this.revitionsIndexManager = ComponentManager.getOSGiComponentInstanceOfType(RevisionsIndexManager.class);
		this.i18n = i18n;
		// Handed to the validator that init builds.
		this.buildUtilsInfo = ComponentManager.getOSGiComponentInstanceOfType(BuildUtilsInfo.class);
	}


	@Override
	public void init(CustomField field) {
		// The indexer stores no branch data, so searches depend on the query factory resolving
		// branches through the revisions index.
		CalculatedFieldIndexer indexer = new CalculatedFieldIndexer(fieldVisibilityManager, field);
		// The id and name key come from the field, and the indexer built above is the only one
		// listed.
		searcherInformation = new CustomFieldSearcherInformation(field.getId(), 
				field.getNameKey(), 
				Collections.singletonList(indexer), 
				new AtomicReference<CustomField>(field));

		// The same set goes to the validator, which rejects other operators, and to the clause
		// handler. The query factory separately accepts only IN and EQUALS, so these must change
		// together.
		Set<Operator> supportedOps = EnumSet.of(Operator.IN, Operator.EQUALS);
		// Each init call builds a new validator and query factory. Both share the operand resolver
		// and the global settings, so both read the same JQL enabled switch.
		clauseHandler = new SimpleCustomFieldSearcherClauseHandler(
				new GitBranchClauseValidator(supportedOps, jqlOperandResolver, i18n, buildUtilsInfo, globalSettingsManager),
				new GitBranchClauseQueryFactory(jqlOperandResolver, stringConverter, revitionsIndexManager, globalSettingsManager), 
				supportedOps,
				JiraDataTypes.TEXT);

		ClauseNames names = field.getClauseNames();
		// The renderer and the input transformer use the same clause names taken from the field.
		searchRenderer = new CustomFieldRenderer(names, this.getDescriptor(), field, new SingleValueCustomFieldValueProvider(), fieldVisibilityManager);

		// The transformer is keyed by the searcher id set just above, so searcherInformation must
		// be built before this line.
		searchInputTransformer = new ExactTextCustomFieldSearchInputTransformer(field, names, searcherInformation.getId(), customFieldInputHelper);
	}


	public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
		return checkInitialized(clauseHandler, "customFieldSearcherClauseHandler");
	}

	public SearcherInformation<CustomField> getSearchInformation() {
		return checkInitialized(searcherInformation, "searcherInformation");
	}

	public SearchInputTransformer getSearchInputTransformer() {
		return checkInitialized(searchInputTransformer, "searchInputTransformer");
	}

	public SearchRenderer getSearchRenderer() {
		return checkInitialized(searchRenderer, "searchRenderer");
	}

	/**
	 * checkState throws IllegalStateException when instance is null, e.g. calling
	 * getSearchRenderer before init reports "searchRenderer not initialized!".
	 */
	private <T> T checkInitialized(T instance, final String name) {
		Preconditions.checkState(instance != null, name + " not initialized! .init() has not been called yet");
		return instance;
	}

}
