package com.core.cbx.security.condition;

/**
 * Holds the identity of a condition (id, name and domain); subclasses decide how it is matched.
 *
 */
public abstract class BaseCondition implements Condition {

	/**
	 * All three values stay null until set, and the setters accept any value, including null.
	 */
	private String id;

	private String name;

	private String domainId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
}
