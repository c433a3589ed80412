/*
 * Resolves the document a CPM task points to by looking it up directly by id, using the task's own
 * refEntityName and refDocId fields. The result holds that one entity, or is empty when the task
 * is null or nothing matches.
 */
package com.core.cbx.notification.resolver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * RefDocResolverImplCpmTask.
 *
 */
public class RefDocResolverImplCpmTask implements RefDocResolver {


    /**
     * {@inheritDoc}
     */
    public List<DynamicEntity> resolveReferenceDocuments(final DynamicEntity entity)
        throws DataException {
        List<DynamicEntity> entityList = new ArrayList<DynamicEntity>();
        if (entity != null) {
            String entityName = entity.getEntityName();
            // A non-null entity of any other type throws IllegalArgumentException instead of
            // yielding an empty list.
            if (!"CpmTask".equals(entityName)) {
                throw new IllegalArgumentException("entity is not a cpm task entity.");
            }

            String docEntityName = ObjectUtils.toString(entity.get("refEntityName"));
            String docId = ObjectUtils.toString(entity.get("refDocId"));
            DynamicEntity refEntity = DynamicEntityModel
                .findUniqueEntityBy(docEntityName, "id", docId, false);

            // A missing document leaves the list empty rather than holding a null element.
            if (refEntity != null) {
                entityList.add(refEntity);
            }

        }

        return entityList;
    }

}
