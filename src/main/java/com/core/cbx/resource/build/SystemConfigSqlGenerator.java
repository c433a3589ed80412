/*
 * Turns delimited text lines into SQL statements that add or change rows in CNT_DOMAIN_ATTRIBUTE.
 * The first line is a header naming the columns in any order. Each later line is checked against
 * the Domain and DomainAttribute entities through DynamicEntityModel queries before a statement is
 * built. A row with no existing attribute for its key and domain yields an INSERT, and an existing
 * one yields an UPDATE only when overwrite is set. The logger is assigned in preInitialize, so
 * that hook must run before genSqlList logs a skipped line.
 */
package com.core.cbx.resource.build;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SystemConfigSqlGenerator extends SqlGenerator {
	private CNTLogger logger = null;

	@Override
	protected void preInitialize() {
		super.preInitialize();
		logger = LogFactory.getLogger(SystemConfigSqlGenerator.class);
	}

	@Override
	protected List<String> genSqlList(List<String> lines, String delimiter, boolean overwrite) throws DataException {
		List<String> sqlList = new ArrayList<String>();
		if (CollectionUtils.isEmpty(lines))
			return sqlList;
		// Only the header is uppercased, so column names match in any case while data values keep
		// theirs. The delimiter is used as a regular expression by String.split.
		String[] header = StringUtils.upperCase(lines.get(0)).split(delimiter);
		// All six names are required, and extra header columns are allowed and ignored.
		if (!(Arrays.asList(header).contains("TYPE"))
				|| !(Arrays.asList(header).contains("KEY"))
				|| !(Arrays.asList(header).contains("VALUE"))
				|| !(Arrays.asList(header).contains("DOMAINID"))
				|| !(Arrays.asList(header).contains("DESCRIPTION"))
				|| !(Arrays.asList(header).contains("CATEGORY"))) {
			throw new DataException("01040002", "The title format of content is incorrect. ");
		}
		Criterion criterion = null;		
		// The entity version is read once per call and reused in every INSERT.
		int entityVersion = EntityDefManager.getLatestEntityVersion("DomainAttribute");
		// The loop starts at 1 to skip the header, and i + 1 in the warning gives a 1-based line
		// number.
		for (int i = 1; i < lines.size(); i++) {
			if (StringUtils.isEmpty(lines.get(i)))
				continue;
			String[] line = lines.get(i).split(delimiter);
			// String.split drops trailing empty fields, so with delimiter "," the line "T,K,V,/,,"
			// yields 4 parts against 6 header columns and is skipped.
			if (ArrayUtils.getLength(line) != ArrayUtils.getLength(header)) {
				logger.warn("01040002", "The line format is not correct at line: " + (i + 1) + ", it will not be processed. ");
				continue;
			}			
			String type = line[ArrayUtils.indexOf(header, "TYPE")];
			String key = line[ArrayUtils.indexOf(header, "KEY")];
			String value = line[ArrayUtils.indexOf(header, "VALUE")];
			String domainId = line[ArrayUtils.indexOf(header, "DOMAINID")];
			String description = line[ArrayUtils.indexOf(header, "DESCRIPTION")];
			String category = line[ArrayUtils.indexOf(header, "CATEGORY")];
			// A domainId of length 0 or 1 is looked up as the root "/". A longer one is reduced to
			// its last segment, so "/HK/SUB" gives "SUB", and a value with no "/" is kept whole.
			String domainIdOfDomain = "/";
			if (domainId.length() > 1){
				domainIdOfDomain = StringUtils.substring(domainId, StringUtils.lastIndexOf(domainId, "/") + 1);
			}
			criterion = new Criterion("Domain");
			criterion.addRestriction(Restriction.eq("id", domainIdOfDomain ));
			List<DynamicEntity> domainResult = DynamicEntityModel.findEntities(criterion, false);		
			// A missing domain aborts the whole call, and statements already built for earlier
			// rows are not returned.
			if (domainResult.size() < 1) {
				throw new DataException("01040003", "The domainId: " + domainId + " cannot be found in CNT_DOMAIN.");				
			}
			// Unless the key is "/", it must already exist as an attribute of the root domain.
			if (!isVaildKey(key)){
				throw new DataException("01040003", "Failed to find the key " +key+ " in domain "+domainIdOfDomain);
			}			
			// This lookup uses the full domainId rather than its last segment, the same pair that
			// the UPDATE's WHERE clause uses.
			criterion = new Criterion("DomainAttribute");
			criterion.addRestriction(Restriction.eq("key", key ));
			criterion.addRestriction(Restriction.eq("domainId", domainId ));

			List<DynamicEntity> domainAttr = DynamicEntityModel.findEntities(criterion, false);
			if (CollectionUtils.isEmpty(domainAttr)) {
				sqlList.add(constructInsertSql(entityVersion, category, type,
						key, value, domainId, description));
			} else if (overwrite) {
				sqlList.add(constructUpdateSql(category, type, key, value,
						domainId, description));
			}

		}
		return sqlList;
	}	
	
	/**
	 * Returns true for "/" without a query, and otherwise true only if at least one
	 * DomainAttribute with domainId "/" has this key.
	 */
	private boolean isVaildKey(String key) throws DataException{
		boolean validKey = false;
		String domainId =  "/";		
		if ("/".equals(key)) return true;
		Criterion criterion = new Criterion("DomainAttribute");
		criterion.addRestriction(Restriction.eq("domainId",domainId  ));
		criterion.addRestriction(Restriction.eq("key",key ));
		List<DynamicEntity> domainAttr = DynamicEntityModel.findEntities(criterion, false);
		if (domainAttr.size() > 0){
			validKey = true;
		}
		return validKey;
	}

	private String constructInsertSql(int entityVersion, String category,
			String type, String key, String value, String domainId,
			String description) {
		// ID is generated in SQL by LOWER(SYS_GUID()), and REVISION starts at 0.
		String insertSql = "INSERT INTO CNT_DOMAIN_ATTRIBUTE (ID, "
				+ "ENTITY_VERSION, " + "REVISION, " + "CATEGORY, "
				+ "TYPE, " + "KEY, " + "VALUE, "
				+ "DOMAIN_ID, " + "DESCRIPTION) "
				+ "VALUES (LOWER(SYS_GUID()), "
				+ " ${entityVersion}, " + "0, " + "'${category}', "
				+ "'${type}', " + "'${key}', " + "'${value}', "
				+ "'${domainId}', " + "'${description}');";

		// entityVersion is an int and needs no escaping, while text values pass through escapeSql,
		// which doubles single quotes, so O'Neil becomes O''Neil.
		insertSql = StringUtils.replace(insertSql, "${entityVersion}",
				entityVersion + "");
		insertSql = StringUtils.replace(insertSql, "${category}", StringEscapeUtils.escapeSql(category));
		insertSql = StringUtils.replace(insertSql, "${type}", StringEscapeUtils.escapeSql(type));
		insertSql = StringUtils.replace(insertSql, "${key}", StringEscapeUtils.escapeSql(key));
		insertSql = StringUtils.replace(insertSql, "${value}", StringEscapeUtils.escapeSql(value));
		insertSql = StringUtils.replace(insertSql, "${domainId}", StringEscapeUtils.escapeSql(domainId));
		insertSql = StringUtils
				.replace(insertSql, "${description}", StringEscapeUtils.escapeSql(description));

		return insertSql;
	}

	private String constructUpdateSql(String category, String type, String key,
			String value, String domainId, String description) {
		// KEY and DOMAIN_ID only select the row, and ENTITY_VERSION and REVISION are left
		// unchanged.
		String updateSql = "UPDATE CNT_DOMAIN_ATTRIBUTE SET "
				+ "CATEGORY = '${category}', " + "TYPE = '${type}', "
				+ "VALUE = '${value}', " + "DESCRIPTION = '${description}' "
				+ "WHERE KEY ='${key}' AND " + "DOMAIN_ID = '${domainId}';";
		updateSql = StringUtils.replace(updateSql, "${category}", StringEscapeUtils.escapeSql(category));
		updateSql = StringUtils.replace(updateSql, "${type}", StringEscapeUtils.escapeSql(type));
		updateSql = StringUtils.replace(updateSql, "${key}", StringEscapeUtils.escapeSql(key));
		updateSql = StringUtils.replace(updateSql, "${value}", StringEscapeUtils.escapeSql(value));
		updateSql = StringUtils.replace(updateSql, "${domainId}", StringEscapeUtils.escapeSql(domainId));
		updateSql = StringUtils.replace(updateSql, "${description}",
				StringEscapeUtils.escapeSql(description));

		return updateSql;
	}

}
