/*
 * Finds the recipient domains of a master entity. It rejects any non-master entity, maps the
 * entity name to an access category and lists the owner domains for that category and the entity's
 * own domain.
 */
package com.core.cbx.domain.delivery.impl;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.DocumentExtractor;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;
import com.core.cbx.master.MasterProfileModel;

import java.util.List;

/**
 * master entity document recipient extractor
 *
 * @see DocumentExtractor
 */
public class DocumentExtractorImplMaster implements DocumentExtractor {

    @Override
    public List<String> getRecipientList(DynamicEntity document)
        throws SystemException {

        String docEntityName = document.getEntityName();

        // Only master entities can be sent.
        if (!MasterProfileModel.isMasterEntity(document)) {
            // Built with a null id and a message naming the entity and its id.
            throw new SystemException(null, "The entity is not belongs to master entities. docEntityName = ["
                    + docEntityName + "], docId = [" + document.getId() + "]");
        }

        String category = ExternalAccessModel.resolveToAccessCategory(docEntityName);
        return MasterProfileModel.listOwnerDomains(category, document.getDomainId());
    }

}
