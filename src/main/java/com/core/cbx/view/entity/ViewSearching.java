package com.core.cbx.view.entity;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionParser;
import com.core.cbx.data.search.entity.NonTerminatingNode;

/**
 * The search criterion of a view, kept as the criterion text, e.g.
 * "name LIKE 'A%' AND status = 'active'", as read by {@link SearchCriterionParser}.
 */
public class ViewSearching {

    /**
     * Only the text is kept. A node tree is built on demand by toNode.
     */
    private final String searchCriterion;

    /**
     * @param searchCriterion the search criterion text
     */
    public ViewSearching(String searchCriterion) {
        this.searchCriterion = searchCriterion;
    }

    /**
     * @return the search criterion text
     */
    public String getSearchCriterion() {
        return searchCriterion;
    }

    /**
     * Parses the criterion text into a node tree. Each call parses again, so every caller gets its
     * own tree to change.
     *
     * @return the parsed criterion
     * @throws ActionException if the criterion text cannot be parsed
     */
    public NonTerminatingNode toNode() throws ActionException {
        try {
            // Each call uses a fresh parser, so parsing holds no state shared between calls.
            return new SearchCriterionParser().parse(searchCriterion);
        } catch (DataException e) {
            // The failing text is put in the message so it can be seen in logs, and the parser's
            // exception is kept as the cause.
            throw new ActionException("010016", "Failed to parse the search criterion: " + searchCriterion, e);
        }
    }
}
