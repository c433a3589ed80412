/*
 * Holds an image entity plus three related entities (original, propFormat and withMarkUp), each
 * set separately and null until then. No reference info is returned.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

public class UploadImage extends BaseActionContext {

	private DynamicEntity original;
	private DynamicEntity propFormat;
	private DynamicEntity withMarkUp;
	private DynamicEntity imageEntity;

	/**
	 * Passes the image entity to the base constructor as well as keeping it in this class's own
	 * field.
	 */
	public UploadImage(DynamicEntity imageEntity) {
		super("system", "system", 1, imageEntity);
		this.imageEntity = imageEntity;
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}

	public DynamicEntity getOriginal() {
		return original;
	}

	public void setOriginal(DynamicEntity original) {
		this.original = original;
	}

	public DynamicEntity getPropFormat() {
		return propFormat;
	}

	public void setPropFormat(DynamicEntity propFormat) {
		this.propFormat = propFormat;
	}

	public DynamicEntity getWithMarkUp() {
		return withMarkUp;
	}

	public void setWithMarkUp(DynamicEntity withMarkUp) {
		this.withMarkUp = withMarkUp;
	}

	public DynamicEntity getImageEntity() {
		return imageEntity;
	}

	/**
	 * Replaces only this field; the value given to the base constructor stays as it was at
	 * construction.
	 */
	public void setImageEntity(DynamicEntity imageEntity) {
		this.imageEntity = imageEntity;
	}

}
