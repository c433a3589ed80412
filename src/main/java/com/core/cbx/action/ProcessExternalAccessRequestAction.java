/*
 * Approves or rejects a pending external access request. A request whose status is not "pending"
 * only gets the result "invalid". A reject saves the request with status "rejected". An approve
 * deserializes the external party stored on the request, then reuses an external domain (either
 * passed in or found for the party) or sets up a new one. It adds that spoke domain to the hub
 * domain group for the request's owner domain and access category, registers the party-domain
 * relationship, and saves a copy of the party master record into the spoke domain. It then saves
 * the request as "approved" with the spoke domain id and whether it was new or existing. After
 * either branch, and also for any other action type, which changes nothing, the hub domain is
 * asked to send the account notification and the results "processed" and docEntity are set.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessDomain;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import org.apache.commons.lang.StringUtils;

/**
 * This class is to handle externalAccessRequest document. It can be either approve or reject a request.
 *
 */
public class ProcessExternalAccessRequestAction extends BaseAction<ProcessExternalAccessRequest> implements Transactional {

    /**
     * Stored in externalDomainType when a new spoke domain had to be set up for the approval.
     */
    private static final String NEW_EXTERNAL_DOMAIN = "new";

    /**
     * Stored in externalDomainType when the approval reused a domain passed by the caller or found
     * for the party.
     */
    private static final String EXISTING_EXTERNAL_DOMAIN = "existing";

    @Override
    protected void process(ProcessExternalAccessRequest actionContext) throws ActionException {

        final DynamicEntity externalAccessRequest = actionContext.getAccessRequest();
        // The request's owning domain acts as the hub. It is used to find the domain group, to
        // register the relationship, and to send the notification.
        final String hubDomainUUID = externalAccessRequest.getString("ownerDomainId");
        final String accessCategory = externalAccessRequest.getString("accessCategory");

        if (!isRequestValid(externalAccessRequest)) {
            actionContext.setResult("result", "invalid");
            return;
        }

        // Set right after setTempUser and cleared right after the explicit destroyTempUser. This
        // ensures the finally block only destroys a temporary user that is still in place, and
        // never a second time.
        boolean tempUserSet = false;
        try {
            if (StringUtils.equals(actionContext.getActionType(), "reject")) {
                saveRequest(externalAccessRequest, "rejected");
            } else if (StringUtils.equals(actionContext.getActionType(), "approve")) {
                // set temp user
                CntUser user = AuthenticationUtil.getUser();
                // The steps below run under a temporary user built from the current one, and it is
                // removed before the request is saved. If a step throws, it is removed by the
                // catch block (DataException) or by the finally block (any other exception).
                AuthenticationUtil.setTempUser(user);
                tempUserSet = true;
                final DynamicEntity externalParty = retrieveExternalParty(externalAccessRequest);
                // A domain supplied on the action context takes precedence over a lookup by party.
                // When neither gives one, a new domain is set up.
                final DynamicEntity existingExternalDomain = retrieveExistingExternalDomain(actionContext.getExternalDomain(), accessCategory,
                        externalParty);
                final ExternalAccessDomain externalAccessDomain = setupExternalAccessDomain(accessCategory, externalParty,
                        existingExternalDomain);
                final DynamicEntity spokeDomain = externalAccessDomain.getDomain();
                // Throws DataException when no group matches. At that point the spoke domain has
                // already been obtained or set up.
                final DynamicEntity hubDomainGroup = getHubDomainGroup(accessCategory, hubDomainUUID);

                // Add the external domain to the hub domain group
                ExternalAccessModel.addDomainToGroup(spokeDomain, hubDomainGroup);

                // Create partyDomainRelationship
                ExternalAccessModel.registerPartyDomainRelationship(hubDomainUUID, spokeDomain.getId(), externalParty);

                // Send party master record copy from hubDomain to spoke domain
                sendMasterRecordCopy(externalParty, spokeDomain.getId());

                AuthenticationUtil.destroyTempUser();
                // The flag is cleared immediately, so the finally block does not destroy the
                // temporary user again.
                tempUserSet = false;

                this.setApprovedRequestFields(externalAccessRequest, externalAccessDomain, existingExternalDomain);
                this.saveRequest(externalAccessRequest, "approved");

                actionContext.setExternalAccessDomain(externalAccessDomain);
            }
            // Let hub domain create the notification doc
            ExternalAccessModel.sendAccountNotification(hubDomainUUID, externalAccessRequest);
            // Set the external access request code
            actionContext.setResult("result", "processed");
            // The updated request entity is returned so the caller sees the new status and fields.
            actionContext.setResult("docEntity", externalAccessRequest);
        } catch (DataException e) {
            // Before the DataException is converted by the handler and rethrown, any active system
            // temporary login is logged out. The finally block still runs afterwards.
            if (AuthenticationUtil.isSystemTempLogin()) {
                AuthenticationUtil.systemTempLogout();
            }
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        } finally {
            if (tempUserSet) {
                AuthenticationUtil.destroyTempUser();
            }
        }
    }

    private boolean isRequestValid(DynamicEntity externalAccessRequest) {
        // Only the exact status "pending" is valid. A null, blank or different status makes the
        // request invalid, and a status that is not a String makes the cast throw.
        return StringUtils.equals((String) externalAccessRequest.get("status"), "pending");
    }

    private ExternalAccessDomain setupExternalAccessDomain(final String accessCategory, final DynamicEntity externalParty,
            final DynamicEntity existingExternalDomain) throws DataException {
        // Wraps an existing domain directly. Otherwise ExternalAccessModel.setupNewDomain creates
        // one for the access category and party.
        ExternalAccessDomain externalAccessDomain = null;
        if (existingExternalDomain != null) {
            externalAccessDomain = new ExternalAccessDomain(existingExternalDomain);
        } else {
            externalAccessDomain = ExternalAccessModel.setupNewDomain(accessCategory, externalParty);
        }

        return externalAccessDomain;
    }

    private DynamicEntity retrieveExternalParty(DynamicEntity externalAccessRequest) throws DataException {
        final SerializedEntity serializedEntity = new SerializedEntity();
        // The party is carried on the request as serialized bytes in externalPartyObject and
        // rebuilt into a DynamicEntity here.
        serializedEntity.setSerializedContent(externalAccessRequest.getByteArray("externalPartyObject"));

        return SerializationManager.deserialize(serializedEntity);
    }

    private DynamicEntity retrieveExistingExternalDomain(final DynamicEntity inputDomain, final String accessCategory,
            final DynamicEntity externalParty) throws DataException {
        DynamicEntity externalDomain = null;
        // Check if the external domain already passed by the ui.
        if (inputDomain != null) {
            externalDomain = inputDomain;
        } else {
            // Returns null when the party has no domain yet, which leads setupExternalAccessDomain
            // to create one.
            externalDomain = ExternalAccessModel.getExternalDomain(externalParty);
            if (externalDomain != null) {
                logger.info("Domain: " + externalDomain.getDomainId() + " has already existed. Use the existing domain to continue the process.");
            }
        }

        return externalDomain;
    }

    private DynamicEntity getHubDomainGroup(final String accessCategory, final String hubDomainUUID)
            throws DataException {
        DynamicEntity hubDomainGroup = null;
        // The group must match both the hub's owner domain and the request's access category.
        final Criterion criterion = new Criterion("DomainGroup");
        criterion.addRestriction(Restriction.eq("ownerDomain", hubDomainUUID));
        criterion.addRestriction(Restriction.eq("category", accessCategory));
        hubDomainGroup = DynamicEntityModel.findUniqueBy(criterion, true);
        if (hubDomainGroup == null) {
            throw new DataException(null, "hub domain group not found. Hub domain ID: " + hubDomainUUID + "; Access categroy: " + accessCategory);
        }

        return hubDomainGroup;
    }

    private void setApprovedRequestFields(DynamicEntity externalAccessRequest, final ExternalAccessDomain externalAccessDomain,
            final DynamicEntity existingExternalDomain) {
        final DynamicEntity spokeDomain = externalAccessDomain.getDomain();
        externalAccessRequest.put("externalDomainId", spokeDomain.getId());
        // "existing" covers both a domain passed by the caller and one found for the party,
        // because both arrive here as a non-null existingExternalDomain.
        if (existingExternalDomain != null) {
            externalAccessRequest.put("externalDomainType", EXISTING_EXTERNAL_DOMAIN);
        } else {
            externalAccessRequest.put("externalDomainType", NEW_EXTERNAL_DOMAIN);
        }
    }

    private void saveRequest(DynamicEntity externalAccessRequest, String status) throws DataException {
        // Both the domain id and the hub domain id are set to "/" before every save, together with
        // the new status and the updatedOn timestamp.
        externalAccessRequest.setDomainId("/");
        externalAccessRequest.setHubDomainId("/");
        externalAccessRequest.put("status", status);
        externalAccessRequest.put("updatedOn", DateTime.now());
        DynamicEntityModel.saveEntity(externalAccessRequest);
    }

    private void sendMasterRecordCopy(final DynamicEntity masterRecord, final String spokeDomainId)
            throws DataException {
        // Send party master record copy from hubDomain to spoke domain
        final DynamicEntity copy = ExternalAccessModel.copyMasterRecordForExternalDomain(masterRecord, spokeDomainId);
        // The copy is built by ExternalAccessModel for the spoke domain id and saved as its own
        // entity.
        DynamicEntityModel.saveEntity(copy);
    }

}
