package com.core.cbx.data.search;

import static org.junit.Assert.assertEquals;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUpTest;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchCriterionFormatterImplOracleTest {

    @BeforeClass
    public static void setUp() throws Exception {
        BaseStartUpTest.boot();
    }

    /**
     * A date-only bound of a timestamp field, as a scheduler's first run filters on, is written as
     * TO_DATE('2000-01-02', 'YYYY-MM-DD HH24:MI:SS'), which the database reads as that midnight.
     */
    @Test
    public void dateOnlyBoundOfATimestampField() throws Exception {
        // The system user passes the ge bound once and the lt bound not at all, so it was created
        // on or after that midnight, and both bounds go through the same date-only formatting.
        assertEquals(1, countSystemUsers(Restriction.ge("createdOn", DateTime.forDateOnly(2000, 1, 2))));
        assertEquals(0, countSystemUsers(Restriction.lt("createdOn", DateTime.forDateOnly(2000, 1, 2))));
    }

    private static int countSystemUsers(Restriction bound) throws Exception {
        Criterion criterion = new Criterion("User");
        criterion.addRestriction(Restriction.eq("loginId", "system"));
        criterion.addRestriction(bound);
        // Only the find runs logged in, and the finally logs out even when the find throws, so no
        // session carries into later tests.
        AuthenticationUtil.systemTempLogin();
        try {
            return DynamicEntityModel.findEntities(criterion, true).size();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }
}
