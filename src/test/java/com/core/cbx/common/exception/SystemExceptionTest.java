/*
 * Checks how SystemException builds its message from a description, a cause or its id, how a
 * wrapped SystemException passes on its reference id, and that the fatal flag and type id come
 * from subclasses.
 */
package com.core.cbx.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemExceptionTest {

    /** A subclass that marks itself fatal, as fatal subclasses do. */
    private static class FatalException extends SystemException {
        private static final long serialVersionUID = 1L;

        FatalException(String id) {
            super(id);
            // fatal is a field that subclasses can set; the base class leaves it false.
            fatal = true;
        }

        @Override
        protected String getTypeId() {
            return "99";
        }
    }

    @Test
    public void messageIsDescriptionFilledWithMessageArgs() {
        // The description's {0} and {1} placeholders are filled from the arguments in order:
        // "qty", then 5.
        SystemException e = new SystemException("000123", new Object[] {"qty", 5}, "Field {0} exceeds {1}");
        assertEquals("000123", e.getId());
        assertEquals("Field qty exceeds 5", e.getMessage());
    }

    @Test
    public void messageWithoutDescriptionIsCauseTextOrId() {
        IllegalStateException cause = new IllegalStateException("broken");
        // With a cause but no description, the message is the cause's toString. With neither, it
        // is the id.
        assertEquals(cause.toString(), new SystemException("000001", cause).getMessage());
        assertEquals("000002", new SystemException("000002").getMessage());
    }

    @Test
    public void wrappingKeepsCauseAndRefIdOfWrappedSystemException() {
        SystemException inner = new SystemException("000001", "inner");
        SystemException outer = new SystemException("000002", inner);
        assertSame(inner, outer.getCause());
        // Wrapping a SystemException reuses its refId.
        assertEquals(inner.getRefId(), outer.getRefId());
        // A cause that is not a SystemException gets a new refId, which differs from inner's.
        assertNotEquals(inner.getRefId(), new SystemException("000001", new RuntimeException()).getRefId());
    }

    @Test
    public void fatalFlagAndTypeIdComeFromSubclass() {
        assertFalse(new SystemException("000001").isFatal());
        // The base class's type id is "00", which subclasses override, as FatalException does.
        assertEquals("00", new SystemException("000001").getTypeId());
        SystemException fatal = new FatalException("000001");
        assertTrue(fatal.isFatal());
        assertEquals("99", fatal.getTypeId());
    }
}
