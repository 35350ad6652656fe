/*
 * REST response body carrying a repository's branches and tags, each as BranchPair objects and as
 * plain names, plus the main branch name. The name collections are filled only by the pair
 * setters: setBranchPairs and setTagPairs map each pair to getBranch(). Until the matching setter
 * has run, getBranches and getTags return null.
 */
package com.galdatix.jira.git.rest.repository;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.utils.BranchHelper.BranchPair;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "Repositories")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchesResponse extends DefaultRestResponse {
	@XmlElement
	private Collection<BranchPair> branchPairs;

	private Collection<BranchPair> tagPairs;

	/**
	 * There is no setter for this field; only setBranchPairs writes it, deriving it from the
	 * pairs.
	 */
	private Collection<String> branches;

	private Collection<String> tags;

    private String mainBranch;


    public BranchesResponse() {
	}
	
	public Collection<BranchPair> getBranchPairs() {
		return branchPairs;
	}

	public void setBranchPairs(Collection<BranchPair> branchPairs) {
		this.branchPairs = branchPairs;
		// Guava's transform returns a lazy view, not a copy. Names are computed on each iteration,
		// and later changes to the passed collection show through. A null argument is rejected by
		// transform with a NullPointerException.
		branches = Collections2.transform(branchPairs, new Function<BranchPair, String>() {
			@Nullable
			@Override
			public String apply(@Nullable final BranchPair branchPair) {
				return branchPair.getBranch();
			}
		});
	}

	public Collection<BranchPair> getTagPairs() {
		return tagPairs;
	}

	public void setTagPairs(Collection<BranchPair> tagPairs) {
		this.tagPairs = tagPairs;
		// Tags reuse BranchPair, so a tag's name also comes from getBranch().
		tags = Collections2.transform(tagPairs, new Function<BranchPair, String>() {
			@Nullable
			@Override
			public String apply(@Nullable final BranchPair branchPair) {
				return branchPair.getBranch();
			}
		});
	}

	public Collection<String> getBranches() {
		return branches;
	}

	public Collection<String> getTags() {
		return tags;
	}

    public String getMainBranch() {
        return mainBranch;
    }

    public void setMainBranch(String mainBranch) {
        this.mainBranch = mainBranch;
    }
}
