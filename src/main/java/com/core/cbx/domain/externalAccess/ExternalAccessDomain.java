package com.core.cbx.domain.externalAccess;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects every entity built for one external access domain so they can be saved together. The
 * list fields start empty, so callers can add to them without a null check. The domain is whatever
 * the constructor was given, and userAcsRule stays null until it is set.
 */
public class ExternalAccessDomain {
	private DynamicEntity domain;
	private List<DynamicEntity> domainGroups = new ArrayList<DynamicEntity>();
	private List<DynamicEntity> roles = new ArrayList<DynamicEntity>();
	private List<DynamicEntity> userGroups = new ArrayList<DynamicEntity>();
	private List<DynamicEntity> users = new ArrayList<DynamicEntity>();
	private DynamicEntity userAcsRule;
	private List<DynamicEntity> conditions = new ArrayList<DynamicEntity>();
	private List<DynamicEntity> accessObjects = new ArrayList<DynamicEntity>();
	private List<DynamicEntity> ruleActions = new ArrayList<DynamicEntity>();
	
	/**
	 * Constructor
	 * 
	 * @param domain the domain entity
	 */
	public ExternalAccessDomain(DynamicEntity domain) {
		this.domain = domain;
	}

	/**
	 * @return Returns the domain.
	 */
	public DynamicEntity getDomain() {
		return domain;
	}

	/**
	 * @param domain The domain to set.
	 */
	public void setDomain(DynamicEntity domain) {
		this.domain = domain;
	}

	/**
	 * @return Returns the domainGroups.
	 */
	public List<DynamicEntity> getDomainGroups() {
		// Returns the field itself, not a copy, so adding to the returned list changes what gets
		// saved. The same holds for every list getter here.
		return domainGroups;
	}

	/**
	 * @param domainGroups The domainGroups to set.
	 */
	public void setDomainGroups(List<DynamicEntity> domainGroups) {
		// Stores the given list as is, so later changes by the caller show up here. Passing null
		// makes the getter return null. The other list setters behave the same way.
		this.domainGroups = domainGroups;
	}

	/**
	 * @return Returns the roles.
	 */
	public List<DynamicEntity> getRoles() {
		return roles;
	}

	/**
	 * @param roles The roles to set.
	 */
	public void setRoles(List<DynamicEntity> roles) {
		this.roles = roles;
	}

	/**
	 * @return Returns the conditions.
	 */
	public List<DynamicEntity> getConditions() {
		return conditions;
	}

	/**
	 * @param conditions The conditions to set.
	 */
	public void setConditions(List<DynamicEntity> conditions) {
		this.conditions = conditions;
	}

	/**
	 * @return Returns the userGroups.
	 */
	public List<DynamicEntity> getUserGroups() {
		return userGroups;
	}

	/**
	 * @param userGroups The userGroups to set.
	 */
	public void setUserGroups(List<DynamicEntity> userGroups) {
		this.userGroups = userGroups;
	}

	/**
	 * @return Returns the users.
	 */
	public List<DynamicEntity> getUsers() {
		return users;
	}

	/**
	 * @param users The users to set.
	 */
	public void setUsers(List<DynamicEntity> users) {
		this.users = users;
	}

	/**
	 * @return Returns the userAcsRule.
	 */
	public DynamicEntity getUserAcsRule() {
		return userAcsRule;
	}

	/**
	 * @param userAcsRule The userAcsRule to set.
	 */
	public void setUserAcsRule(DynamicEntity userAcsRule) {
		this.userAcsRule = userAcsRule;
	}

	/**
	 * @return Returns the accessObjects.
	 */
	public List<DynamicEntity> getAccessObjects() {
		return accessObjects;
	}

	/**
	 * @param accessObjects The accessObjects to set.
	 */
	public void setAccessObjects(List<DynamicEntity> accessObjects) {
		this.accessObjects = accessObjects;
	}

	/**
	 * @return Returns the ruleActions.
	 */
	public List<DynamicEntity> getRuleActions() {
		return ruleActions;
	}

	/**
	 * @param ruleActions The ruleActions to set.
	 */
	public void setRuleActions(List<DynamicEntity> ruleActions) {
		this.ruleActions = ruleActions;
	}

}
