package com.core.cbx.validation.validator;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * HclNodes Unique In Section.
 */
public class HclNodesUniqueInSectionValidator extends UniqueInSectionValidator {

    /**
     * Get all field values being validated in the section. Only child nodes under the same parent are validated for duplication
     * @param sectionFieldId section Field Id
     * @return all field values in the section.
     */
    @Override
    protected Collection<DynamicEntity> getEntityCollection(String sectionFieldId) {

        // Siblings come from the parent's section collection, so parentEntity must be set before
        // this method is called.
        Collection<DynamicEntity> hclNodes = this.parentEntity.getEntityCollection(sectionFieldId);
        Collection<DynamicEntity> result = new ArrayList<>();

        // Only nodes on the same lineage are compared. Equal values on different lineages are not
        // treated as duplicates.
        String currentNodeLineage = currentEntity.getString("lineage");

        // The value is unique In section, for the same lineage
        if (CollectionUtils.isNotEmpty(hclNodes)) {
            for (DynamicEntity hclNode : hclNodes) {
                // The current node is excluded by id, compared without case. If both ids are null,
                // StringUtils treats them as equal and the node is skipped.
                if (StringUtils.equalsIgnoreCase(hclNode.getId(), currentEntity.getId())) {
                    continue;
                }

                String lineage = hclNode.getString("lineage");
                if (StringUtils.equals(lineage, currentNodeLineage)) {
                    result.add(hclNode);
                }
            }
        }

        return result;
    }
}
