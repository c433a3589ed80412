package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.sql.BatchInsertProvider;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.util.CollectionUtils;

/**
 * EntityDao internal used helper class. The method in this class is only for the EntityDaoManager internal use.
 * 
 * <p>
 * This utility class supports the data access of the entity dao.
 * </p>
 */
public final class EntityDaoHelper {

	/**
	 * The system configuration key of the insert batch size
	 */
	public static final String SYS_KEY_INSERT_BATCH_SIZE = "system.data.insert.batchSize";
	/**
	 * The default size of the InsertBatchSize
	 */
	public static final int DEFAULT_INSERT_BATCH_SIZE = 100;

	/**
	 * The logger of the class
	 */
	private static final CNTLogger LOGGER = LogFactory.getLogger(EntityDaoHelper.class);

	/**
	 * Constructor.
	 */
	private EntityDaoHelper() {
	}

	/**
	 * Deletes the specified entities.
	 * 
	 * @param conn
	 *            The specified coonection of DAO
	 * @param entities
	 *            The specified entities for deleting
	 * @throws DataException
	 *             Exception if the data error
	 */
	public static void deleteEntities(Connection conn, Collection<? extends DynamicEntity> entities)
			throws DataException {
		// Entities are deleted one by one in iteration order on the given connection.
		for (DynamicEntity e : entities) {
			DynamicEntityModel.deleteEntity(conn, e);
		}
	}

	/**
	 * Updates the specified modified entities with mybatis directly.
	 * 
	 * @param conn
	 *            The specified coonection of DAO
	 * @param entityName
	 *            The specified name for entities of updating
	 * @param entities
	 *            The specified entities for updating
	 * @throws DataException
	 *             Exception if the data error
	 */
	public static void updateEntities(Connection conn, String entityName, Collection<? extends DynamicEntity> entities)
			throws DataException {
		if (CollectionUtils.isEmpty(entities)) {
			return;
		}
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
		// An empty table name means the entity has no such table and that table is skipped for
		// every entity.
		boolean hasCustomTable = StringUtils.isNotEmpty(entityDef.getCustomTableName());
		boolean hasProductTable = StringUtils.isNotEmpty(entityDef.getProductTableName());
		List<String> customFiledIds = EntityDefModel.getCustomFieldIds(entityDef);
		DynamicEntityMapper dynamicEntityMapper = DynamicEntityModel.getDynamicEntityMapper(conn);
		for (DynamicEntity e : entities) {
			// Only modified entities not marked deleted are written; new entities are left to
			// insertNewEntities.
			if (e.isModifiedEntity() && !e.isDeletedEntity()) {
				LOGGER.debug("Updating entity " + entityDef.getEntityName() + "[id:" + e.getId() + ", revision:"
						+ e.getRevision() + "]");
				// The revision lock is taken before any update, so a stale revision throws before
				// either table is written.
				doLockEntity(e, dynamicEntityMapper);
				Map<String, Object> mValueMap = e.getModifiedValueMap();

				// The product table is updated for every modified entity, while the custom table
				// only when a modified field is a custom field.
				if (hasProductTable) {
					dynamicEntityMapper.updateProductFields(e);
				}
				// The fields contained by the modified value map include custom fields.
				if (hasCustomTable && mValueMap.size() > 0
						&& CollectionUtils.containsAny(customFiledIds, mValueMap.keySet())) {
					dynamicEntityMapper.updateCustomFields(e);
				}
			}
		}
	}

	/**
	 * Inserts new entities with mybatis directly.
	 * 
	 * @param conn
	 *            The specified coonection of DAO
	 * @param entityName
	 *            The specified name for entities of inserting
	 * @param entities
	 *            The specified entities for inserting
	 * 
	 * @throws DataException
	 *             Exception if the data error
	 */
	public static void insertNewEntities(Connection conn, String entityName, Collection<? extends DynamicEntity> entities)
			throws DataException {
		if (CollectionUtils.isEmpty(entities)) {
			return;
		}
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
		boolean hasCustomTable = StringUtils.isNotEmpty(entityDef.getCustomTableName());
		boolean hasProductTable = StringUtils.isNotEmpty(entityDef.getProductTableName());

		DynamicEntityMapper dynamicEntityMapper = DynamicEntityModel.getDynamicEntityMapper(conn);

		String dbType = DaoFactory.getDbType(conn);
		BatchInsertProvider batchInsertProvider = BatchInsertProvider.getBatchInsertProvider(dbType);
		// Without a batch provider for the database type, entities are inserted one at a time.
		if (batchInsertProvider != null) {
			Collection<? extends Collection<? extends DynamicEntity>> entityBatches = splitCollectionIntoBatches(entities);
			for (Collection<? extends DynamicEntity> batch : entityBatches) {
				batchInsertEntities(dbType, hasProductTable, hasCustomTable, dynamicEntityMapper, batch);
			}
		} else {
			for (DynamicEntity e : entities) {
				insertSingleEntity(e, hasProductTable, hasCustomTable, dynamicEntityMapper);
			}
		}

	}

	/**
	 * Inserts a single entity with mybatis directly.
	 * 
	 * @param entity
	 *            The specified entity for inserting
	 * @param hasProductTable
	 *            if the entity has product table
	 * @param hasCustomTable
	 *            if the entity has customied table
	 * @param mapper
	 *            mybatis mapper
	 * @throws DataException
	 *             Exception if the data error
	 */
	private static void insertSingleEntity(DynamicEntity entity, boolean hasProductTable, boolean hasCustomTable, DynamicEntityMapper mapper)
			throws DataException {
		// Null, non-new or deleted entities are skipped, so passing a mixed collection is allowed
		// here.
		if (entity == null || !entity.isNewEntity() || entity.isDeletedEntity()) {
			return;
		}

		LOGGER.debug("Insert new entity " + entity.getEntityName() + "[" + entity.getId() + "]");

		if (hasProductTable) {
			mapper.insertProductFields(entity);
		}
		if (hasCustomTable) {
			mapper.insertCustomFields(entity);
		}
	}

	/**
	 * Lock the specified entity with mybatis directly.
	 * 
	 * @param entity
	 *            The specified entity for locking
	 * @param dynamicEntityMapper
	 *            mybatis mapper
	 * @throws DataException
	 *             Exception if the data error
	 */
	private static void doLockEntity(DynamicEntity entity, DynamicEntityMapper dynamicEntityMapper) throws DataException {
		// The revision comes from the original values, so the row must still hold the revision the
		// entity was loaded with; without one, "0" is used.
		Number lockRevision = (Number) entity.getOriginalValueMap().get("revision");
		String lockDocId = dynamicEntityMapper.lockEntity(entity.getEntityName(), entity.getId(),
				lockRevision != null ? lockRevision.toString() : String.valueOf(0));
		// An empty result means no row matched the id and revision, and the update is refused.
		if (StringUtils.isEmpty(lockDocId)) {
			throw new DataException(null, "Can not lock the Update entity. " + entity.getEntityName() + "[id: "
					+ entity.getId() + ", revision: " + lockRevision + "]");
		}
	}

	/**
	 * Saves or deletes many to many sub-entities.
	 * 
	 * @param conn
	 *            The specified coonection of DAO
	 * @param entity
	 *            The specified entity for saving or deleting
	 * @param fieldId
	 *            The fieldId of many to many sub-entity
	 * @param childEntities
	 *            The list of sub-entity for saving or deleting
	 * @throws DataException
	 *             Exception if the data error
	 */
	public static void doSaveOrDeleteManyToMany(Connection conn, DynamicEntity entity, String fieldId,
			Collection<? extends DynamicEntity> childEntities) throws DataException {
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
		FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
		String referTable = fieldDef.getReferTable();
		String keyColumn = fieldDef.getKeyColumn();
		String keyColumnFieldType = entityDef.getFieldDefinition("id").getFieldType();
		String parentEntityId = entity.getId();

		String lookupColumn = fieldDef.getLookupColumn();
		String lookupColumnFieldType = EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup())
				.getFieldDefinition("id").getFieldType();
		DynamicEntityMapper dynamicEntityMapper = DynamicEntityModel.getDynamicEntityMapper(conn);

		for (DynamicEntity childEntity : childEntities) {
			String childEntityId = childEntity.getId();
			// If the childEntity is a new entity
			// then insert the relationship
			if (childEntity.isNewEntity()) {
				dynamicEntityMapper.insertMany2ManyFields(referTable, keyColumn, keyColumnFieldType, parentEntityId,
						lookupColumn, lookupColumnFieldType, childEntityId);
			}
			// If the childEntity is a deleted entity
			// then delete the relationship
			if (childEntity.isDeletedEntity()) {
				dynamicEntityMapper.deleteMany2ManyFields(fieldDef.getReferTable(), fieldDef.getKeyColumn(),
						fieldDef.getLookupColumn(), entity.getId(), childEntity.getId());
			}
		}
	}

	/**
	 * Batch inserts the specified entities with mybatis directly.
	 * 
	 * @param dbType
	 *            The specified database type of this system
	 * @param hasProductTable
	 *            if the entity has product table
	 * @param haspCustomTable
	 *            if the entity has customized table
	 * @param mapper
	 *            mybatis mapper
	 * @param entities
	 *            The specified entities for inserting
	 * @throws DataException
	 *             Exception if the data error
	 */
	private static void batchInsertEntities(String dbType, Boolean hasProductTable, Boolean haspCustomTable,
			DynamicEntityMapper mapper, Collection<? extends DynamicEntity> entities) throws DataException {
		BatchInsertProvider insertProvider = BatchInsertProvider.getBatchInsertProvider(dbType);
		// Unlike insertSingleEntity, batches include every entity given, with no new or deleted
		// check.
		if (hasProductTable) {
			Map<String, Object> params = insertProvider.provideBatchInsertProductFieldsParams(entities);
			mapper.batchInsert(params);
		}
		if (haspCustomTable) {
			Map<String, Object> params = insertProvider.provideBatchInsertCustomFieldsParams(entities);
			mapper.batchInsert(params);
		}
	}

	/**
	 * Splits the specifiied entity collection to some sub-list.
	 * 
	 * @param entities
	 *            The specified entities for inserting
	 * @return the list of splitting list
	 */
	private static Collection<? extends Collection<? extends DynamicEntity>> splitCollectionIntoBatches(Collection<? extends DynamicEntity> entities) {
		String batchSizeValue = SystemConfigManager.getInstance().getConfigValue(EntityDaoHelper.SYS_KEY_INSERT_BATCH_SIZE,
				AuthenticationUtil.getUserCurrentDomainId());
		// A missing or non-numeric setting falls back to 100; a setting of 0 makes the modulo
		// below throw ArithmeticException.
		int batchSize = NumberUtils.toInt(batchSizeValue, EntityDaoHelper.DEFAULT_INSERT_BATCH_SIZE);

		List<Collection<? extends DynamicEntity>> entityBatches = new ArrayList<Collection<? extends DynamicEntity>>();
		List<DynamicEntity> batch = null;
		int i = 0;
		for (DynamicEntity childEntity : entities) {
			// A new batch starts every batchSize items, e.g. 250 entities with size 100 give
			// batches of 100, 100 and 50.
			if (i % batchSize == 0) {
				batch = new ArrayList<DynamicEntity>();
				entityBatches.add(batch);
			}
			i++;
			batch.add(childEntity);
		}
		return entityBatches;
	}

}
