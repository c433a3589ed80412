/*
 * Fills codelist-typed fields of already loaded parent entities. CodelistLinkInfo rows are queried
 * through the parent path and the main restriction, optionally narrowed to selected fields. Each
 * row names a parent (refId), a field (refField) and a codelist book, domain, version and code.
 * For each row that matches a parent, the codelist item is loaded through CodelistManager and
 * stored on that parent under refField.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.InnerJoinCriterion;
import com.core.cbx.data.search.Restriction;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

class CodelistFieldRetriever extends AbstractFieldRetriever {

    private List<String> selectFields;

    /**
     * True for children-type fields, the same test CollectionFieldRetriever uses.
     */
    public static boolean canProcess(FieldDefinition parentFieldDef) {
        return EntityDefModel.isChildrenType(parentFieldDef.getFieldType());
    }

    /**
     * A null definition gives false; otherwise the fields are scanned and the scan stops at the
     * first one with a codelist data type.
     */
    public static boolean canProcess(EntityDefinition entityDef) {
        if (entityDef == null) {
            return false;
        }
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void retrieve(Map<String, DynamicEntity> parentEntities) throws DataException {
        EntityDefinition parentEntityDef = getParentEntityDefintion();
        String entityName = parentEntityDef.getEntityName();
        // Parents that are themselves codelist entities get no lookup, and parentEntities is
        // returned untouched.
        if (StringUtils.equals(entityName, "Codelist") || StringUtils.equals(entityName, "CodelistBook") || StringUtils.equals(entityName, "CodelistLinkInfo")) {
            return;
        }

        EntityDefinition targetEntityDef = EntityDefManager.getLatestEntityDefinition("CodelistLinkInfo");

        InnerJoinCriterion criterion = prepareCriterion(targetEntityDef);
        List<DynamicEntity> result = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(this.connection, criterion);
        // A null or empty result leaves every parent unchanged.
        if (result == null || CollectionUtils.isEmpty(result)) {
            return;
        }

        this.assignBackResultToParents(parentEntities, result);


    }

    /**
     * Method to assign CodelistItem to parent entities.
     *
     * @param parentEntities Retrieved parent entities
     * @param retrievedLinkInfos CodelistLinkInfo entities
     * @throws DataException
     */
    private void assignBackResultToParents(Map<String, DynamicEntity> parentEntities,
            List<DynamicEntity> retrievedLinkInfos)
            throws DataException {
        // parentEntities is keyed by the value found in refId. Rows without a matching parent are
        // skipped, and a later row with the same refId and refField overwrites the earlier one.
        for (DynamicEntity linkInfo : retrievedLinkInfos) {
            String parentId = linkInfo.getString("refId");
            String refFieldId = linkInfo.getString("refField");
            DynamicEntity parentEntity = parentEntities.get(parentId);
            if (parentEntity != null) {
                // Each matched row costs one CodelistManager call, so the cost grows with the
                // number of rows.
                DynamicEntity codeList = loadCodelistItemByLinkInfo(linkInfo);
                parentEntity.put(refFieldId, codeList);
            }
        }
    }

    /**
     * Method to load CodelistItem based on CodelistLinkInfo object
     *
     * @param codelistLinkInfo {@link DynamicEntity} contain the CodelistLinkInfo data
     * @return {@link DynamicEntity} contain Codelist Item
     * @throws DataException
     */
    private DynamicEntity loadCodelistItemByLinkInfo(DynamicEntity codelistLinkInfo) throws DataException {
        DynamicEntity itemEntity = null;
        if (codelistLinkInfo != null) {
            String codelistDomain = codelistLinkInfo.getString("codelistDomain");
            String codelistBook = codelistLinkInfo.getString("codelistName");
            String codelistCode = codelistLinkInfo.getString("codelistCode");
            // A missing codelistVersion falls back to version 1.
            int codelistVer = codelistLinkInfo.getLong("codelistVersion", 1L).intValue();
            itemEntity = CodelistManager.loadCodelistItem(codelistBook, codelistDomain, codelistVer, codelistCode);
        }
        return itemEntity;
    }

    /**
     * With selectFields set, only rows whose refField is in that list are fetched; for example,
     * ["status"] limits the result to links for the status field.
     */
    private InnerJoinCriterion prepareCriterion(EntityDefinition targetEntityDef) throws DataException {
        InnerJoinCriterion criterion = null;
        criterion = new InnerJoinCriterion(targetEntityDef, parentPath);

        criterion.addMainRestriction(this.mainRestriction);

        if (CollectionUtils.isNotEmpty(selectFields)) {
            criterion.addRestriction(Restriction.in("refField", selectFields.toArray()));
        }
        return criterion;
    }

    /**
     * A null or empty list leaves refField unrestricted.
     */
    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }
}
