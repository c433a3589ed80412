/*
 * Recomputes CPM task colour states by running three mapper updates in a fixed order: late, due
 * soon, then to-do. All three run on one connection inside one user transaction, so they commit
 * together. Any failure rolls back all three and is rethrown as RuntimeException.
 */
package com.core.cbx.task.handler;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.cpm.mapper.CpmUpdateColorCodeMapper;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.task.TaskConstants;
import com.core.cbx.transaction.TransactionManager;

import java.sql.Connection;

import javax.transaction.UserTransaction;

public class CpmUpdateColorCodeHandler  extends ScheduledHandlerImpl {

    @Override
    protected void processJob() {
        // The time range is only logged; the three updates take no parameters.
        DateTime lastStartOn = (DateTime) context.get(TaskConstants.LAST_START_ON);
        DateTime curStartOn = (DateTime) context.get(TaskConstants.CURRENT_START_ON);
        logger.info("Sync cpm color code in the time range: " + lastStartOn + " to " + curStartOn);

        Connection conn = null;
        UserTransaction utx1 = null;
        try {
            utx1 = TransactionManager.getUserTransaction();
            TransactionManager.begin(utx1);
            conn = DaoFactory.getInstance().getConnection();

            getCpmUpdateColorMapper(conn).updateLateCpmTask();
            getCpmUpdateColorMapper(conn).updateDueSoonCpmTask();
            getCpmUpdateColorMapper(conn).updateToDoCpmTask();

            TransactionManager.commit(utx1);
        } catch (Exception e) {
            try {
                // A rollback failure is thrown in place of the original exception.
                TransactionManager.rollback(utx1);
            } catch (Exception e1) {
                throw new RuntimeException("processJob()", e1);
            }
            throw new RuntimeException("processJob()", e);
        } finally {
            DBUtility.close(conn);
        }
     }

    /**
     * A new mapper is built on each call, but all are bound to the same connection, so the three
     * updates share the transaction.
     */
    private static CpmUpdateColorCodeMapper getCpmUpdateColorMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, CpmUpdateColorCodeMapper.class);
    }

}
