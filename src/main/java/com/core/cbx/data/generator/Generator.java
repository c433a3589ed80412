/*
 * Common contract for value generators, which accept parameters and produce a value.
 */
package com.core.cbx.data.generator;

import java.util.Map;

public interface Generator {

    public Object getValue() throws Exception;

    public void setParameters(Map<String, Object> params);
}
