package com.core.cbx.data.mapper;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.provider.DynamicEntityProvider;
import com.core.cbx.data.search.Criterion;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

public interface DynamicEntityMapper {


  /**
   * Insert Product Fields activity.
   *
   * @param entity DynamicEntity
   */
  @InsertProvider(type = DynamicEntityProvider.class, method = "getInsertProductFieldsSQL")
  void insertProductFields(final DynamicEntity entity);

  /**
   * Insert Custom Fields activity.
   *
   * @param entity DynamicEntity
   */
  @InsertProvider(type = DynamicEntityProvider.class, method = "getInsertCustomFieldsSQL")
  void insertCustomFields(final DynamicEntity entity);

  /**
   * insert Many2Many Fields value.
   *
   * @param referTable  table name
   * @param keyColumn column name
   * @param keyColumnFieldType column type
   * @param keyColumnValue value
   * @param lookupColumn lookup column name
   * @param lookupColumnFieldType lookup column type
   * @param lookupColumnValue lookup column value
   */
  
  @InsertProvider(type = DynamicEntityProvider.class, method = "getInsertMany2ManyChildrenIdsSQL")
  void insertMany2ManyFields(@Param("referTable") final String referTable,
                             @Param("keyColumn") final String keyColumn,
                             @Param("keyColumnFieldType") 
                               final String keyColumnFieldType,
                             @Param("keyColumnValue") final String keyColumnValue,
                             @Param("lookupColumn") final String lookupColumn,
                             @Param("lookupColumnFieldType") final String lookupColumnFieldType, 
                             @Param("lookupColumnValue") final String lookupColumnValue);

  /**
   * update Product Field value.
   *
   * @param entity DynamicEntity
   */
  @UpdateProvider(type = DynamicEntityProvider.class, method = "getUpdateProductFieldsSQL")
  void updateProductFields(final DynamicEntity entity);

  /**
   * update custom Field value.
   *
   * @param entity DynamicEntity
   */
  @UpdateProvider(type = DynamicEntityProvider.class, method = "getUpdateCustomFieldsSQL")
  void updateCustomFields(final DynamicEntity entity);

  /**
   * delete product Field value.
   *
   * @param entity DynamicEntity
   */
  @DeleteProvider(type = DynamicEntityProvider.class, method = "getDeleteProductFieldsSQL")
  void deleteProductFields(final DynamicEntity entity);
  
  /**
   * delete custom Field value.
   *
   * @param entity DynamicEntity
   */
  @DeleteProvider(type = DynamicEntityProvider.class, method = "getDeleteCustomFieldsSQL")
  void deleteCustomFields(final DynamicEntity entity);
  
  /**
   * delete many2many entity fields value.
   *
   * @param referTable The Relation Table Name
   * @param keyColumn The Column For Domain
   * @param lookupColumn The Column For Lookup Entity
   * @param keyColumnValue The Domain Column's Value
   * @param lookupColumnValue The Lookup Column Value
   */
  @DeleteProvider(type = DynamicEntityProvider.class, 
      method = "getDeleteMany2ManyChildrenIdsSQL")
  void deleteMany2ManyFields(@Param("referTable") final String referTable,
                             @Param("keyColumn") final String keyColumn,
                             @Param("lookupColumn") final String lookupColumn,
                             @Param("keyColumnValue") final String keyColumnValue,
                             @Param("lookupColumnValue") final String lookupColumnValue);
  
  /**
   * search entity by criterion.
   *
   * @param criterion search Criterion
   * @return DynamicEntity 
   */
  @SelectProvider(type = DynamicEntityProvider.class, method = "getSQLByCriterion")        
  @ConstructorArgs(value = {
    @Arg(column = "entityName", javaType = String.class),
    @Arg(column = "entityVersion", javaType = Integer.class)
  })
  DynamicEntity getEntityByCriterion(@Param("criterion") final Criterion criterion);
  
  /**
   * find entities by criterion.
   *
   * @param criterion search Criterion
   * @return DynamicEntity list
   */
  @SelectProvider(type = DynamicEntityProvider.class, method = "getSQLByCriterion")        
  @ConstructorArgs(value = {
    @Arg(column = "entityName", javaType = String.class),
    @Arg(column = "entityVersion", javaType = Integer.class)
  })
  List<DynamicEntity> findEntitesByCriterion(@Param("criterion") 
      final Criterion criterion);

  /**
   * select many2many child id value.
   *
   * @param referTable  table name
   * @param keyColumn column name
   * @param lookupColumn lookup column name 
   * @param parentId  id
   * @return child id value
   */
  @SelectProvider(type = DynamicEntityProvider.class, 
      method = "getMany2ManyChildrenIdsSQL")        
  List<String> getMany2ManyChildrenIds(@Param("referTable") final String referTable,
                                       @Param("keyColumn") final String keyColumn,
                                       @Param("lookupColumn") final String lookupColumn,
                                       @Param("parentId") final String parentId);
  
  /**
   * lock an Entity record.
   *
   * @param entityName  Entity Name
   * @param id  id
   * @param revision revision 
   * @return the query result
   */
  @SelectProvider(type = DynamicEntityProvider.class, method = "getLockEntitySQL")        
  String lockEntity(@Param("entityName") final String entityName,
                    @Param("id") final String id,
                    @Param("revision") final String revision);

  /**
   * These methods have no provider annotation, so their statements must be mapped elsewhere under
   * these method names. Without that mapping, calling them fails at runtime.
   */
  void execInsert(@Param("sql") String sql);

  void execDelete(@Param("sql") String sql);
  
  /**
   * These overloads share names with the String versions above. In MyBatis both overloads resolve
   * to a single statement id, so the one mapped statement must accept either parameter shape.
   */
  void execInsert(Map map);
  
  void execDelete(Map map);
  
  /**
   * The map's keys must match whatever the mapped batchInsert statement references.
   */
  void batchInsert(Map map);
  

}
