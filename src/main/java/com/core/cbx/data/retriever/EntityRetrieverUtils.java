/*
 * Loads dynamic entities matching a criterion through a DynamicEntityMapper on the given
 * connection. Unless authorization checking is skipped, it first narrows that criterion in place
 * with access restrictions. Main entities get a read rule that is widened to records flagged for
 * reference and then cut by the deny rule, and every entity also gets the system default
 * restriction.
 */
package com.core.cbx.data.retriever;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

public final class EntityRetrieverUtils {

    private static final CNTLogger           LOGGER = LogFactory.getLogger(EntityRetrieverUtils.class);

    private EntityRetrieverUtils() {
        //Private constructor to prevent initialization
    }

    /**
     * The caller's criterion object is changed by the added restrictions, so the same instance
     * carries them after this returns.
     */
    public static List<DynamicEntity> retrieveEntitiesWithAclApplied(Connection connection, Criterion criterion)
            throws DataException {
        if (!AuthorizationUtil.skipAuthorizationChecking()) {
            /* Apply ACL to SQL */
            EntityDefinition entityDef = criterion.getEntityDef();
            String entityName = entityDef.getEntityName();
            int entityVer = entityDef.getEntityVersion();

            if (EntityDefManager.isMainEntity(entityDef.getEntityName())) {//only main entity has ACL
                /* Apply read access restriction */
                Restriction accessRestriction = DynamicEntityModel.getACLRestriction(entityName, entityVer, AccessRight.DATA_READONLY);
                // With no readable conditions the method returns an empty list without touching
                // the mapper.
                if (accessRestriction == null) {
                    LOGGER.debug("No any readable conditions defined, return empty list");
                    return Collections.emptyList();
                }

                /* Records flagged for reference are readable too, unless denied below */
                if (EntityDefManager.isFieldExists(entityName, entityVer, "isForReference")) {
                    // Combined with a later deny rule the final filter is (isForReference = true
                    // OR read) AND NOT deny. Because the deny is wrapped around the OR, a flagged
                    // record that matches the deny rule is still excluded.
                    accessRestriction = Restriction.or(Restriction.eq("isForReference", Boolean.TRUE),
                            accessRestriction);
                }

                /* Forbid the records that meet the deny restrictions, flagged for reference or not */
                Restriction deniedRestriction = DynamicEntityModel.getACLRestriction(entityName, entityVer, AccessRight.DATA_DENY);
                if (deniedRestriction != null) {
                    accessRestriction = Restriction.and(accessRestriction, Restriction.not(deniedRestriction));
                }

                criterion.addRestriction(accessRestriction);
            }
            
            // This sits outside the main-entity branch, so non-main entities get this restriction
            // too.
            Restriction systemDefaultRes = DataSecurityUtil.getSystemDefaultRestriction(entityDef.getEntityName());
            criterion.addRestriction(systemDefaultRes);
        }

        // When authorization checking is skipped, the criterion reaches the mapper unchanged.
        return getDynamicEntityMapper(connection).findEntitesByCriterion(criterion);
    }

    private static DynamicEntityMapper getDynamicEntityMapper(final Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, DynamicEntityMapper.class);
    }
}
