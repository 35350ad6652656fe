/*
 * Holds an indexed list of tag chains, each chain being a list of GitTag.
 */
package com.galdatix.jira.git;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TagsTopology  {

    private List<List<GitTag>> topology;

    public TagsTopology(){
        this.topology = new ArrayList<>();
    }

    /**
     * The chain is stored as given, without a copy, so later changes to the caller's list show up
     * here.
     */
    public void addChain(List<GitTag> chain)
    {
        topology.add(chain);
    }

    public List<GitTag> getChain(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to getSize() minus 1.
        return topology.get(index);
    }

    public int getSize()
    {
        return topology.size();
    }

    /**
     * Copies the outer list and puts each chain into a new LinkedList, so changing a copy's chains
     * leaves the original's lists unchanged; the GitTag objects themselves are shared.
     */
    public TagsTopology clone()
    {
        TagsTopology copy = new TagsTopology();
        for(int i=0;i<this.topology.size();i++)
        {
            List<GitTag> chain = new LinkedList<>();
            chain.addAll(this.topology.get(i));
            copy.topology.add(chain);
        }
        return copy;
    }
}
