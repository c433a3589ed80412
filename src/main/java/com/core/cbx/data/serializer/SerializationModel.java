package com.core.cbx.data.serializer;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.data.serializer.mapper.SerializationMapper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;

/**
 * The model class to access serialization persistence layer.
 */
public final class SerializationModel {
    
    /**
     * Instantiates a new serialization model.
     */
    private SerializationModel() {
    }

    /**
     * Creates the serialized entity.
     *
     * @param serializedEntity the serialized entity
     * @throws DataException the data exception
     */
    public static void createSerializedEntity(SerializedEntity serializedEntity) throws DataException {
        Connection conn = null;
        try {
            // Each operation takes its own connection and closes it in finally, so every call
            // opens and releases a connection even inside one transaction.
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).createSerializedEntity(serializedEntity);
        } finally {
            // Runs even when the mapper throws, so a failed statement does not leak the
            // connection.
            DBUtility.close(conn);
        }
    }

    /**
     * Gets the serialized entity.
     *
     * @param entityName the entity name
     * @param entityId the entity id
     * @return the serialized entity
     * @throws DataException the data exception
     */
    public static SerializedEntity getSerializedEntity(String entityName, String entityId) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            return getSerializerMapper(conn).getSerializedEntity(entityName, entityId);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Update serialized entity.
     *
     * @param serializedEntity the serialized entity
     * @throws DataException the data exception
     */
    public static void updateSerializedEntity(SerializedEntity serializedEntity) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            getSerializerMapper(conn).updateSerializedEntity(serializedEntity);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Delete serialized entity.
     *
     * @param targetEntity the target entity
     * @param targetId the target id
     * @throws DataException the data exception
     */
    public static void deleteSerializedEntity(String targetEntity, String targetId) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            // Removes every row for the (targetEntity, targetId) pair; put relies on this to keep
            // at most one row per pair.
            getSerializerMapper(conn).deleteSerializedEntity(targetEntity, targetId);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Delete the record of the specified serialized entity.
     *
     * @param id
     *            Id of the serialized entity in the table
     * @throws DataException
     *             the data exception
     */
    public static void deleteSerializedEntity(String id) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            // Deletes by the row's own id column, not by the target entity id.
            getSerializerMapper(conn).deleteSerializedEntityById(id);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Gets the serializer mapper.
     *
     * @param conn the conn
     * @return the serializer mapper
     * @throws DataException the data exception
     */
    private static SerializationMapper getSerializerMapper(Connection conn) throws DataException {
        // The mapper is bound to the given connection, so it must not be used after that
        // connection is closed.
        return DaoFactory.getMapper(conn, SerializationMapper.class);
    }
}
