/*
 * Pattern sequence generator that looks up its pattern per domain in system configuration on every
 * getValue call. When configuration has no pattern, it falls back to an optional default pattern
 * taken from the constructor arguments.
 */
package com.core.cbx.data.generator;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class DomainPatternSeqGenerator extends PatternSeqGenerator {
    private final String configKey;
    private String defaultPattern;

    public DomainPatternSeqGenerator(final String[] args) {
        super(args);
        // Here args[1] is the config key. The parent constructor has already stored it as the
        // pattern, and getValue overwrites that before using it.
        if (args == null || args.length < 2 || StringUtils.isEmpty(args[1])) {
            throw new IllegalArgumentException("The sytem config key for pattern is not provided!");
        }
        configKey = args[1];
        if (args.length >= 3 && StringUtils.isNotEmpty(args[2])) {
            defaultPattern = args[2];
        }
    }

    @Override
    public Object getValue() throws DataException {
        // The domain comes from the params map set through setParameters, or else from the user's
        // working domain. setParameters must be called first, since params is read directly.
        String domainId = (String) params.get("domainId");
        if (StringUtils.isEmpty(domainId)) {
            domainId = AuthenticationUtil.getUserWorkingDomainId();
        }

        pattern = SystemConfigManager.getInstance().getConfigValue(configKey, domainId);
        if (StringUtils.isEmpty(pattern)) {
            logger.debug("Pattern not found in configuration by key: " + configKey);
            logger.debug("Try to use the default pattern: " + defaultPattern);
            pattern = defaultPattern;
        }
        // With neither a configured nor a default pattern, an error is logged and an empty string
        // is returned, without fetching a sequence.
        if (StringUtils.isEmpty(pattern)) {
            logger.error("000001", "Pattern not provided " + configKey);
            return "";
        }
        return super.getValue();
    }

}
