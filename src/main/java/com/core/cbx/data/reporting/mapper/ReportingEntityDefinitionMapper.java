/*
 * MyBatis mapper that looks up reporting entity definitions for a domain and module, either a
 * single one by entity name or all of them as a list.
 */
package com.core.cbx.data.reporting.mapper;

import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ReportingEntityDefinitionMapper {

    public ReportingEntityDefinition getReportingEntityDefinition(@Param("domainId") String domainId, @Param("module") String module, @Param("entityName") String entityName);

    public List<ReportingEntityDefinition> getReportingEntityDefinitions(@Param("domainId") String domainId, @Param("module") String module);
}
