package com.core.cbx.data.def.mapper;

import com.core.cbx.data.def.entity.EntityDefinition;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface EntityDefinitionMapper {

    // Get whether exists the specified table name
    public boolean isTableNameExists(@Param("entityName") final String entityName,
                                     @Param("tableName") final String tableName);

    // Get whether exists the specified table name in the same entity
    public boolean isTableNameExistsInSameEntity(@Param("entityName") final String entityName,
                                                  @Param("tableName") final String tableName,
                                                  @Param("entityVersion") final int entityVersion);

    // Get whether exists the specified db object name(table, view)
    public boolean isDbObjectExists(@Param("objectName") final String objectName);

    // Get whether exists the specified constraint with specified name.
    public boolean isDbConstraintExists(@Param("constraintName") final String constraintName);

    /**
     * Returns int, not Integer; what it yields for an entity with no rows depends on the mapped
     * query.
     */
    public int getLatestEntityVersion(@Param("entityName") final String entityName);

    /**
     * Looks up by name and version together; the version is a primitive int, so it can never be
     * null.
     */
    public EntityDefinition getEntityDefinition(@Param("entityName") final String entityName,
                                                @Param("entityVersion") int entityVersion);

    public List<EntityDefinition> getAllEntityDefinitions();

    /**
     * Here the parameter is bound as "version", not "entityVersion" as in the other methods.
     */
    public List<EntityDefinition> getEntityDefinitionsInModule(@Param("module") String module,
                                                               @Param("version") int version);

    /**
     * Checks one field id within one entity name and version.
     */
    public boolean isFiledExistsUnderEntity(@Param("entityName") final String entityName,
                                  @Param("entityVersion") final int entityVersion,
                                  @Param("fieldId") final String fieldId);

}
