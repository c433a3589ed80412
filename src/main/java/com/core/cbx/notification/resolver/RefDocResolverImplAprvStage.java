/*
 * Resolves the reference document of an approval stage in two lookups. The stage's parentId names
 * its AprvProfile, and that profile's docEntityName and docId name the document. The result holds
 * that document, or is empty when the entity is null or no document matches.
 */
package com.core.cbx.notification.resolver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * RefDocResolverImplAprvStage.
 *
 */
public class RefDocResolverImplAprvStage implements RefDocResolver {


    /**
     * {@inheritDoc}
     */
    public List<DynamicEntity> resolveReferenceDocuments(final DynamicEntity entity)
        throws DataException {
        List<DynamicEntity> entityList = new ArrayList<DynamicEntity>();
        if (entity != null) {
            String entityName = entity.getEntityName();
            // Any non-null entity that is not an AprvStage is rejected with an exception rather
            // than given an empty list.
            if (!"AprvStage".equals(entityName)) {
                throw new IllegalArgumentException("entity is not a approval stage entity.");
            }

            String parentId = ObjectUtils.toString(entity.get("parentId"));

            //find approval profile
            DynamicEntity profile = DynamicEntityModel.getFullEntity(
                "AprvProfile", parentId);

            //find reference doc entity
            String docEntityName = ObjectUtils.toString(profile.get("docEntityName"));
            String docId = ObjectUtils.toString(profile.get("docId"));
            DynamicEntity refEntity = DynamicEntityModel
                .findUniqueEntityBy(docEntityName, "id", docId, false);

            // When no document matches, the list is left empty instead of holding null.
            if (refEntity != null) {
                entityList.add(refEntity);
            }

        }

        return entityList;
    }

}
