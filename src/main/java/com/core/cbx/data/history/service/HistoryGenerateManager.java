package com.core.cbx.data.history.service;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.builder.RevisionHistoryBuilder;
import com.core.cbx.data.history.builder.VersionHistoryBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for generating change history.
 *
 */
public final class HistoryGenerateManager {

  /**
   * Context keys shared with the history builders. FORM_ID is also the attribute name read from
   * the entity.
   */
  public  static final String FORM_ID = "formId";
  public  static final String FROM_VERSION = "fromVersion";
  public  static final String FROM_REVISION = "fromRevision";
  
  private HistoryGenerateManager() {
    /* Do nothing */
  }
  
  /**
   * use revision history tree builder to generate change history data.
   * 
   * @param entity search result data
   * @param fromRevision revision to compare with
   * @return the revision history
   * @throws DataException cannot build history for entity
   */
  public static Collection<DynamicEntity> generateRevisionHistory(DynamicEntity entity, 
      Long fromRevision) throws DataException {

    // The builders get a clone, so the caller's entity is not changed by history generation.
    DynamicEntity cloneEntity = entity.clone();
    Collection<DynamicEntity> histories = null;
    RevisionHistoryBuilder builder = new RevisionHistoryBuilder();
    Map<String, Object> context = new HashMap<String, Object>();
    // A null fromRevision is stored as a value. HashMap allows null, and the builder decides what
    // that means.
    context.put(FROM_REVISION, fromRevision);
    context.put(FORM_ID, cloneEntity.get(FORM_ID));
    try {
      histories = builder.getHistory(cloneEntity, context);
    } catch (Exception e) {
      throw new DataException("070019", "Exception happened in "
          + "HistoryGenerateManager.generateRevisionHistory()", e);
    }
    
    return histories;
  }
  
  /**
   * use version history builder to generate change history data.
   * 
   * @param entity search result data
   * @return the version history
   * @throws DataException cannot build history for entity.
   */
  public static Collection<DynamicEntity> generateVersionHistory(DynamicEntity entity) 
      throws DataException {
    
    // A null fromVersion leaves the start point of the comparison to VersionHistoryBuilder.
    return generateVersionHistory(entity, null);
  }
  
  
  /**
   * use version history builder to generate change history data.
   * 
   * @param entity search result data
   * @param fromVersion from which version to compare
   * @return the version history
   * @throws DataException cannot build history for entity.
   */
  public static Collection<DynamicEntity> generateVersionHistory(DynamicEntity entity,
      Long fromVersion) throws DataException {
    DynamicEntity cloneEntity = entity.clone();
    Collection<DynamicEntity> histories = null;
    VersionHistoryBuilder builder = new VersionHistoryBuilder();
    Map<String, Object> context = new HashMap<String, Object>();
    // The version and revision paths put different keys into the context, and each builder reads
    // only its own.
    context.put(FROM_VERSION, fromVersion);
    context.put(FORM_ID, cloneEntity.get(FORM_ID));
    try {
      histories = builder.getHistory(cloneEntity, context);
    } catch (Exception e) {
      throw new DataException("070019", "Exception happened in "
          + "HistoryGenerateManager.generateVersionHistory()", e);
    }
    return histories;
  }
}
