/*
 * Picks the working (hub) domain as the only recipient when the user's current domain differs from
 * it, and no recipient otherwise.
 */
package com.core.cbx.domain.delivery.impl;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.DocumentExtractor;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * recipient extractor replying to the working (hub) domain
 *
 * @see DocumentExtractor
 */
public class DocumentExtractorImplReplyToHub implements DocumentExtractor {

    public DocumentExtractorImplReplyToHub() {}

    @Override
    public List<String> getRecipientList(DynamicEntity document)
        throws SystemException {

        List<String> recipientList = new ArrayList<>();
        String workingDomainId = AuthenticationUtil.getUserWorkingDomainId();
        String currentDomainId = AuthenticationUtil.getUserCurrentDomainId();

        // The comparison is null-safe, so two nulls count as equal and give an empty list. For
        // example, working H and current S give [H], while H and H give [].
        if (!StringUtils.equals(workingDomainId, currentDomainId)) {
            recipientList.add(workingDomainId);
        }

        return recipientList;
    }

}
