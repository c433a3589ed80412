package com.core.cbx.command.producer;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class defines the manner of sending NON-TRANSACTED commands.
 * 
 */
public abstract class NonTransactedCommandProducer {
	public static final String KEY_IMPLEMENTION_TYPE = "system.command.nonTransactedImplementationType";
	protected static final CNTLogger LOGGER = LogFactory.getLogger(NonTransactedCommandProducer.class);
	private static volatile NonTransactedCommandProducer instance = null;

	/**
	 * Constructor
	 */
	protected NonTransactedCommandProducer() {
	}

	/**
	 * Get a 'NonTransactedCommandProducer' instance of 'com.core.cbx.command.producer.NonTransactedCommandProducer'
	 * and 'com.core.cbx.command.producer.NonTransactedCommandProducerImplXXXX', XXXX is the implementation type.
	 * 
     * @return a 'NonTransactedCommandProducer' instance
	 */
	public static NonTransactedCommandProducer getInstance() {
		if (instance == null) {
			synchronized (NonTransactedCommandProducer.class) {
				if (instance == null) {
					SystemConfigManager systemConfigManager = SystemConfigManager.getInstance();
					// The key is read with scope "/".
					String implementationType = systemConfigManager.getConfigValue(NonTransactedCommandProducer.KEY_IMPLEMENTION_TYPE, "/");
					
					LOGGER.debug("Implemantation class name: " + implementationType);
					// A blank value skips the reflective lookup and goes straight to the file
					// default.
					if (StringUtils.isNotBlank(implementationType)) {
						try {
							@SuppressWarnings("unchecked")
							Class<NonTransactedCommandProducer> clz =
								//The implementation class is chosen by the configured implementation type
								ClassUtils.getClass(NonTransactedCommandProducer.class.getName() + "Impl" + implementationType.toUpperCase());
							// newInstance needs a no-argument constructor that this class can
							// reach.
							instance = clz.newInstance();
						} catch (Exception e) {
							// Any failure, such as a missing class or a constructor that throws,
							// is only logged, and the code falls back to the file implementation.
							LOGGER.warn("getInstance()", "Fail to create instance by implementation: " + NonTransactedCommandProducer.class.getName() + "Impl" + implementationType.toUpperCase());
						}
					}
					
					if (instance == null) {
						LOGGER.debug("Create instance of NonTransactedCommandProducerImplFile by default");
						instance = new NonTransactedCommandProducerImplFILE();
					}
				}
			}
		}

		return instance;
	}

	/**
	 * The class should implement this method to send a command.
	 *
	 * @param command
	 * @throws DataException
	 */
	public abstract void send(Command command) throws DataException;
}
