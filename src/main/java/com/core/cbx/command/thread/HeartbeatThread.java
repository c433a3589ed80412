/*
 * Runs an endless loop that stamps the current time into one listener entity's row and then sleeps
 * for a configured number of seconds. Each update opens its own connection, finds the table from
 * the entity's definition, calls the mapper, and commits or rolls back before closing. Errors are
 * logged and never end the loop, and an interrupt only cuts a sleep short.
 */
package com.core.cbx.command.thread;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.system.data.mapper.CommandListenerMapper;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

/**
 * Listener Heartbeat Thread that supports updating the heartbeat timestamp of each listener.
 * 
 *
 */
public class HeartbeatThread extends Thread {

    private static final CNTLogger LOGGER = LogFactory.getLogger(HeartbeatThread.class);

    /**
     * Fixed for the thread's lifetime; its name and version pick the definition, and its id picks
     * the row to update.
     */
    private final DynamicEntity refEntity;

    public HeartbeatThread(DynamicEntity refEntity) {
        if (refEntity == null) {
            throw new IllegalArgumentException("refEntity should not be null");
        }
        this.refEntity = refEntity;
    }

    @Override
    public void run() {
        // No exit condition, so the thread stops only when the process ends.
        while (true) {
            updateHeartbeat();
            sleepThread();
        }
    }

    /**
     * Update the last heartbeat time of the target listener.
     */
    private void updateHeartbeat() {
        Connection conn = null;
        boolean needRollback = false;

        try {
            conn = DaoFactory.getInstance().getConnection();
            CommandListenerMapper commandListenerMapper = DaoFactory.getMapper(conn, CommandListenerMapper.class);
            EntityDefinition entityDef = EntityDefManager.getEntityDefinition(refEntity.getEntityName(),
                    refEntity.getEntityVersion());
            String tableName = entityDef.getProductTableName();
            // Falls back to the custom table when the product table name is null or empty.
            if (StringUtils.isEmpty(tableName)) {
                tableName = entityDef.getCustomTableName();
            }

            LOGGER.debug("Updating heartbeat time for " + refEntity.getEntityName() + " [id: " + refEntity.getId()
                    + "]");
            commandListenerMapper.updateHeartbeatTimestamp(tableName, refEntity.getId(), DateTime.now());

        }
        catch (Exception e) {
            // Any failure, including failing to get a connection, leads to rollback instead of
            // commit.
            needRollback = true;
            LOGGER.error("Exception", "Error occurrd when updating heartbeat time", e);
        }
        finally {
            if (needRollback) {
                DBUtility.rollback(conn);
            }
            else {
                DBUtility.commit(conn);
            }

            DBUtility.close(conn);
        }
    }

    /**
     * Sleep for the heartbeat interval.
     */
    private void sleepThread() {
        // Read again each cycle, in seconds, so a changed setting applies from the next sleep; for
        // example 30 becomes 30000 ms.
        long heartbeatInterval = CommandQueueModel.getSystemHeartbeatInterval();
        try {
            Thread.sleep(heartbeatInterval * 1000);
        }
        catch (InterruptedException e) {
            // Catching the interrupt ends only this sleep; the loop goes straight on to the next
            // update.
            LOGGER.warn("WARN", "Slept HeartbeatThread is interrupted!", e);
        }
    }
}
