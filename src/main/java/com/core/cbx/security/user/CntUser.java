/*
 * Adapts a "User" DynamicEntity into a Spring Security user and keeps the ACL rules and HCL nodes
 * for the user's current working domain. The username is loginId@domainId. The account is enabled
 * when docStatus is "active" and is non-locked unless accountLocked is true. Rules stay empty
 * until setWorkingDomainId runs. A blank id or the home domain loads the user's cached rules and
 * HCL nodes. Any other domain loads domain-group rules, and only when the user belongs to that
 * domain's worker group.
 */
package com.core.cbx.security.user;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.UserCacheDataManager;
import com.core.cbx.security.acl.AccessObjRule;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.security.acl.UserUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;

public class CntUser extends User implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final CNTLogger LOGGER = LogFactory.getLogger(CntUser.class);
	
	/**
	 * Every user gets ROLE_LOGIN_USER. ROLE_USER_SWITCHABLE is added only for users whose domain
	 * is "/", "backend" or "test", and UserSwitcher.switchUser requires that role.
	 */
	private static List<GrantedAuthority> defaultAuthorities = new ArrayList<GrantedAuthority>();
	
	private static GrantedAuthority userSwitchableAuthority;
	
	static {
		defaultAuthorities.add(new GrantedAuthorityImpl("ROLE_LOGIN_USER"));
		userSwitchableAuthority = new GrantedAuthorityImpl("ROLE_USER_SWITCHABLE");
	}
	
	private final DynamicEntity userEntity;
	
	private String workingDomainId;
	
	/**
	 * Keyed by accessObjId, and rebuilt from scratch on each domain switch.
	 */
	private final Map<String, AccessObjRule> accessObjRulesMap = new HashMap<String, AccessObjRule>();
	
	private final Collection<DynamicEntity> userHclNodes = new ArrayList<DynamicEntity>();
	
	@Deprecated
	public CntUser(DynamicEntity userEntity, List<AccessObjRule> accessObjRules) {
		this(userEntity);
	}

	public CntUser(DynamicEntity userEntity) {
		// Java requires the super call first, so these getters run even on a non-User entity
		// before the check below throws IllegalArgumentException.
		super(userEntity.getString("loginId") + "@" + userEntity.getString("domainId"), userEntity.getString("password"), 
			StringUtils.equals(userEntity.getString("docStatus", "active"), "active"), true, true, 
			BooleanUtils.isNotTrue(userEntity.getBoolean("accountLocked")), createAuthorities(userEntity));
		
		if (!StringUtils.equals("User", userEntity.getEntityName())) {
			throw new IllegalArgumentException("userEntity is not a User DynamicEntity");
		}
		
		this.userEntity = userEntity;
	}
	
	private static List<GrantedAuthority> createAuthorities(DynamicEntity userEntity) {
		// Copies the shared static list so that adding the switch role never changes it for other
		// users.
		List<GrantedAuthority> list = new ArrayList<GrantedAuthority>(defaultAuthorities);
		String userDomainId = userEntity.getDomainId();
		if ("/".equals(userDomainId) || "backend".equals(userDomainId) || "test".equals(userDomainId)) {
			list.add(userSwitchableAuthority);
		}
		return list;
	}

	public Object getAttribute(String key) {
		return userEntity.get(key);
	}
	
	public String getEmail() {
		return userEntity.getString("email");
	}
	
	public String getDomainId() {
		return userEntity.getString("domainId");
	}

	public String getWorkingDomainId() {
		// A null working domain means the user works in their home domain. For example, domainId
		// "hubA" with no switch gives "hubA".
		return workingDomainId == null ? getDomainId() : workingDomainId;
	}
	
	public void setWorkingDomainId(String workingDomainId) {
		// The field is stored even if loading the rules fails. The failure is only logged, so the
		// rule map may then be left empty.
		this.workingDomainId = workingDomainId;
		try {
			switchDomain(workingDomainId);
		}catch(DataException e) {
			LOGGER.warn("WARN", "Cannot switch domain to: "+workingDomainId);
		}
	}
	
	private void switchDomain(String domainId) throws DataException {
		LOGGER.debug("Swith " + getUsername() + "'s domain to " + domainId);
		if (StringUtils.isBlank(domainId) || StringUtils.equals(domainId, userEntity.getDomainId())) {
			loadUserAclAndHcl();
		}
		else {
			loadDomainGroupAclAndHcl(domainId);
		}
	}
	
	private void loadUserAclAndHcl() throws DataException {
		LOGGER.debug("Load User ACL and HCL");
		// Both collections are cleared first so that rules from the previous domain never linger
		// after a switch.
		accessObjRulesMap.clear();
		userHclNodes.clear();
		
		UserCacheDataManager.UserCacheRulesAndHclNodes userCacheRulesAndHclNodes =
				UserCacheDataManager.getUserCacheRulesAndHclNodes(getId());
		
		List<AccessObjRule> accessObjRules =  userCacheRulesAndHclNodes.getRules();
		if (CollectionUtils.isNotEmpty(accessObjRules)) {
			for (AccessObjRule aor : accessObjRules) {
				// If two rules share an accessObjId, the later one replaces the earlier.
				accessObjRulesMap.put(aor.accessObjId, aor);
			}
		}
	
		userHclNodes.addAll(userCacheRulesAndHclNodes.getHclNodes());
	}
	
	private void loadDomainGroupAclAndHcl(String hubDomainId) throws DataException {
		LOGGER.debug("Load Domain Group ACL and HCL");
		accessObjRulesMap.clear();
		// On this path HCL nodes stay empty, because only rules are loaded for a domain group.
		userHclNodes.clear();
		
		String domainGroupId = UserUtil.findDomainGroupId(hubDomainId, userEntity.getDomainId());
		if (domainGroupId == null) {
			LOGGER.warn("WARN","Cannot find the domain group ID for hub domain =" + hubDomainId
					+ " and external domain = " + userEntity.getDomainId() + ", no group domain ACL will be loaded");
			return;
		}
		
		// For example, hub domain "hubA" gives the group name "HUBA_WORKER".
		String workerGroup = StringUtils.upperCase(hubDomainId) + "_WORKER";
		if(!UserUtil.isGroupUser(userEntity.getDomainId(), workerGroup, userEntity.getId())) {
			LOGGER.warn("WARN","User is not the group member of " + workerGroup
					+ ", no group domain ACL will be loaded.");
			return;
		
		}
		
		AclHelper aclHelper = new AclHelper();
		DynamicEntity domainGroupEntity = DynamicEntityModel.getFullEntity("DomainGroup", domainGroupId);
		List<AccessObjRule> accessObjRules = aclHelper.getDomainGroupAccessObjRules(domainGroupEntity);
		if (CollectionUtils.isNotEmpty(accessObjRules)) {
			for (AccessObjRule aor : accessObjRules) {
				accessObjRulesMap.put(aor.accessObjId, aor);
			}
		}
	}

	public AccessObjRule getAccesObjRule(String accessObjId) throws DataException{
		// Returns null when the current domain has no rule for this id.
		return accessObjRulesMap.get(accessObjId);
	}

	public List<DynamicEntity> getUserHclNodes() {
		// Returns a copy, so callers cannot alter the cached nodes.
		return new ArrayList<DynamicEntity>(userHclNodes);
	}

	public boolean isRootDomainUser() {
		boolean isRoot = false;
		if (StringUtils.equals(getDomainId(), "/")) {
			isRoot = true;
		}
		return isRoot;
	}
	
	public String getCurrentDomainId() {
		// This is the home domain, not the working domain; use getWorkingDomainId for the domain
		// that was switched to.
		return getDomainId();
	}

	public DynamicEntity getUserEntity() {
		return userEntity;
	}

	public String getId() {
		return userEntity.getString("id");
	}
	
	@Override
    public boolean equals(Object rhs) {
		// Delegates to Spring's User, which compares usernames, i.e. loginId@domainId.
		return super.equals(rhs);
    }
	
	@Override
    public int hashCode() {
		return super.hashCode();
    }

	public Object getExtraAttribute(String key) {
		// Returns the value of the first userAttribute whose key matches, or null when none does.
		for(DynamicEntity attr:userEntity.getEntityCollection("userAttribute")) {
			if(ObjectUtils.equals(attr.getString("key"), key)) {
				return attr.getString("value");
			}
		}
		return null;
	}
	
	public String getCurrentLocale() {
		// Gives an empty string rather than null when the user has no language set.
		String locale = "";
		DynamicEntity language = userEntity.getEntity("language");
		if(language != null) {
			locale = language.getString("code");
		}
		return locale;
	}
	

	public String getDisplayUsername(){
		return userEntity.getString("userName");
	}
	
}
