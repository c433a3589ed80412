/*
 * Loads the items of a named code-list book valid at the current time, with no extra restriction.
 * It uses the requested domain, or the user's working domain when none is given. An empty book
 * name skips the lookup and yields an empty list rather than null.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadCodeListByBookName;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LoadCodeListByBookNameAction extends BaseAction<LoadCodeListByBookName>{
  
	@Override
	protected void process(LoadCodeListByBookName actionContext) throws ActionException {
		String codeListBookName = actionContext.getBookName();
		String domainId = actionContext.getDomainId();
		if(domainId == null) {
			domainId = AuthenticationUtil.getUserWorkingDomainId();
		}
		List<DynamicEntity> codelistItems = new ArrayList<DynamicEntity> ();
		if(StringUtils.isNotEmpty(codeListBookName)){
			try {
			  
                codelistItems = CodelistManager.loadCodelistItemByRestriction(codeListBookName, domainId, DateTime.now(), null, false);
		
			} catch (DataException e) {
				// Load failures become ActionException code 010045 naming the book and domain.
				throw new ActionException("010045",
	                       "Fail to load codeList with codeList book name : "+codeListBookName+", domain Id :"+domainId, e);
			}

		}
		
		actionContext.setResult("result", codelistItems);
		
	}


}
