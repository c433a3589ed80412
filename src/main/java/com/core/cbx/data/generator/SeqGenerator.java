/*
 * Returns the value SeqModel.getSequence gives for a fixed sequence id. The sequence is scoped to
 * a domain only when the last constructor argument names one.
 */
package com.core.cbx.data.generator;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.SeqModel;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SeqGenerator implements Generator {
    private static final String SEQ_DEF_DOMAIN_ID_PREFIX = "#{Domain:";

    private static final String BRACKET_SUFFIX = "}";
    protected final CNTLogger logger = LogFactory.getLogger(this.getClass());

    private final String seqId;

    private final String seqDefDomainId;

    public SeqGenerator(final String[] args) {
        // args[0] must be non-null.
        if (args == null || args[0] == null) {
            throw new IllegalArgumentException("The sequence id is needed!");
        }
        seqId = args[0];
        // The last argument is read as the domain spec. For example, "#{Domain:/A}" yields domain
        // "/A". With a single argument, args[0] is both the id and the spec, and without the
        // prefix the domain stays null.
        seqDefDomainId = args[args.length - 1];
    }

    @Override
    public Object getValue() throws DataException {
        String domainId = null;
        if (StringUtils.contains(seqDefDomainId, SEQ_DEF_DOMAIN_ID_PREFIX)) {
            domainId = StringUtils.substringBetween(seqDefDomainId, SEQ_DEF_DOMAIN_ID_PREFIX, BRACKET_SUFFIX);
        }
        return SeqModel.getSequence(seqId, domainId);
    }

    @Override
    public void setParameters(final Map<String, Object> params) {

    }
}
