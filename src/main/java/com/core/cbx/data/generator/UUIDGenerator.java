/*
 * Generator that ignores its arguments and parameters and returns the common UUIDGenerator
 * utility's getUUID value.
 */
package com.core.cbx.data.generator;

import java.util.Map;

public class UUIDGenerator implements Generator {

    public UUIDGenerator(final String[] args) {
    }

    @Override
    public Object getValue() {
        return com.core.cbx.common.util.UUIDGenerator.getUUID();
    }

    @Override
    public void setParameters(final Map<String, Object> params) {

    }

}
