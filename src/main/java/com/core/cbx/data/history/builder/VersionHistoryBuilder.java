/*
 * Builds change-history records for an entity by comparing its current state with an earlier
 * stored version. The earlier version comes from the context key "fromVersion" when present;
 * otherwise the code looks up DocUnit rows for the same entity name, domain and document id whose
 * docVersion is below the current one. The stored entity of that version is cloned and handed,
 * together with the current entity, to the inherited buildHistoryRec, which adds records to the
 * result list. If no earlier version is found, a warning is logged and an empty list is returned.
 */
package com.core.cbx.data.history.builder;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * This class record the file 
 * from previous version to the current version.
 * 
 *
 */
public class VersionHistoryBuilder extends HistoryBuilder {

  private static final CNTLogger LOGGER = LogFactory.getLogger(VersionHistoryBuilder.class);

  /**
   * Use 2 version entity, after version and before version,
   * compare them to get the differences of current version
   * which compare to previous version.
   * 
   * @param entity
   *          current version entity
   * @param context
   *          value object
   */
  @Override
  protected List<DynamicEntity> buildHistory(final DynamicEntity entity,
      final Map<String, Object> context) throws DataException {
    // A caller-supplied fromVersion skips the DocUnit lookup entirely.
    Long fromVersion = (Long) context.get("fromVersion");
    List<DynamicEntity> result = new ArrayList<DynamicEntity>();
    if (fromVersion == null) {
      DynamicEntity docUnit = null;
      Criterion criterion = new Criterion("DocUnit");
      Restriction resEntityName = Restriction.eq("refEntityName", entity.getEntityName());
      Restriction resDomain = Restriction.eq("domainId", entity.getDomainId());
      Restriction resDocId = Restriction.eq("docId", entity.getId());
      // Descending order together with the lt restriction puts the nearest earlier version first.
      // For example, with current version 5 and stored versions 2, 3 and 4, version 4 leads.
      criterion.addOrder(Order.desc("docVersion"));
      criterion.addRestriction(Restriction.and(resEntityName, resDomain, resDocId));
      criterion.addRestriction(Restriction.lt("docVersion", entity.getVersion()));
      docUnit = DynamicEntityModel.findUniqueBy(criterion, false);
      if (docUnit == null) {
        LOGGER.warn(
            "buildHistory()",
            "cann't not found the previous version entity by current entity which domainId = ["
                + entity.getDomainId() + "], docId = [" + entity.getId() + "], refNo = ["
                + entity.getReference() + "], docVersion = [" + entity.getVersion() + "].");
        // An empty list, not null, is returned, so callers can iterate the result without a check.
        return result;
      }
      fromVersion = docUnit.getLong("docVersion");
    }
    EntityDefinition ed = EntityDefManager.getEntityDefinition(entity.getEntityName(),
        entity.getEntityVersion());
    String htyEntityName = ed.getHistoryEntityName();
    DynamicEntity fromMainEntity = DynamicEntityModel.getVersionEntity(entity, fromVersion);
    if (fromMainEntity != null) {
      // buildHistoryRec receives the clone rather than the entity returned by getVersionEntity.
      DynamicEntity clonedFromMainEntity = fromMainEntity.clone();
      // Version 1, or a definition with no history entity name, leaves the result empty without a
      // warning.
      if (entity.getVersion() > 1L && StringUtils.isNotEmpty(htyEntityName)) {
        buildHistoryRec(entity, entity, clonedFromMainEntity, clonedFromMainEntity, context, result,
            1L);
      }
    } else {
      LOGGER.warn(
          "buildHistory()",
          "cann't not found the previous version entity by current entity which domainId = ["
              + entity.getDomainId() + "], docId = [" + entity.getId() + "], refNo = ["
              + entity.getReference() + "], docVersion = [" + entity.getVersion() + "].");
    }
    return result;
  }

}
