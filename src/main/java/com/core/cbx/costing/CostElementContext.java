/*
 * Bundles the cost sheet, the element being calculated and the source document for the calculation
 * filters; the references are fixed at construction, and CostCalculator makes a new context per
 * element.
 */
package com.core.cbx.costing;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * context for single cost element calculation
 * 
 */
public class CostElementContext {

	private final DynamicEntity costSheet;
	private final DynamicEntity costElement;
	private final DynamicEntity doc;

	public CostElementContext(final DynamicEntity costSheet, final DynamicEntity costElement, DynamicEntity doc) {
		this.costSheet = costSheet;
		this.costElement = costElement;
		this.doc = doc;
	}

	public DynamicEntity getCostSheet() {
		return costSheet;
	}

	public DynamicEntity getCostElement() {
		return costElement;
	}

	public DynamicEntity getDoc() {
		return doc;
	}

}
