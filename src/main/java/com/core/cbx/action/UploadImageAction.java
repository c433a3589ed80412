/*
 * Turns an upload request into an Image entity, either the one the context already carries or a
 * new one stamped with the current user's domain, identity and creation time. Only non-null image
 * fields from the context are copied onto it. The finished entity is placed in the context result
 * under "docEntity"; this method does not save it. A DataException raised while building the
 * entity becomes an ActionException with code "010052".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UploadImage;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

public class UploadImageAction extends BaseAction<UploadImage> implements Transactional {

	@Override
	protected void process(UploadImage actionContext) throws ActionException {
		try {
			DynamicEntity imageEntity = actionContext.getImageEntity();
			// A new entity is built only when the context has none, so an existing image keeps its
			// own creator fields and revision. A fresh one starts at revision 1.
			if(imageEntity == null){
				imageEntity = DynamicEntityModel.createDynamicEntity("Image");
				imageEntity.put("domainId", AuthenticationUtil.getUser().getDomainId());
				imageEntity.put("createUser", AuthenticationUtil.getUser().getUsername());
				imageEntity.put("createUserName", AuthenticationUtil.getUser().getDisplayUsername());
				DateTime now = DateTime.now();
				imageEntity.put("createdOn", now);
				imageEntity.setRevision(1L);
			}
			// Each field is copied only when non-null, so a request that leaves a field out keeps
			// the entity's current value instead of clearing it.
			if(actionContext.getOriginal() != null){
				imageEntity.put("original", actionContext.getOriginal());
			}
			if(actionContext.getPropFormat() != null){
				imageEntity.put("propFormat", actionContext.getPropFormat());
			}
			if(actionContext.getWithMarkUp() != null){
				imageEntity.put("withMarkUp", actionContext.getWithMarkUp());
			}
			actionContext.setResult("docEntity", imageEntity);

		} catch (DataException e) {
			throw new ActionException("010052", "Fail to upload image", e);
		}
	}

}
