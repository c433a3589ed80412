package com.core.cbx.view;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionProcessor;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;
import com.core.cbx.view.entity.AdvancedSearchColumn;
import com.core.cbx.view.entity.AdvancedSearchDefinition;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewSearching;
import com.core.cbx.view.parser.SearchValueParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The SearchVariableResolver.
 */
public class SearchVariableResolver {

    /**
     * the viewDefinition.
     */
    private final ViewDefinition viewDefinition;

    /**
     * the advancedSearchDefinition .
     */
    private final AdvancedSearchDefinition advancedSearchDefinition;

    /**
     * the searchCriterionNode.
     */
    private final NonTerminatingNode searchCriterionNode;

    /**
     * Search field id to comma separated mapped field ids.
     */
    private final Map<String, String> mappedFieldMap = new HashMap<String, String>();

    /**
     * Search field id to value parser class name.
     */
    private final Map<String, String> parserMap = new HashMap<String, String>();

    /**
     * @param viewDefinition the view definition
     * @throws ActionException if the view definition is null
     */
    public SearchVariableResolver(ViewDefinition viewDefinition) throws ActionException {

        // The constructor keeps the definition and builds the maps once, so the resolver follows
        // the definition as it was at construction.
        if (viewDefinition == null) {
            throw new ActionException("010021", "Can not pass empty parameters.");
        }

        this.viewDefinition = viewDefinition;
        this.advancedSearchDefinition = viewDefinition.getAdvancedSearchDefinition();

        ViewSearching viewSearching = viewDefinition.getViewSearching();
        if (viewSearching != null) {
            // A view without searching leaves the node null, and resolve then returns null.
            this.searchCriterionNode = viewSearching.toNode();
        } else {
            this.searchCriterionNode = null;
        }
        this.initMap();
    }

    /**
     * Fills the mapped field and parser maps from the view definition.
     */
    private void initMap() {
        List<String> simpleSearchFieldList = new ArrayList<String>();
        List<ViewColumn> columnList = viewDefinition.getColumns();
        if (CollectionUtils.isNotEmpty(columnList)) {
            for (ViewColumn viewColumn : columnList) {
                // Only visible columns are searched by the simple search; for example, visible
                // columns name and code give "name,code".
                if (viewColumn.isVisible()) {
                    simpleSearchFieldList.add(viewColumn.getFieldId());
                }
            }
        }
        if (simpleSearchFieldList.size() > 0) {
            this.mappedFieldMap.put("SimpleSearchField", StringUtils.join(simpleSearchFieldList, ","));
        }

        if (this.advancedSearchDefinition != null) {
            List<AdvancedSearchColumn> advancedSearchColumns = advancedSearchDefinition.getConfigColumns();
            if (CollectionUtils.isNotEmpty(advancedSearchColumns)) {
                for (AdvancedSearchColumn advancedSearchColumn : advancedSearchColumns) {
                    if (StringUtils.isNotEmpty(advancedSearchColumn.getMappedField())) {
                        // Entries configured on advanced search columns can replace the
                        // SimpleSearchField entry, since they are put after it.
                        this.mappedFieldMap.put(advancedSearchColumn.getFieldId(), advancedSearchColumn.getMappedField());
                    }
                    if (StringUtils.isNotEmpty(advancedSearchColumn.getValueParser())) {
                        this.parserMap.put(advancedSearchColumn.getFieldId(), advancedSearchColumn.getValueParser());
                    }
                }
            }

        }
        // These defaults are added only when nothing was configured, so a DateRange configured in
        // the definition wins.
        if (!this.mappedFieldMap.containsKey("DateRange")) {
            this.mappedFieldMap.put("DateRange", "updatedOn");
        }
        if (!this.parserMap.containsKey("DateRange")) {
            this.parserMap.put("DateRange", "com.core.cbx.view.parser.DateRangeParser");
        }

    }

    /**
     * Resolve the variable in the search criterion.
     * 
     * @return the resolved node, or null if there is no search criterion
     * @throws ActionException if a value parser fails
     */
    public NonTerminatingNode resolve() throws ActionException {
        // parseNode changes the child lists of the stored node in place, so a second call works on
        // the already resolved tree.
        if (searchCriterionNode != null) {
            return parseNode(searchCriterionNode);
        }
        return null;
    }

    /**
     * Applies value parsers and mapped fields to the node and its children.
     *
     * @param node the node
     * @return the resolved node, or null if nothing remains
     * @throws ActionException if a value parser fails
     */
    private NonTerminatingNode parseNode(NonTerminatingNode node) throws ActionException {
        NonTerminatingNode tempNode = null;
        if (node instanceof Expression) {
            Expression expression = (Expression) node;
            // The value parser runs before the mapping, so the mapping rewrites the parsed node
            // under the original left operand's key.
            if (this.parserMap.containsKey(expression.getLeftOperand().getValue())) {
                tempNode = doParser(expression, this.parserMap.get(expression.getLeftOperand().getValue()));
            } else {
                tempNode = node;
            }

            if (this.mappedFieldMap.containsKey(expression.getLeftOperand().getValue())) {
                // doMappedField can return null when the parsed node is an operator whose children
                // all fall away.
                tempNode = doMappedField(tempNode, this.mappedFieldMap.get(expression.getLeftOperand().getValue()));
            }
            return tempNode;
        } else if (node instanceof RelationalOperator) {
            RelationalOperator relationalOperator = (RelationalOperator) node;
            List childList = relationalOperator.getList();
            if (CollectionUtils.isNotEmpty(childList)) {
                // Children are walked from the end, so a removal does not shift the indexes still
                // to be visited.
                for (int i = childList.size() - 1; i >= 0; i--) {
                    tempNode = parseNode(relationalOperator.getChildNode(i));
                    if (tempNode == null) {
                        // Children that resolve to null are removed; an operator left with no
                        // children becomes null itself, and so do its parents in turn.
                        childList.remove(i);
                    } else {
                        childList.set(i, tempNode);
                    }
                }
            }
            if (childList.isEmpty()) {
                return null;
            }
            return relationalOperator;
        } else {
            return node;
        }

    }

    /**
     * Parses the expression with the given value parser class.
     *
     * @param expression the expression
     * @param parserStr the parser class name
     * @return the parsed node
     * @throws ActionException if the parser can not be created or fails
     */
    private NonTerminatingNode doParser(Expression expression, String parserStr) throws ActionException {
        try {
            // A new parser instance is created by reflection on each call; it needs a public
            // no-argument constructor and must implement SearchValueParser, or a
            // ClassCastException escapes.
            SearchValueParser parser = (SearchValueParser) Class.forName(parserStr).newInstance();
            try {
                return parser.parse(expression);
            } catch (ActionException e) {
                throw e;
            }
        } catch (InstantiationException e) {
            throw new ActionException("010011", "Failed to instantiate class.", e);
        } catch (IllegalAccessException e) {
            throw new ActionException("010019", "Failed to instantiate class,because of illegal access.", e);
        } catch (ClassNotFoundException e) {
            throw new ActionException("010020", "Failed to instantiate class,because of class not found.", e);
        }
    }

    /**
     * Replaces expressions by one expression per mapped field, merged together.
     *
     * @param node the node
     * @param mappedField comma separated mapped field ids
     * @return the mapped node, or null if nothing remains
     * @throws ActionException if merging fails
     */
    private NonTerminatingNode doMappedField(NonTerminatingNode node, String mappedField) throws ActionException {
        NonTerminatingNode tempNode = null;
        if (node instanceof Expression) {
            Expression expression = (Expression) node;
            List<NonTerminatingNode> nodeList = new ArrayList<NonTerminatingNode>();
            // Each mapped field gets a copy of the expression with the same right operands, so
            // "name,code" searches both fields for one value.
            String[] mapField = mappedField.split(",");
            for (String element : mapField) {

                Expression temExp = new Expression(expression.getType(), expression.getDataType());
                temExp.setLeftOperand(new Operand(element));
                temExp.setRightOperands(expression.getRightOperands());
                nodeList.add(temExp);
            }
            try {
                // The copies are combined by SearchCriterionProcessor.merge with TYPE_OR.
                return new SearchCriterionProcessor().merge(nodeList, RelationalOperator.TYPE_OR);
            } catch (DataException e) {
                throw new ActionException("010012", "Failed to merge node.", e);
            }
        } else if (node instanceof RelationalOperator) {
            RelationalOperator relationalOperator = (RelationalOperator) node;
            List childList = relationalOperator.getList();
            if (CollectionUtils.isNotEmpty(childList)) {
                // This uses the same reverse walk and empty-child pruning as parseNode.
                for (int j = childList.size() - 1; j >= 0; j--) {
                    tempNode = doMappedField(relationalOperator.getChildNode(j), mappedField);
                    if (tempNode == null) {
                        childList.remove(j);
                    } else {
                        childList.set(j, tempNode);
                    }
                }
            }
            if (childList.isEmpty()) {
                return null;
            }
            return relationalOperator;
        } else {
            return node;
        }

    }
}
