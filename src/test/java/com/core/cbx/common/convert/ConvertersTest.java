/*
 * Checks each converter's doConvert: how it reads text, numbers and null, which inputs make it
 * throw, and how the two-argument form returns a default value in place of a null or failed
 * result.
 */
package com.core.cbx.common.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

public class ConvertersTest {

    @Test
    public void stringConverterUsesToString() {
        final StringConverter converter = new StringConverter();
        // A null input gives null, and the two-argument form then gives its default.
        assertEquals("12", converter.doConvert(12L));
        assertNull(converter.doConvert(null));
        assertEquals("x", converter.doConvert(null, "x"));
    }

    @Test
    public void booleanConverterReadsWordsAndNumbers() {
        final BooleanConverter converter = new BooleanConverter();
        // Surrounding spaces and capitals are accepted, and any number shown here other than 0,
        // such as 2, reads as true.
        assertEquals(Boolean.TRUE, converter.doConvert(" Yes "));
        assertEquals(Boolean.FALSE, converter.doConvert("0"));
        assertEquals(Boolean.TRUE, converter.doConvert(2));
        // Empty text is treated as no value, not as false.
        assertNull(converter.doConvert(""));
    }

    @Test(expected = RuntimeException.class)
    public void booleanConverterRejectsOtherText() {
        new BooleanConverter().doConvert("maybe");
    }

    @Test
    public void longConverterDropsFractions() {
        final LongConverter converter = new LongConverter();
        assertEquals(Long.valueOf(42), converter.doConvert(" 42 "));
        // The fraction is dropped, not rounded: 1.9 gives 1.
        assertEquals(Long.valueOf(1), converter.doConvert(new BigDecimal("1.9")));
        // Blank text gives null, as it does for booleans.
        assertNull(converter.doConvert(" "));
    }

    @Test(expected = RuntimeException.class)
    public void longConverterRejectsNonNumericText() {
        new LongConverter().doConvert("abc");
    }

    @Test
    public void bigDecimalConverterKeepsDecimalText() {
        final BigDecimalConverter converter = new BigDecimalConverter();
        // Grouping commas are removed before parsing, and the scale of 1234.50 is kept.
        assertEquals(new BigDecimal("1234.50"), converter.doConvert("1,234.50"));
        // A double becomes the BigDecimal of its shortest decimal text, 0.1, not the longer exact
        // binary value.
        assertEquals(new BigDecimal("0.1"), converter.doConvert(0.1d));
        assertEquals(new BigDecimal("7"), converter.doConvert(7));
    }

    @Test(expected = RuntimeException.class)
    public void bigDecimalConverterRejectsOtherTypes() {
        new BigDecimalConverter().doConvert(new Object());
    }

    @Test
    public void defaultValueReplacesNullAndFailures() {
        // The two-argument form also catches failures. "abc" throws on its own, as the test above
        // shows, but gives 5 here.
        assertEquals(Long.valueOf(5), new LongConverter().doConvert("abc", 5L));
        assertEquals(BigDecimal.ONE, new BigDecimalConverter().doConvert(null, BigDecimal.ONE));
        assertEquals(Boolean.FALSE, new BooleanConverter().doConvert("", Boolean.FALSE));
        // The integer 3 makes ByteArrayConverter throw (see the last test), so the default array
        // is returned.
        assertArrayEquals(new byte[] {1}, new ByteArrayConverter().doConvert(3, new byte[] {1}));
    }

    @Test
    public void byteArrayConverterEncodesStringsAsUtf8() throws Exception {
        // "é" encodes to two bytes in UTF-8.
        assertArrayEquals("é".getBytes("UTF-8"), new ByteArrayConverter().doConvert("é"));
    }

    @Test(expected = RuntimeException.class)
    public void byteArrayConverterRejectsOtherTypes() {
        new ByteArrayConverter().doConvert(3);
    }
}
