package com.core.cbx.costing.builder;

import com.core.cbx.data.exception.DataException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * find or create a CostSheetBuilder
 * 
 */
public final class CostSheetBuilderFactory {

	/**
	 * Maps an entity name to a builder class, and a new builder instance is made on every lookup.
	 * The map is synchronized so registration and lookup can happen from different threads.
	 */
	private final Map<String, Class<? extends CostSheetBuilder>> builders = Collections
			.synchronizedMap(new HashMap<String, Class<? extends CostSheetBuilder>>());

	private CostSheetBuilderFactory() {
	}

	/**
	 * The holder idiom creates the singleton lazily and thread-safely when getInstance is first
	 * called.
	 */
	static class SingletonHolder {
		static CostSheetBuilderFactory instance = new CostSheetBuilderFactory();
	}

	public static CostSheetBuilderFactory getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * register specific cost sheet builder
	 * 
	 * @param entityName
	 *            the entity name or type
	 * @param builder
	 */
	public void register(String entityName, Class<? extends CostSheetBuilder> builder) {
		// Registering the same name again replaces the earlier builder.
		builders.put(entityName, builder);
	}

	/**
	 * get the cost sheet builder according to entity name
	 * 
	 * @param entityName
	 * @return the builder instance, null if none found
	 * @throws DataException
	 */
	public CostSheetBuilder getCostSheetBuilder(String entityName) throws DataException {
		CostSheetBuilder builder = null;
		Class<? extends CostSheetBuilder> builderClaz = builders.get(entityName);
		if (builderClaz != null) {
			try {
				// Needs an accessible no-argument constructor; otherwise the call fails and throws
				// DataException 070007.
				builder = builderClaz.newInstance();
			} catch (InstantiationException e) {
				throw new DataException("070007", "Fail to instance builder " + builderClaz.getName(), e);
			} catch (IllegalAccessException e) {
				throw new DataException("070007", "Fail to instance builder " + builderClaz.getName(), e);
			}
		}

		return builder;
	}

}
