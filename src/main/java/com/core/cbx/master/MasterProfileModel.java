package com.core.cbx.master;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is util model for all master data
 *
 */
public final class MasterProfileModel {

	// local master entity type, default type
	public static final int TYPE_MASTER_ENTITY = 0;
	// master profile type, profile data updated from external master entity
	public static final int TYPE_MASTER_PROFILE = 1;
	// external master entity type, will send update data to master profile
	public static final int TYPE_MASTER_UPDATE = 2;

	/* Target notification profile name */
	public static final String SYS_NOTIFICATION_PROFILE_RECEIVE_MASTER = "System Notification - Receive Master Update";
	/**
	 * Name prefix used to mark updates made by the system.
	 */
	public static final String PREFIX_SYS_UPDATE = "[sys_update]_";
	/* system configuration key */
	public static final String SYSTEM_EXTERNAL_CATEGORY = "system.external.category";
	/**
	 * Name of the query that listOwnerDomains runs.
	 */
	public static final String LIST_OWNER_DOMAINS = "listOwnerDomains";
	public static final String MASTER_PROFILE_TYPE = "masterProfileType";
	/* Profile property key */
	public static final String PTY_PROFILE_TYPE = "profileType";
	public static final String PTY_IS_EXTERNAL_UPDATED_MODE = "isExternalUpdatedMode";

	public static final String POSTFIX_CODE = "Code";

	/**
	 * Mapper for entity and master profile type
	 */
	public final static Map<String, String> MASTER_PROFILE_TYPE_MAPPER = new HashMap<String, String>() {

		private static final long serialVersionUID = 1L;

		{
			// Maps entity name to profile type; only these four entity names have a type, so any
			// other name maps to null.
			put("Cust", "Customer");
			put("Forwarder", "Forwarder");
			put("Vendor", "Vendor");
			put("Fact", "Factory");
		}
	};

	private MasterProfileModel() {

	}

	/**
	 * Check if specified entity is a master data entity
	 * 
	 * @param doc
	 * @return
	 */
	public static boolean isMasterEntity(DynamicEntity doc) {
		// Plain substring test on the configured value: when the setting is absent,
		// StringUtils.contains on null gives false.
		String externalCategoryValue = SystemConfigManager.getInstance()
				.getConfigValue(SYSTEM_EXTERNAL_CATEGORY);
		String category = ExternalAccessModel.resolveToAccessCategory(doc.getEntityName());
		return StringUtils.contains(externalCategoryValue, category);
	}

	public static boolean isSystemMasterEntity(DynamicEntity doc) {
		// Same test as isMasterEntity, but an absent setting defaults to "/", so the result
		// depends on whether the category contains "/".
		String externalCategoryValue = SystemConfigManager.getInstance()
				.getConfigValue(SYSTEM_EXTERNAL_CATEGORY, "/");
		String category = ExternalAccessModel.resolveToAccessCategory(doc.getEntityName());
		return StringUtils.contains(externalCategoryValue, category);
	}
	
	/**
	 * Get master profile type
	 * 
	 * @param doc
	 * @return
	 */
	public static String getMasterProfileType(DynamicEntity doc) {
		if (doc == null) {
			// A null doc gives "", but a doc whose entity name is not in the mapper gives null, so
			// callers must handle both.
			return "";
		}
		return MASTER_PROFILE_TYPE_MAPPER.get(doc.getEntityName());
	}

	public static List<String> listOwnerDomains(String category, String memberDomainId)
			throws DataException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberDomain", memberDomainId);
		params.put("category", category);
		// The query is given the member domain and the category, and each result row contributes
		// its ownerDomain.
		List<DynamicEntity> result = DynamicEntityModel.findByQuery(LIST_OWNER_DOMAINS, params);
		List<String> ownerDomainIds = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(result)) {
			for (DynamicEntity entity : result) {
				ownerDomainIds.add(entity.getString("ownerDomain"));
			}
		}
		// Never null; an empty or null query result gives an empty list.
		return ownerDomainIds;
	}
}
