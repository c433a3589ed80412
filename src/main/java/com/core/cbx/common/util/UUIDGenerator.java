package com.core.cbx.common.util;

import java.util.UUID;

/**
 * Generates random identifiers.
 */
public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    /**
     * Returns a new random (version 4) UUID as 32 lower-case hex digits, without hyphens.
     *
     * @return the new identifier
     */
    public static String getUUID() {
        // UUID text is lower case; removing its four hyphens leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
