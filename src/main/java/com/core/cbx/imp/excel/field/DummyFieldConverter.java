/*
 * A converter that does nothing, so its column has no effect on the entity.
 */
package com.core.cbx.imp.excel.field;

public class DummyFieldConverter extends AbstractFieldConverter {

	@Override
	public void process() {
		//do nothing
	}
}
