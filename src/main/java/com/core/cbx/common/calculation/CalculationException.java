/*
 * Checked exception raised by Calculator, for instance on division by zero; both constructors hand
 * the event id and optional description to SystemException.
 */
package com.core.cbx.common.calculation;

import com.core.cbx.common.exception.SystemException;

/**
 * Exception thrown by calculations, e.g. by {@link Calculator}.
 */
public class CalculationException extends SystemException {

    private static final long serialVersionUID = -6263719125063422185L;

    public CalculationException(String id) {
        super(id);
    }

    public CalculationException(String id, String description) {
        super(id, description);
    }

    @Override
    protected String getTypeId() {
        return "03";
    }
}
