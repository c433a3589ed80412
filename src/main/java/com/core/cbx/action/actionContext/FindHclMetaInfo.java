/*
 * Carries a module and an HCL name as fixed inputs, plus an HclDef and an int ssl that start empty
 * and are filled through setters.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.hcl.HclDef;

public class FindHclMetaInfo extends BaseActionContext {
	private final String hclName;
	private final String module;
	private HclDef hclDef;
	/**
	 * Stays 0 until setSsl is called.
	 */
	private int ssl;

	/**
	 * The argument order is module first, then hclName.
	 */
	public FindHclMetaInfo(String module, String hclName) {
		super("system", "system", 1);
		this.hclName = hclName;
		this.module = module;
	}

	public String getHclName() {
		return hclName;
	}

	public String getModule() {
		return module;
	}

	public HclDef getHclDef() {
		return hclDef;
	}

	public void setHclDef(HclDef hclDef) {
		this.hclDef = hclDef;
	}

	public int getSsl() {
		return ssl;
	}

	public void setSsl(int ssl) {
		this.ssl = ssl;
	}
}
