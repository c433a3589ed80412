/*
 * Builds a string from a pattern by substituting, in turn, a zero-padded sequence number from
 * SeqGenerator, the current date, and parameter values from params through MessageTranslator. A
 * remaining ${name:format} placeholder is then filled from a DateTime parameter. The pattern and
 * params are kept in protected fields so that subclasses can replace the pattern before calling
 * getValue.
 */
package com.core.cbx.data.generator;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.MessageTranslator;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PatternSeqGenerator extends SeqGenerator {

    private static final String SEQ_PREFIX = "#{Seq:";

    private static final String DATE_PREFIX = "#{Date:";

    private static final String PARAMS_PREFIX = "${";

    private static final String BRACKET_SUFFIX = "}";

    protected Map<String, Object> params;

    protected String pattern;

    public PatternSeqGenerator(final String[] args) {
        super(args);
        // args[0] is the sequence id that SeqGenerator consumes. args[1], if present, is the
        // pattern.
        if (args != null && args.length > 1 && args[1] != null) {
            pattern = args[1];
        }
    }

    @Override
    public Object getValue() throws DataException {
        String result = pattern;

        if (StringUtils.contains(pattern, SEQ_PREFIX)) {
            String seqNum = String.valueOf(super.getValue());
            // Reads the width from "#{Seq:N}". For example, "#{Seq:5}" gives 5, and sequence 42
            // becomes "00042". A missing or non-numeric width gives 0: the placeholder is then
            // left in place, although the sequence is still fetched.
            final int seqLen = NumberUtils.toInt(StringUtils.substringBetween(pattern, SEQ_PREFIX, ""
                + BRACKET_SUFFIX), 0);
            if (seqLen > 0) {
                seqNum = String.format("%1$0" + seqLen + "d", Integer.parseInt(seqNum));
                result = StringUtils.replace(result, SEQ_PREFIX + seqLen + BRACKET_SUFFIX, seqNum);
            }
        }

        if (StringUtils.contains(pattern, DATE_PREFIX)) {
            // Only the format of the first #{Date:...} placeholder is read, but every identical
            // occurrence of that placeholder is replaced.
            String dateFormat = StringUtils.substringBetween(pattern, DATE_PREFIX, BRACKET_SUFFIX);
            String dateTime = DateTime.now().format(dateFormat);
            result = StringUtils.replace(result, DATE_PREFIX + dateFormat + BRACKET_SUFFIX, dateTime);
        }

        result = new MessageTranslator().translate(result, params);

        // Handles the first ${...} placeholder still present after translation when it contains a
        // colon. For example, ${orderDate:yyyy} formats params "orderDate" as a DateTime, or
        // becomes an empty string when that entry is null.
        String otherDate = StringUtils.substringBetween(result, PARAMS_PREFIX, BRACKET_SUFFIX);
        if (StringUtils.isNotBlank(otherDate) && StringUtils.split(otherDate, ":").length > 1) {
            String dateFormat = StringUtils.split(otherDate, ":")[1];
            DateTime orderDate = (DateTime) params.get(StringUtils.split(otherDate, ":")[0]);
            final String dateTime = orderDate == null ? "" : orderDate.format(dateFormat);
            result = StringUtils.replace(result, PARAMS_PREFIX + otherDate + BRACKET_SUFFIX, dateTime);
        }

        return result;
    }

    @Override
    public void setParameters(final Map<String, Object> params) {
        this.params = params;
    }

}
