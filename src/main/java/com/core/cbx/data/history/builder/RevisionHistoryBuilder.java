/*
 * Builds history for one document by loading the same document at an earlier revision and
 * comparing the current entity tree against it, with every record given history type 0. The
 * earlier revision number comes from the context under "fromRevision".
 */
package com.core.cbx.data.history.builder;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RevisionHistoryBuilder extends HistoryBuilder {

    @Override
    protected Collection<DynamicEntity> buildHistory(DynamicEntity entity, Map<String, Object> context)
            throws DataException {
        // Must be a Long in the context; without it, the intValue call below fails.
        Long fromRevision = (Long) context.get("fromRevision");
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();

        EntityDefinition ed = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        // get history entity name based on the main entity.
        String htyEntityName = ed.getHistoryEntityName();
        // get original object
        DynamicEntity fromMainEntity = DynamicEntityModel.getEntityByDocRevision(entity.getEntityName(),
                entity.getId(), fromRevision.intValue());
        // No records are built when the earlier revision is not found, when the entity is still at
        // revision 1, or when its definition names no history entity.
        if (fromMainEntity != null) {
            DynamicEntity clonedFromMainEntity = fromMainEntity.clone();
            if (entity.getRevision() > 1L && StringUtils.isNotEmpty(htyEntityName)) {
                // The clone serves as both the old entity and the old main entity for the
                // recursion.
                this.buildHistoryRec(entity, entity, clonedFromMainEntity, clonedFromMainEntity, context, result, 0L);
            }
        }

        return result;
    }

}
