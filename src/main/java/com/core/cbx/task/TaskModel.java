/*
 * Static helpers for background processes. backendLogin signs in as "system" with a password taken
 * from a JVM property. Each update method opens a connection, gets a MyBatis session bound to it,
 * calls one mapper update and closes the connection in finally.
 */
package com.core.cbx.task;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.CommandListenerMapper;
import com.core.cbx.system.data.mapper.CommandLogMapper;

import java.sql.Connection;

import org.apache.ibatis.session.SqlSession;

public final class TaskModel {

	private static final String BACKEND_LOGIN_ID = "system";

    /**
     * Read once, when the class is initialised, so the property must be set before TaskModel is
     * first used; it is null when absent.
     */
    private static final String BACKEND_LOGIN_PWD = System.getProperty("cbx.backendLoginPassword");

	private TaskModel() {
	}
	
    @SuppressWarnings("squid:S2179")
	public static void backendLogin() throws SystemException {
        // Called by both launchers right after BaseStartUp.run(), before any entity access.
        AuthenticationUtil.login(BACKEND_LOGIN_ID, BACKEND_LOGIN_PWD);
	}
	
    @SuppressWarnings("squid:S2095")
    public static void updateListenerHandler(DynamicEntity listenerHandlerEntity) throws DataException {
        // A null entity is a no-op; updateCommandRouter does the same.
        if (listenerHandlerEntity == null) {
            return;
        }

        Connection conn = null;
        SqlSession session = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            session = DaoFactory.getSession(conn);

            // updateListenerHandler
            session.getMapper(CommandListenerMapper.class)
                .updateListenerHandler(listenerHandlerEntity);
        } finally {
            // Closed even when the mapper call throws, and the exception still propagates to the
            // caller.
            DBUtility.close(conn);
        }
    }

    @SuppressWarnings("squid:S2095")
    public static void updateCommandRouter(DynamicEntity handlerEntity) throws DataException {
        if (handlerEntity == null) {
            return;
        }

        Connection conn = null;
        SqlSession session = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            session = DaoFactory.getSession(conn);

            // updateCommandRouter
            session.getMapper(CommandListenerMapper.class).updateCommandRouter(handlerEntity);
        } finally {
            DBUtility.close(conn);
        }
    }

    @SuppressWarnings("squid:S2095")
    public static void updateCommandLogStatus(String logId, String status) throws DataException {
        // Builds an entity that carries only the id, status and updatedOn, and passes it to the
        // mapper update; logId is not checked for null.
        DynamicEntity commandLogEntity = new DynamicEntityImp();
        commandLogEntity.setId(logId);
        commandLogEntity.put("status", status);
        commandLogEntity.put("updatedOn", DateTime.now());

        Connection conn = null;
        SqlSession session = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            session = DaoFactory.getSession(conn);

            // updateCommandLog
            session.getMapper(CommandLogMapper.class).updateCommandLog(commandLogEntity);
        } finally {
            DBUtility.close(conn);
        }
    }
}
