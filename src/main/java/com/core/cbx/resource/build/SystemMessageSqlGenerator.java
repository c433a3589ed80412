/*
 * Turns delimited text lines into INSERT or UPDATE statements for CNT_SYSTEM_MESSAGE. The header
 * must be exactly ID, TYPE, LOCALE and MESSAGE in that order, compared without regard to case.
 * Each data row is looked up as a SystemMessage by its message id and locale. No match yields an
 * INSERT, and a match yields an UPDATE only when overwrite is true; otherwise the row is dropped.
 * preInitialize sets the logger used to report skipped lines.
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
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SystemMessageSqlGenerator extends SqlGenerator {
	private CNTLogger logger = null;

	@Override
	protected void preInitialize() {
		super.preInitialize();
		logger = LogFactory.getLogger(SystemMessageSqlGenerator.class);
	}

	@Override
	protected List<String> genSqlList(List<String> lines, String delimiter, boolean overwrite) throws DataException {
		List<String> sqlList = new ArrayList<String>();
		if (CollectionUtils.isEmpty(lines))
			return sqlList;
		String[] header = StringUtils.upperCase(lines.get(0)).split(delimiter);
		// A header with a fifth column or with columns in another order is rejected, not just one
		// missing a name.
		if (header.length != 4
				|| !StringUtils.equalsIgnoreCase(header[0], "ID")
				|| !StringUtils.equalsIgnoreCase(header[1], "TYPE")
				|| !StringUtils.equalsIgnoreCase(header[2], "LOCALE")
				|| !StringUtils.equalsIgnoreCase(header[3], "MESSAGE")) {
			throw new DataException("01040002", "The title format of content is incorrect. ");
		}
		Criterion criterion = null;		
		// Read once per call and shared by every INSERT built in the loop.
		int entityVersion = EntityDefManager.getLatestEntityVersion("SystemMessage");
		for (int i = 1; i < lines.size(); i++) {
			//ignore the blank line
			if (StringUtils.isEmpty(lines.get(i)))
				continue;
			// String.split drops trailing empty fields, so with delimiter "," the line
			// "E1,ERROR,en," gives 3 parts and is skipped with a warning.
			String[] line = lines.get(i).split(delimiter);
			if (ArrayUtils.getLength(line) != ArrayUtils.getLength(header)) {
				logger.warn("01040002", "The line format is not correct at line: " + (i + 1) + ", it will not be processed. ");
				continue;
			}			
			// Because the header order is fixed, these lookups always resolve to indexes 0 to 3.
			String messageId = line[ArrayUtils.indexOf(header, "ID")];
			String type = line[ArrayUtils.indexOf(header, "TYPE")];
			String locale = line[ArrayUtils.indexOf(header, "LOCALE")];
			String message = line[ArrayUtils.indexOf(header, "MESSAGE")];					
			criterion = new Criterion("SystemMessage");
			criterion.addRestriction(Restriction.eq("messageId", messageId ));
			criterion.addRestriction(Restriction.eq("locale", locale ));
			// The lookup uses the same messageId and locale pair that the UPDATE's WHERE clause
			// matches on.
			List<DynamicEntity> result = DynamicEntityModel.findEntities(criterion, false);
			if (CollectionUtils.isEmpty(result)) {
				sqlList.add(constructInsertSql(entityVersion, messageId, type,
						locale, message));
			} else if (overwrite) {
				sqlList.add(constructUpdateSql(messageId, type, locale, message));
			}
		}
		return sqlList;
	}
	
	private String constructInsertSql(int entityVersion, String messageId,
			String type, String locale, String message) {
		// ID comes from sys_guid, REVISION starts at 0, and the creator is recorded as 'system' at
		// sysdate.
		String insertSql = "INSERT INTO CNT_SYSTEM_MESSAGE (ID, "
				+ " ENTITY_VERSION, " + " REVISION, " + " MESSAGE_ID, "
				+ "TYPE, " + " LOCALE, " + " MESSAGE, "
				+ "CREATED_ON, CREATE_USER) " + "VALUES ( "
				+ "lower(sys_guid()), " + "${entityVersion}, 0, "
				+ "'${messageId}', " + "'${type}', " + "'${locale}', "
				+ "'${message}', " + "sysdate, 'system');";
		// Only the text values are escaped; escapeSql doubles single quotes so a message such as
		// it's stays inside its literal.
		insertSql = StringUtils.replace(insertSql, "${entityVersion}",
				entityVersion + "");
		insertSql = StringUtils.replace(insertSql, "${messageId}", StringEscapeUtils.escapeSql(messageId));
		insertSql = StringUtils.replace(insertSql, "${type}", StringEscapeUtils.escapeSql(type));
		insertSql = StringUtils.replace(insertSql, "${locale}", StringEscapeUtils.escapeSql(locale));
		insertSql = StringUtils.replace(insertSql, "${message}", StringEscapeUtils.escapeSql(message));

		return insertSql;
	}

	private String constructUpdateSql(String messageId, String type,
			String locale, String message) {
		// TYPE and MESSAGE are replaced, and the update time and user are stamped the same way an
		// INSERT stamps creation.
		String updateSql = "UPDATE CNT_SYSTEM_MESSAGE SET " + "TYPE = '${type}', "
				+ "MESSAGE = '${message}', " + "UPDATED_ON = sysdate, "
				+ "UPDATE_USER = 'system' "
				+ "WHERE MESSAGE_ID = '${messageId}' AND " + "LOCALE = '${locale}';";
		updateSql = StringUtils.replace(updateSql, "${messageId}", StringEscapeUtils.escapeSql(messageId));
		updateSql = StringUtils.replace(updateSql, "${type}", StringEscapeUtils.escapeSql(type));
		updateSql = StringUtils.replace(updateSql, "${locale}", StringEscapeUtils.escapeSql(locale));
		updateSql = StringUtils.replace(updateSql, "${message}", StringEscapeUtils.escapeSql(message));

		return updateSql;
	}

}
