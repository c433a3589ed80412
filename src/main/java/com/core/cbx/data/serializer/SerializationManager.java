package com.core.cbx.data.serializer;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.transaction.TransactionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provide interface for reading/storing serialized entities from/to serialized content storage table.
 *
 */
public final class SerializationManager {
    /** The Constant LOGGER. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(SerializationManager.class);

    // The Util class should not have public constructor
    /**
     * Instantiates a new serialization manager.
     */
    private SerializationManager() {
    }

    /**
     * Get an entity from serialize content cache table.
     *
     * @param entityName the entity name
     * @param id the id
     * @return entity, or null on failure
     */
    public static DynamicEntity get(final String entityName, String id) {
        // Any failure, including a lookup error or a corrupt stored blob, is logged and turned
        // into null, so callers cannot tell "not stored" apart from "failed to read".
        try {
            SerializedEntity serializedEntity = SerializationModel.getSerializedEntity(entityName, id);
            return deserialize(serializedEntity);
        } catch (Exception e) {
            LOGGER.error("ERROR", "Fail to get the serialized entity (" + entityName + ", " + id + ")", e);
            return null;
        }
    }

    /**
     * Put an entity into serialized content cache table. If existing, remove and insert a new one.
     *
     * @param entity the entity
     */
    public static void put(DynamicEntity entity) {
        // A blank id would store a row with no usable target key, so such entities are skipped
        // without writing anything.
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            LOGGER.debug("Won't put to the serialization table, as entity or entity.id is null");
            return;
        }

        try {
            final SerializedEntity serializedEntity = new SerializedEntity();
            // Each put gets a fresh row id, so the earlier row for the same target is found and
            // deleted by (name, id), not by this id.
            serializedEntity.setId(UUIDGenerator.getUUID());
            serializedEntity.setTargetEntity(entity.getEntityName());
            serializedEntity.setTargetId(entity.getId());
            // serialize returns null for non-DynamicEntityImp entities or on IOException; the row
            // is then still written with null content, which deserialize later reports as null.
            serializedEntity.setSerializedContent(serialize(entity));
            TransactionRunner runner = new TransactionRunner() {
                public void run() throws DataException {
                    // keep only one serialized entity per (name, id) pair
                    SerializationModel.deleteSerializedEntity(serializedEntity.getTargetEntity(),
                            serializedEntity.getTargetId());
                    SerializationModel.createSerializedEntity(serializedEntity);
                }
            };
            // Delete and create run in one runner so that, when this call opens the transaction
            // itself, both steps commit or roll back together.
            runInTransaction(runner);
        } catch (Exception e) {
            // Failures are only logged; callers of put get no signal that the cache was not
            // updated.
            LOGGER.error("ERROR", "Fail to put the serialized entity", e);
            return;
        }
    }

    /**
     * Remove an entity from serialized content cache table.
     *
     * @param entityName the entity name
     * @param entityId the entity id
     */
    public static void remove(final String entityName, final String entityId) {
        try {
            TransactionRunner runner = new TransactionRunner() {
                public void run() throws DataException {
                    // Deletes by target name and target id.
                    SerializationModel.deleteSerializedEntity(entityName, entityId);
                }
            };
            runInTransaction(runner);
        } catch (Exception e) {
            LOGGER.error("ERROR", "Fail to remove the serialized entity (" + entityName + ", " + entityId + ")", e);
        }
    }

    /**
     * Remove an entity from serialized content cache table.
     *
     * @param entity the entity
     */
    public static void remove(final DynamicEntity entity) {
        if (entity == null) {
            LOGGER.info("Cannot remove a null entity from serialization store");
            return;
        }

        try {
            TransactionRunner runner = new TransactionRunner() {
                public void run() throws DataException {
                    // put stores the entity id as the target id and a new UUID as the row id,
                    // so the record is deleted by target name and target id.
                    SerializationModel.deleteSerializedEntity(entity.getEntityName(), entity.getId());
                }
            };
            runInTransaction(runner);
        } catch (Exception e) {
            LOGGER.error("ERROR", "Fail to remove the serialized entity", e);
        }
    }

    /**
     * Deserialize an entity.
     *
     * @param serializedEntity
     *            serialized entity record from cache table
     * @return entity
     */
    public static DynamicEntity deserialize(SerializedEntity serializedEntity) {
        if (serializedEntity == null) {
            LOGGER.info("Cannot deserialize a null serializedEntity");
            return null;
        }
        if (serializedEntity.getSerializedContent() == null) {
            LOGGER.info("SerializedContent is null. EntityName=" + serializedEntity.getTargetEntity() + ", id="
                    + serializedEntity.getTargetId());
            return null;
        }

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(serializedEntity.getSerializedContent()));
            // The cast assumes the stored bytes hold a DynamicEntity; any other object type would
            // throw ClassCastException, which is not caught here.
            return (DynamicEntity) in.readObject();
        } catch (IOException e) {
            LOGGER.warn("WARN", "IOException when deserializing entity. EntityName=" + serializedEntity.getTargetEntity()
                            + ", id=" + serializedEntity.getTargetId(), e);
            return null;
        } catch (ClassNotFoundException e) {
            LOGGER.warn("WARN", "ClassNotFoundException when deserializing entity. EntityName="
                            + serializedEntity.getTargetEntity() + ", id=" + serializedEntity.getTargetId(), e);
            return null;
        } finally {
            // Closing in finally releases the stream on every path, including the early returns
            // from the catch blocks; closeQuietly ignores a null stream.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Serialize an entity.
     *
     * @param entity
     *            instance of {@link DynamicEntity}
     * @return serialized object
     */
    public static byte[] serialize(DynamicEntity entity) {
        if (entity == null) {
            LOGGER.info("Cannot serialize a null entity");
            return null;
        }

        // Only DynamicEntityImp instances are written, so other DynamicEntity implementations
        // always yield null content.
        if ((entity instanceof DynamicEntityImp) == false) {
            LOGGER.info("entity is not a DynamicEntityImp, cannot serialized.");
            return null;
        }

        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(entity);
            // The bytes are read before the stream is closed; ObjectOutputStream may still buffer
            // data, and reading bos earlier than writeObject's completion would give a truncated
            // result.
            return bos.toByteArray();
        } catch (IOException e) {
            LOGGER.warn("WARN", "IOException when deserializing entity. EntityName=" + entity.getEntityName() + ", id="
                            + entity.getId(), e);
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Run in transaction.
     *
     * @param runner
     *            instance of {@link TransactionRunner}
     */
    private static void runInTransaction(final TransactionRunner runner) throws DataException {
        boolean newTx = false;
        UserTransaction utx = null;
        utx = TransactionManager.getUserTransaction();
        try {
            // A transaction is begun only when one is available and not already active; if one is
            // active, the work joins it and commit or rollback is left to its owner.
            newTx = utx != null && utx.getStatus() != Status.STATUS_ACTIVE;
            beginTran(newTx, utx);
            runner.run();
            commitTran(newTx, utx);
        } catch (Exception e) {
            // Exceptions, including DataException from the runner, are absorbed here after
            // rollback, so the callers' catch blocks never see runner failures.
            rollback(newTx, utx);
        }
    }

    /**
     * Begin transaction.
     *
     * @param newTx
     *            the new tx
     * @param utx
     *            the utx
     * @throws DataException
     *             the data exception
     */
    private static void beginTran(boolean newTx, UserTransaction utx) throws DataException {
        if (newTx) {
            TransactionManager.begin(utx);
        }
    }

    /**
     * Commit tran.
     *
     * @param newTx
     *            the new tx
     * @param utx
     *            the utx
     * @throws DataException
     *             the data exception
     */
    private static void commitTran(boolean newTx, UserTransaction utx) throws DataException {
        if (newTx) {
            TransactionManager.commit(utx);
        }
    }

    /**
     * Rollback.
     *
     * @param newTx
     *            the new tx
     * @param utx
     *            the utx
     * @throws DataException
     *             the data exception
     */
    private static void rollback(boolean newTx, UserTransaction utx) throws DataException {
        if (newTx) {
            // Only a transaction opened by this class is rolled back; a joined transaction is left
            // untouched.
            TransactionManager.rollback(utx);
        }
    }

    /**
     * The Interface TransactionRunner.
     */
    private static interface TransactionRunner {
        
        /**
         * Run.
         *
         * @throws DataException the data exception
         */
        void run() throws DataException;
    }
}
