package com.core.cbx.data.sql;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Design Pattern: Abstract Factory.
 * Provider class for providing batch insertion sql
 *
 */
public abstract class BatchInsertProvider {

    /*Map to hold the provider instance according to dbtype*/
    protected static Map<String, BatchInsertProvider> providerMap = new HashMap<String, BatchInsertProvider>();

    static {
        /* add more db provider if needed*/
        BatchInsertProviderImplOracle insertProviderImplOracle = new BatchInsertProviderImplOracle();
        // Only the "oracle" key is registered; any other dbType makes getBatchInsertProvider
        // return null.
        providerMap.put("oracle", insertProviderImplOracle);
    }

    /* Constructor for subclasses */
    protected BatchInsertProvider() {
    }

    /** get the suitable instance of BatchInsertProvider according to the configured dbtype
     * @param dbType
     *            the database type
     * @return the concrete instance of BatchInsertProvider
     */
    public static BatchInsertProvider getBatchInsertProvider(String dbType) {
        // Lookup is by exact, case-sensitive key, so "Oracle" or "ORACLE" returns null.
        return providerMap.get(dbType);
    }

    /**
     * Provide parameters for insert entities into Product table.
     * @param entities
     *            entity collection
     * @return map containing sql codes (key is sql) and entity collection (key is entities)
     * @throws DataException
     *             on failure
     */
    public abstract Map<String, Object> provideBatchInsertProductFieldsParams(final Collection<? extends DynamicEntity> entities)
            throws DataException;


    /**
     * Provide parameters for insert custom fields into Custom table.
     * @param entities
     *            entity collection
     * @return map containing sql codes (key is sql) and entity collection (key is entities)
     * @throws DataException
     *             on failure
     */
    public abstract Map<String, Object> provideBatchInsertCustomFieldsParams(final Collection<? extends DynamicEntity> entities)
            throws DataException;


}
