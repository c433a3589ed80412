package com.core.cbx.costing.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utilities for Costing sub-system.
 */
public final class CostUtil {

    private static final CNTLogger LOGGER = LogFactory.getLogger(CostUtil.class);

    /**
     * This method is meant to make call, thus turn off default constructor.
     */
    private CostUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets currency field ID of given amount field ID and entity name. According
     * to following rules:<br/>
     * <ol>
     * <li>Find configuration with ID entityName.BaseCurrency.amountFieldId; if
     * configuration found, use its value as result, otherwise continue.</li>
     * <li>Find configuration with ID entityName.BaseCurrency; use its value as
     * ccyField and returns it.</li>
     * </ol>
     * Throws exception if entity name is blank.
     * 
     * @param entityName the entity name
     * @param amountFieldId field ID of amount
     * @return currency field ID
     */
    public static String getCurrencyFieldId(String entityName, String amountFieldId)
            throws DataException {
        // Example: entity "Item", amount "price" tries "Item.BaseCurrency.price" and then
        // "Item.BaseCurrency", both in the user's working domain. A blank amount field skips
        // straight to the second key. Returns null if neither is set.
        if (StringUtils.isBlank(entityName)) {
            throw new DataException("030005", "entityName:" + entityName);
        }

        String currencyFieldId = null;
        String domainCcy = entityName + ".BaseCurrency";
        if (StringUtils.isNotBlank(amountFieldId)) {
            currencyFieldId = SystemConfigManager.getInstance().getConfigValue(
                    domainCcy + "." + amountFieldId, AuthenticationUtil.getUserWorkingDomainId());
        }
        if (StringUtils.isBlank(currencyFieldId)) {
            currencyFieldId = SystemConfigManager.getInstance().getConfigValue(domainCcy,
                    AuthenticationUtil.getUserWorkingDomainId());
        }

        return currencyFieldId;
    }

    /**
     * Find the template with highest score for given doc.
     * 
     * @param doc a document
     * @return the template with highest score for given doc
     * @throws DataException if any error occurs
     */
    public static DynamicEntity findHighestScoreTemplate(DynamicEntity doc) throws DataException {
        // Only active, latest templates for the doc's entity in the user's working domain compete.
        // Returns null when none exist or the best score is not positive.
        if (doc == null) {
            throw new DataException("030005");
        }

        // Initialize the to-be-returned template.
        DynamicEntity hse = null;

        // Find all cost templates which are applied to given doc type.
        Criterion criterion = new Criterion("CostTempl");
        criterion.addRestriction(Restriction.and(Restriction.eq("applyTo", doc.getEntityName()),
                Restriction.eq("domainId", AuthenticationUtil.getUserWorkingDomainId()),
                Restriction.eq("docStatus", "active"), Restriction.eq("isLatest", Boolean.TRUE)));

        List<DynamicEntity> result = DynamicEntityModel.findEntities(criterion, false);

        if (CollectionUtils.isNotEmpty(result)) {
            if (result.size() == 1) {
                // If only one cost template found then return it when its score is positive.
                long score = getCostTemplateTotalScore(result.get(0), doc);
                // A single candidate still needs a positive score. A template with no matching
                // rules scores 0 and is never chosen.
                if (score > 0) {
                    hse = result.get(0);
                }
            } else {
                // If more than one cost template found then sort them by score
                // accordingly.
                final Map<String, Long> scoreMap = new HashMap<String, Long>(result.size());
                final DynamicEntity docRef = doc;
                Collections.sort(result, new Comparator<DynamicEntity>() {

                    @Override
                    public int compare(DynamicEntity ct1, DynamicEntity ct2) {
                        String ct1Id = ct1.getId();
                        Long score1 = scoreMap.get(ct1Id);
                        String ct2Id = ct2.getId();
                        Long score2 = scoreMap.get(ct2Id);

                        try {
                            if (score1 == null) {
                                score1 = CostUtil.getCostTemplateTotalScore(ct1, docRef);
                                scoreMap.put(ct1Id, score1);
                            }

                            if (score2 == null) {
                                score2 = CostUtil.getCostTemplateTotalScore(ct2, docRef);
                                scoreMap.put(ct2Id, score2);
                            }
                        } catch (DataException e) {
                            // Comparator cannot throw checked exceptions, so the failure escapes
                            // Collections.sort unchecked.
                            throw new RuntimeException("Fail to get cost template total score", e);
                        }

                        // Higher score sorts first. On equal scores the earlier createdOn sorts
                        // first.
                        if (score1 < score2) {
                            return 1;
                        } else if (score1.longValue() == score2.longValue()) {
                            return ct1.getDateTime("createdOn").compareTo(
                                    ct2.getDateTime("createdOn"));
                        } else {
                            return -1;
                        }
                    }
                });

                // With two or more elements the sort compares every element, so the first
                // element's score is always cached here.
                if (scoreMap.get(result.get(0).getId()) > 0) {
                    hse = result.get(0);
                }
            }
        }

        return hse;
    }

    /**
     * Get cost template total score according to the matched rules.
     * 
     * @param costTemplate a {@code CostTempl} entity
     * @param doc a document entity
     * @return the total score according to the matched rules
     * @throws DataException if any error occurs
     */
    public static long getCostTemplateTotalScore(DynamicEntity costTemplate, DynamicEntity doc)
            throws DataException {
        // Score is the sum of priorities of rules whose condition is true for the doc. Rules with
        // no priority or no condition are ignored. An expression that fails to evaluate is logged
        // and counts as not matched. Negative priorities lower the total.
        ExpressionContext context = new ExpressionContext(doc);
        long score = 0;

        // Find all matching rules for this cost template.
        Criterion criterion = new Criterion("CostTemplMatchRule");
        criterion.addRestriction(Restriction.eq("parentId", costTemplate.getId()));

        List<DynamicEntity> rules = DynamicEntityModel.findEntities(criterion, true);

        if (CollectionUtils.isNotEmpty(rules)) {
            for (DynamicEntity rule : rules) {
                Long priority = rule.getLong("priority");
                DynamicEntity cdt = rule.getEntity("conditionId");

                if (priority != null && cdt != null) {
                    try {
                        if (CoreEL.evaluateBoolean(cdt.getString("expression"), context)) {
                            score += priority.longValue();
                        }
                    } catch (ExpressionException e) {
                        LOGGER.info("Fail to evaluate rule expression!", e);
                    }
                }
            }
        }

        return score;
    }

    /**
     * Create a cost sheet from given document and cost template
     * 
     * @param doc the document
     * @param costTempl the cost template
     * @return the new cost sheet
     * @throws DataException if any error occurs
     */
    @Deprecated
    public static DynamicEntity createCostSheet(DynamicEntity doc, DynamicEntity costTempl)
            throws DataException {
        // Copies the template header and creates one CostElem per template element. "elements" is
        // set only when the template has elements.
        DynamicEntity costSheet = null;

        costSheet = DynamicEntityModel.createDynamicEntity("CostSheet");

        // Set defaults to cost sheet from template.
        costSheet.put("templateId", costTempl.getId());
        costSheet.put("templName", costTempl.getString("name"));
        costSheet.put("docId", doc.getId());
        costSheet.put("currency", costTempl.get("currency"));
        costSheet.put("altCurrency", costTempl.get("altCurrency"));
        costSheet.put("allowAddDeleteElements", costTempl.get("allowAddDeleteElements"));
        costSheet.put("altExRateSource", costTempl.get("altExRateSource"));
        costSheet.put("altExRateFixed", costTempl.get("altExRateFixed"));
        costSheet.put("exRateAnchorDateFieldId", costTempl.get("exRateAnchorDateFieldId"));

        // Get the elements under this cost template.
        Criterion criterion = new Criterion("CostTemplElem");
        criterion.addRestriction(Restriction.eq("parentId", costTempl.getId()));

        List<DynamicEntity> els = DynamicEntityModel.findEntities(criterion, true);

        if (CollectionUtils.isNotEmpty(els)) {
            // Create cost sheet's one to many mapping default value.
            List<DynamicEntity> elements = new ArrayList<DynamicEntity>(els.size());
            costSheet.put("elements", elements);

            for (DynamicEntity el : els) {
                DynamicEntity costElem = DynamicEntityModel.createDynamicEntity("CostElem");
                elements.add(costElem);
                costElem.put("templElementId", el.getId());
                costElem.put("seqNo", el.get("seqNo"));
                costElem.put("description", el.get("description"));
                costElem.put("sourceType", el.get("sourceType"));
                costElem.put("source", el.get("source"));
                costElem.put("basisId", el.get("basisId"));
                costElem.put("sourceValue", el.get("sourceValue"));
                costElem.put("sourceCurrency", el.get("sourceCurrency"));
                costElem.put("exRateSource", el.get("exRateSource"));
                costElem.put("exRateFixed", el.get("exRateFixed"));
                costElem.put("subtotalExpression", el.get("subtotalExpression"));
                costElem.put("isBaseCost", el.get("isBaseCost"));
                costElem.put("isEditable", el.get("isEditable"));
                costElem.put("anchorDateFieldId", el.get("anchorDateFieldId"));
                // Every element takes the template's main currency, not altCurrency.
                costElem.put("currency", costTempl.get("currency"));
            }
        }

        return costSheet;
    }
}
