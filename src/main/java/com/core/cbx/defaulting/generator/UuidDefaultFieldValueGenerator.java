/*
 * Generator whose default is UUIDGenerator.getUUID(); it reads none of the context entities.
 */
package com.core.cbx.defaulting.generator;

import com.core.cbx.common.util.UUIDGenerator;

public class UuidDefaultFieldValueGenerator extends AbstractDefaultFieldValueGenerator {

	@Override
	public Object getValue() {
		return UUIDGenerator.getUUID();
	}

}
