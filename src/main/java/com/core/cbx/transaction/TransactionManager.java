package com.core.cbx.transaction;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.jms.JMSUtility;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Transactional resource manager. It is used to manage JTA user transaction and
 * also provide utility functions for transactional management.
 * 
 */
public final class TransactionManager
{
	// Only one available connection is allowed in one thread when business
	// suggest to use the transaction model
	private static ThreadLocal<Connection> singleConnection = new ThreadLocal<Connection>();
	
	/**
	 * Per-thread map of JMS connections opened inside the outermost transaction; commit and
	 * rollback close every entry and then clear it.
	 */
	private static ThreadLocal<Map<String, javax.jms.Connection>> jmsConnMap = new ThreadLocal<Map<String, javax.jms.Connection>>();
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(TransactionManager.class);
	
	// No instance
	private TransactionManager()
	{
	}

	/**
	 * Commit the given transaction. If the commit fails, the transaction is
	 * rolled back.
	 * 
	 * @param utx
	 *            user transaction
	 */
	public static void commit(UserTransaction utx) throws DataException
	{
		// A failed commit is rolled back before the DataException is thrown, so the caller never
		// sees a half-finished transaction still open.
		try
		{
			if (utx != null)
			{
				LOGGER.info("Commit transaction " + utx);
				utx.commit();
			}
		}
		catch (Exception e)
		{
			try
			{
				rollback(utx);
			}
			catch (DataException re)
			{
				LOGGER.error("commit(utx)", "error occured when rollback after failed commit", re);
			}
			throw new DataException("000009", "Error occurs when commit the user transaction!", e);
		}
		finally
		{
			// Only release the resources when the transaction is no longer active
			if(utx != null && isNewTransaction(utx))
			{
				// Avoid transaction invalidation, set invalid after the transaction commit or rollback.
				Connection connection = singleConnection.get();
				if(connection != null)
				{
					singleConnection.set(null);
					DBUtility.close(connection);
				}
				
				//Close all open JMS connections
				for(javax.jms.Connection conn : getJmsConnections().values())
				{
					JMSUtility.close(conn);
				}
				setJmsConnections(null);
			}
		}
	}

	/**
	 * Begin a transaction
	 * 
	 * @param utx
	 *            the transaction to be started
	 */
	public static void begin(UserTransaction utx) throws DataException
	{
		begin(utx, Boolean.TRUE);
	}

	/**
	 * Begin a transaction
	 * 
	 * @param utx
	 *            the transaction to be started
	 * @param singleConn
	 *            indicating if only one available connection exits when begin a
	 *            transaction. If the businesses suggest to use transaction, the
	 *            parameter should be <code>TRUE</code>. If the business does
	 *            not suggest to use transaction, <code>FALSE</code> should be
	 *            taken.
	 */
	public static void begin(UserTransaction utx, boolean singleConn) throws DataException
	{
		if(utx == null)
		{
			throw new DataException("000001", "UserTransaction is null");
		}
		
		try
		{
			// Checked before utx.begin(): a status other than STATUS_ACTIVE means no transaction
			// is running yet, so this call starts the outermost one.
			boolean isNew = isNewTransaction(utx);
			LOGGER.info("Begin " + (isNew ? "sub" : "") + " transaction " + utx);
			
			// Only the outermost begin binds a fresh connection and JMS map to the thread; a
			// nested begin reuses them, keeping one connection per thread.
			if(singleConn && isNew)
			{
				singleConnection.set (DaoFactory.getInstance().getConnection());
				setJmsConnections(new HashMap<String, javax.jms.Connection>());
			}
			
			utx.begin();
		}
		catch (Exception e)
		{
			// Any failure, including failing to get the connection, rolls back; rollback then
			// releases whatever was already bound to the thread.
			try
			{
				rollback(utx);
			}
			catch (DataException re)
			{
				LOGGER.error("begin(utx, singleConn)", "error occured when rollback after failed begin", re);
			}
			throw new DataException("000008", "Error occurs when begin the user transaction!", e);
		}
	}
	
	


	/**
	 * Rollback the original transaction which is begun in prior when exception
	 * occurs
	 * 
	 * @param utx
	 *            JTA transaction enhanced
	 */
	public static void rollback(UserTransaction utx) throws DataException
	{
		// The finally block releases thread resources even if the rollback itself throws.
		try
		{
			// A transaction that a failed commit already ended is not rolled back a second time.
			if(utx != null && utx.getStatus() != Status.STATUS_NO_TRANSACTION)
			{
				LOGGER.info("Rollback transaction " + utx );
				utx.rollback();
			}
		}
		catch (Exception e)
		{
			throw new DataException("000010", "Error occurs when rollback the user transaction!", e);
		}
		finally
		{
			// Even error occurs during rollback
			// Only release the resources when the transaction is no longer active
			if(utx != null && isNewTransaction(utx))
			{
				// Avoid transaction invalidation, set invalid after the
				// transaction commit or rollback.
				Connection connection = singleConnection.get();
				if(connection != null)
				{
					singleConnection.set(null);
					DBUtility.close(connection);
				}
				
				//Close all open JMS connections
				for(javax.jms.Connection conn : getJmsConnections().values())
				{
					JMSUtility.close(conn);
				}
				setJmsConnections(null);
			}
		}
	}

	/**
	 * Return a UserTransaction
	 * 
	 * @return a UserTransaction
	 */
	public static UserTransaction getUserTransaction() throws DataException
	{
		try 
		{
			return new UserTransactionImp();
		}
		catch(Exception e)
		{
			throw new DataException("000007", "Failed to obtain user transaction", e);
		}
	}
	
	/**
	 * Returns true for every status except STATUS_ACTIVE (for example no transaction, committed or
	 * marked rollback), so after commit or rollback it also reports true.
	 */
	public static boolean isNewTransaction(UserTransaction utx) throws DataException
	{
		if(utx == null)
		{
			throw new DataException("000007", "UserTransaction utx1 is null");
		}
		
		try 
		{
			return utx.getStatus() != Status.STATUS_ACTIVE;
		}
		catch(Exception e)
		{
			throw new DataException("000007", "Failed to check whether it is a new transaction.", e);
		}
	}

	/**
	 * A helper method. If it is new a transaction,it only calls begin of the
	 * utx1 param
	 * 
	 * @param utx1:
	 *            an user transaction variable
	 */
	public static void beginTranIfNew(boolean isNewTran, UserTransaction utx1) throws DataException
	{
		if (isNewTran)
		{
			begin(utx1);
		}
	}

	/**
	 * A helper method. If it is new a transaction,it only calls commit of the
	 * utx1 param
	 * 
	 * @param utx1:
	 *            an user transaction variable
	 */
	public static void commitTranIfNew(boolean isNewTran, UserTransaction utx1) throws DataException
	{
		if (isNewTran)
		{
			commit(utx1);
		}
	}

	/**
	 * A helper method. If it is new a transaction,it only calls rollback of the
	 * utx1 param
	 * 
	 * @param utx1:
	 *            an user transaction variable
	 */
	public static void rollbackIfNew(boolean isNewTran, UserTransaction utx1) throws DataException
	{
		if (isNewTran)
		{
			rollback(utx1);
		}
	}
	
	/**
	 * Never returns null: a missing map is created lazily, so the cleanup loops in commit and
	 * rollback can iterate safely.
	 */
	public static Map<String, javax.jms.Connection> getJmsConnections()
	{
		if(jmsConnMap.get() == null)
		{
			setJmsConnections(new HashMap<String, javax.jms.Connection>());
		}
		return jmsConnMap.get();
	}

	private static void setJmsConnections(Map<String, javax.jms.Connection> conns)
	{
		jmsConnMap.set(conns);
	}
	
	/**
	 * is in transaction or not
	 * @return true if the current user transaction is active
	 */
	public static boolean isInTransaction()
	{
		// A failure to create the transaction leaves utx null, and the call then answers false
		// instead of throwing.
		UserTransaction utx = null;
		try
		{
			utx = getUserTransaction();
		}
		catch (DataException e)
		{
			LOGGER.error("isInTransaction()", "error occured when get user transaction", e);
		}
		return isInTransaction(utx);
	}

	/**
	 * is in the UserTransaction's transaction or not
	 * Usually use to take the transaction status base on the user transaction
	 * @param utx
	 * 
	 * @return true the transaction is active
	 * 		   false the transaction is not active
	 */
	public static boolean isInTransaction(UserTransaction utx)
	{
		boolean result = Boolean.FALSE;
		if(utx == null)
		{
			return result;
		}
		try 
		{
			// Only STATUS_ACTIVE counts; a transaction marked for rollback reports false.
			return utx.getStatus() == Status.STATUS_ACTIVE;
		}
		catch(SystemException e)
		{
			LOGGER.error("isInTransaction(uxt)", "error occured when get user transaction's status", e);
		}
		return result;
	}
}
