package com.core.cbx.domain.delivery;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

public interface DocumentExtractor {

	/*
	 * When you are sending a document, then you need to know the recipients list
	 * first.
	 * 
	 * Returns empty list if there is no recipient in the document
	 */
	List<String> getRecipientList(DynamicEntity doc) throws SystemException;

}
