/*
 * Static helpers for building change history of dynamic entities. They locate history definitions,
 * custom field definitions and field paths through DynamicEntityModel queries; render label paths
 * and reference strings; and decide whether a value or a selection collection changed. History
 * definition lookups fall back from the entity's domain to the root domain "/", and several
 * finders take the current user's domain from AuthenticationUtil. The class holds no fields.
 * isSelectionFieldChanged rewrites ids on the entities it compares and then puts them back.
 */
package com.core.cbx.data.history;

import com.core.cbx.common.util.NumberUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public final class HistoryUtil {

    private HistoryUtil() {
    }

    /**
     * Queries the latest defined version of entityName and returns the single match from
     * findUniqueBy.
     */
    private static DynamicEntity findEntity(final String entityName, final Restriction restrictions) throws DataException {
        Criterion criterion = new Criterion(entityName, EntityDefManager.getLatestEntityVersion(entityName).intValue());
        criterion.addRestriction(restrictions);
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * Same query as findEntity, but returns every match as a list.
     */
    private static List<DynamicEntity> findEntities(final String entityName, final Restriction restrictions)
            throws DataException {
        Criterion criterion = new Criterion(entityName, EntityDefManager.getLatestEntityVersion(entityName).intValue());
        criterion.addRestriction(restrictions);
        return DynamicEntityModel.findEntities(criterion, true);
    }

    /**
     * Builds a breadcrumb from a dotted label id by cutting off the last segment on each pass and
     * prepending it, stopping once only "lbl" is left. For example, "lbl.a.b" gives "{lbl.a} >
     * {lbl.a.b}". A null labelId throws NullPointerException at contains.
     */
    public static String convertLabelToPath(String labelId) {
        StringBuffer buf = new StringBuffer(appendBraces(labelId));
        while (labelId.contains(HistoryConstants.DOT)) {
            labelId = labelId.substring(0, labelId.lastIndexOf(HistoryConstants.DOT));
            if (HistoryConstants.PREFIX_LBL.equals(labelId)) {
                break;
            }
            buf.insert(0, appendBraces(labelId) + HistoryConstants.RIGHT_ARROW);
        }
        return buf.toString();
    }

    /**
     * Returns "{label}", or an empty string for null or empty input, so callers can concatenate
     * without checking.
     */
    public static String appendBraces(final String label) {
        if (StringUtils.isNotEmpty(label)) {
            return HistoryConstants.LEFT_EMBRACE + label + HistoryConstants.RIGHT_EMBRACE;
        }
        return "";
    }

    /**
     * Same contract as appendBraces, but uses round brackets.
     */
    public static String appendParentheses(final String value) {
        if (StringUtils.isNotEmpty(value)) {
            return HistoryConstants.LEFT_PARENTHESES + value + HistoryConstants.RIGHT_PARENTHESES;
        }
        return "";
    }

    /**
     * Finds the enabled CustFieldDef for a module and entity in the current user's domain,
     * expecting a single match.
     */
    public static DynamicEntity findCustFieldDefEntity(final String moduleCode, final String entityName)
            throws DataException {
        DynamicEntity entity = findEntity("CustFieldDef",
                Restriction.and(Restriction.eq("module", moduleCode), Restriction.eq("applyToEntity", entityName),
                        Restriction.eq("applyToDomain", AuthenticationUtil.getUserCurrentDomainId()),
                        Restriction.eq("status", HistoryConstants.ENABLED_VALUE)));
        return entity;
    }

    /**
     * Returns the first enabled custFieldDefItem whose fieldId equals the given id. Returns null
     * when the definition is null, has no items, or none match.
     */
    public static DynamicEntity findCustFieldDefItemEntity(final DynamicEntity custFieldDefEntity, final String fieldId)
            throws DataException {
        DynamicEntity entity = null;
        if (custFieldDefEntity != null) {
            Collection<DynamicEntity> custFieldDefItems = custFieldDefEntity.getEntityCollection("custFieldDefItem");
            if (custFieldDefItems != null) {
                for (DynamicEntity custFieldDefItem : custFieldDefItems) {
                    if (StringUtils.equals(custFieldDefItem.getString("fieldId"), fieldId)
                            && custFieldDefItem.getBoolean("enabled")) {
                        entity = custFieldDefItem;
                        break;
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Looks up the FieldPath for a form, entity and field. Unlike findMapFieldFieldPathEntity, no
     * domain restriction is applied.
     */
    public static DynamicEntity findFieldPathEntity(final String formId, final String entityName, final String fieldId)
            throws DataException {
        DynamicEntity entity = findEntity("FieldPath",
                Restriction.and(Restriction.eq("entityName", entityName), Restriction.eq("formId", formId),
                        Restriction.eq("fieldId", fieldId)));
        return entity;
    }

    /**
     * Scans the fieldPathAttr children for the first one whose searchField equals searchValue.
     * Returns null for a null fieldPathEntity or when nothing matches.
     */
    public static DynamicEntity findFieldPathAttrEntity(final DynamicEntity fieldPathEntity, final String searchField,
            final String searchValue) {
        DynamicEntity entity = null;
        if (fieldPathEntity != null) {
            Collection<DynamicEntity> entities = fieldPathEntity.getEntityCollection("fieldPathAttr");
            for (DynamicEntity fieldPathAttrEntity : entities) {
                if (StringUtils.equals(fieldPathAttrEntity.getString(searchField), searchValue)) {
                    entity = fieldPathAttrEntity;
                    break;
                }
            }
        }
        return entity;
    }

    /**
     * Runs two queries. The first collects the ids of FieldPath rows for the entity in the current
     * domain; the second finds FieldPathAttr rows with key mapField and value fieldId whose
     * parentId is among those ids. Only the first returned row is used.
     */
    public static DynamicEntity findMapFieldFieldPathEntity(final String fieldId, final String entityName)
            throws DataException {
        DynamicEntity matchEntity = null;
        List<DynamicEntity> fieldPathList = findEntities("FieldPath",
                Restriction.and(Restriction.eq("entityName", entityName),
                        Restriction.eq("domainId", AuthenticationUtil.getUserCurrentDomainId())));
        List<String> idList = new ArrayList<String>();
        if (fieldPathList != null) {
            for (DynamicEntity fieldPath : fieldPathList) {
                idList.add(fieldPath.getId());
            }
        }

        List<DynamicEntity> matchEntities = findEntities("FieldPathAttr", Restriction.and(Restriction.eq("key", "mapField"),
                Restriction.eq("value", fieldId), Restriction.in("parentId", idList.toArray())));
        if (matchEntities != null && matchEntities.size() > 0) {
            matchEntity = matchEntities.get(0);
        }
        return matchEntity;
    }

    /**
     * Resolves the entity's history definition: first in the entity's own domain (or the user's
     * working domain when it has none), then in the root domain if nothing was found and the
     * domain was not already root. The result, which may be null, is stored in context under
     * "HistoryDef_" plus the entity name.
     */
    public static DynamicEntity getHistoryDef(final DynamicEntity entity, final Map<String, Object> context)
            throws DataException {
        final String entityName = entity.getEntityName();
        String domainId = entity.getDomainId();
        if (StringUtils.isEmpty(domainId)) {
            domainId = AuthenticationUtil.getUserWorkingDomainId();
        }

        DynamicEntity historyDef = getHistoryDef(entityName, domainId);
        if (historyDef == null && !StringUtils.equals(domainId, HistoryConstants.ROOT_DOMAIN)) {
            historyDef = getHistoryDef(entityName, HistoryConstants.ROOT_DOMAIN);
        }

        context.put(HistoryConstants.PREFIX_HISTORY_DEF + entityName, historyDef);

        return historyDef;
    }

    /**
     * Exact match on domain and applyEntity, with no fallback.
     */
    public static DynamicEntity getHistoryDef(final String applyEntity, final String domainId) throws DataException {
        Criterion criterion = new Criterion("HistoryDef");
        Restriction userDomain = Restriction.eq("domainId", domainId);
        Restriction resName = Restriction.eq("applyEntity", applyEntity);
        criterion.addRestriction(Restriction.and(userDomain, resName));

        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * Finds the item for fieldId in the given definition; fieldId must be non-null. The root
     * definition is consulted only when this definition has no items at all and is not itself in
     * the root domain. A definition that has items but lacks this field yields null with no
     * fallback.
     */
    public static DynamicEntity getHistoryDefItem(final DynamicEntity historyDef, final String fieldId)
            throws DataException {

        if (historyDef != null) {
            Collection<DynamicEntity> items = historyDef.getEntityCollection("historyItem");
            if (CollectionUtils.isNotEmpty(items)) {
                for (DynamicEntity en : items) {
                    if (fieldId.equals(en.get("fieldId"))) {
                        return en;
                    }
                }
            }

            if (CollectionUtils.isEmpty(items)
                    && !StringUtils.equals(historyDef.getDomainId(), HistoryConstants.ROOT_DOMAIN)) {
                String entityName = historyDef.getString("applyEntity");
                DynamicEntity rootHistoryDef = getHistoryDef(entityName, HistoryConstants.ROOT_DOMAIN);
                return getHistoryDefItem(rootHistoryDef, fieldId);
            }
        }

        return null;
    }

    /**
     * Inserts ": value" just before the last " > " separator. For example, "{a} > {b}" with "X"
     * becomes "{a}: X > {b}". A blank value leaves the path unchanged. A path without the
     * separator gives lastIndexOf -1, and insert then throws StringIndexOutOfBoundsException.
     */
    public static String appendKeyFieldForCollection(final String path, final String value) {
        StringBuffer buf = new StringBuffer(path);
        if (StringUtils.isNotBlank(value)) {
            buf.insert(buf.lastIndexOf(HistoryConstants.RIGHT_ARROW), HistoryConstants.COLON + " " + value);
        }
        return buf.toString();
    }

    /**
     * Appends ": value" at the end, so "{a}" with "X" gives "{a}: X".
     */
    public static String appendKeyFieldForAddOrDelete(final String path, final String value) {
        StringBuffer buf = new StringBuffer(path);
        if (StringUtils.isNotBlank(value)) {
            buf.append(HistoryConstants.COLON + " " + value);
        }
        return buf.toString();
    }

    /**
     * History is needed when either tracking setting is "all" (in any case) or a positive integer.
     * Null, zero, negative or non-numeric settings count as off, and so does a null definition.
     */
    public static boolean needGenHistory(final EntityDefinition ed) {
        boolean needGen = false;
        if (ed == null) {
            return needGen;
        }
        String versionTracking = ed.getVersionTracking();
        String revisionTracking = ed.getRevisionTracking();
        if (StringUtils.equalsIgnoreCase(revisionTracking, HistoryConstants.OPTION_ALL)
                || NumberUtils.toInt(revisionTracking, -1) > 0
                || StringUtils.equalsIgnoreCase(versionTracking, HistoryConstants.OPTION_ALL)
                || NumberUtils.toInt(versionTracking, -1) > 0) {
            needGen = true;
        }
        return needGen;
    }

    /**
     * Reports a change when one list is null and the other has elements. Two null lists, or a null
     * list and an empty one, count as unchanged.
     */
    public static boolean isSelectionFieldChanged(final DynamicEntity toEntity, final DynamicEntity fromEntity,
            final String fieldId) throws DataException {

        Collection<DynamicEntity> toSelectionList = toEntity.getEntityCollection(fieldId);
        Collection<DynamicEntity> fromSelectionList = fromEntity.getEntityCollection(fieldId);

        boolean isChanged = false;

        if (fromSelectionList == null && toSelectionList != null && toSelectionList.size() > 0
                || fromSelectionList != null && fromSelectionList.size() > 0 && toSelectionList == null) {
            return true;
        }

        // If none of them are null.
        if (fromSelectionList != null && toSelectionList != null) {
            // The clones share their elements with the caller's lists, so the ids that
            // assignInternalSeqNoAsId rewrites are put back once the comparison is done.
            Collection<DynamicEntity> clonedToSelectionList = (Collection<DynamicEntity>) ObjectUtils
                    .clone(toSelectionList);
            Collection<DynamicEntity> clonedFromSelectionList = (Collection<DynamicEntity>) ObjectUtils
                    .clone(fromSelectionList);
            // Ids are captured before the rewrite so the finally block can restore them even if
            // the comparison throws.
            List<Object[]> savedToIds = saveIds(clonedToSelectionList);
            List<Object[]> savedFromIds = saveIds(clonedFromSelectionList);
            try {
                assignInternalSeqNoAsId(clonedToSelectionList);
                assignInternalSeqNoAsId(clonedFromSelectionList);
                // disjunction keeps the elements found in only one collection, so additions and
                // removals both count as a change.
                Collection<DynamicEntity> deletedSelectionFields = CollectionUtils.disjunction(clonedFromSelectionList,
                        clonedToSelectionList);
                if (deletedSelectionFields != null && deletedSelectionFields.size() > 0) {
                    isChanged = true;
                }
            } finally {
                restoreIds(clonedToSelectionList, savedToIds);
                restoreIds(clonedFromSelectionList, savedFromIds);
            }
        }

        return isChanged;
    }

    /**
     * Records each entity's id and originId in iteration order. restoreIds relies on that same
     * order, so the collection must not change between the two calls.
     */
    private static List<Object[]> saveIds(final Collection<DynamicEntity> entities) {
        List<Object[]> saved = new ArrayList<Object[]>();
        for (DynamicEntity entity : entities) {
            saved.add(new Object[] {entity.get("id"), entity.get("originId")});
        }
        return saved;
    }

    /**
     * Writes the saved pairs back by position: the i-th entity iterated gets the i-th saved pair.
     */
    private static void restoreIds(final Collection<DynamicEntity> entities, final List<Object[]> saved) {
        int i = 0;
        for (DynamicEntity entity : entities) {
            Object[] values = saved.get(i++);
            entity.put("id", values[0]);
            entity.put("originId", values[1]);
        }
    }

    /**
     * Joins non-empty displayValue strings with ", ", so "A", "" and "B" give "A, B". Null
     * selections give an empty string.
     */
    public static String concatSelectionDisplayValues(final Collection<DynamicEntity> selections, final String format) {

        StringBuffer concatStr = new StringBuffer();
        if (selections != null) {
            for (DynamicEntity selectionEntity : selections) {
                String displayValue = selectionEntity.getString("displayValue", "");
                if (StringUtils.isNotEmpty(displayValue)) {
                    if (StringUtils.isNotEmpty(concatStr.toString())) {
                        concatStr.append(", ");
                    }
                    concatStr.append(displayValue);
                }
            }
        }

        return concatStr.toString();
    }

    /**
     * Compares in stages. Equal string forms mean unchanged, with null treated as "", so null and
     * "" match. Otherwise two DynamicEntity values use equals, and two Numbers are compared as
     * BigDecimal at scale 25, so Integer 1 and Double 1.0 match. Anything else uses
     * ObjectUtils.equals.
     */
    public static boolean isValueChanged(final Object valueBefore, final Object valueAfter) {
        boolean isValueChanged = true;
        if (StringUtils.equals(ObjectUtils.toString(valueBefore), ObjectUtils.toString(valueAfter))) {
            isValueChanged = false;
        } else if (valueBefore instanceof DynamicEntity && valueAfter instanceof DynamicEntity) {
            if (((DynamicEntity) valueBefore).equals(valueAfter)) {
                isValueChanged = false;
            }
        } else if (valueBefore instanceof Number && valueAfter instanceof Number) {
            BigDecimal originDecimalValue = NumberUtil.toBigDecimal(valueBefore).setScale(25);
            BigDecimal modDecimalValue = NumberUtil.toBigDecimal(valueAfter).setScale(25);
            if (originDecimalValue.equals(modDecimalValue)) {
                isValueChanged = false;
            }
        } else {
            if (ObjectUtils.equals(valueBefore, valueAfter)) {
                isValueChanged = false;
            }
        }

        return isValueChanged;
    }

    /**
     * Joins internalSeqNo (empty if absent) with the reference in parentheses, for example "3
     * (REF1)". With no reference the result ends in a space, as in "3 ".
     */
    public static String constructReferenceValue(final DynamicEntity curEntity) {
        String refValue = "";
        refValue = curEntity.getString("internalSeqNo", "") + " " + appendParentheses(curEntity.getReference());
        return refValue;
    }

    /**
     * Rewrites each child in place, putting internalSeqNo in id and the old id in originId.
     * Callers that need the original ids must save them first, as isSelectionFieldChanged does.
     */
    public static void assignInternalSeqNoAsId(final Collection<DynamicEntity> childEntities) {
        for (DynamicEntity child : childEntities) {
            final String id = child.getId();
            final String internalSeqNo = child.getString("internalSeqNo");
            child.put("id", internalSeqNo);
            child.put("originId", id);
        }
    }

    /**
     * Compares sequence numbers through their string forms and scans the whole collection without
     * stopping, so with duplicates the last matching child wins. A null target returns null at
     * once.
     */
    public static DynamicEntity getMatchInternalSeqNoEntity(final Long matchInternalSeqNo,
            final Collection<DynamicEntity> childEntities) {
        if (matchInternalSeqNo == null) {
            return null;
        }

        DynamicEntity matchEntity = null;
        for (DynamicEntity child : childEntities) {
            Long internalSeqNo = child.getLong("internalSeqNo");
            if (internalSeqNo != null && String.valueOf(internalSeqNo).equals(String.valueOf(matchInternalSeqNo))) {
                matchEntity = child;
            }
        }

        return matchEntity;
    }

}
