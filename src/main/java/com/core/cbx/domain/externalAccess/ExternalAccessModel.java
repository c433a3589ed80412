package com.core.cbx.domain.externalAccess;

import com.core.cbx.action.constants.ExternalAccessConstants;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.notification.NotificationModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Services of external access: external parties (vendors, customers, factories, forwarders) of a
 * hub domain get a spoke domain of their own, which joins the hub's domain group of the party's
 * access category.
 */
public final class ExternalAccessModel {

    /** Notification profile of the hub domain told about a processed access request. */
    public static final String SYS_NOTIFICATION_PROFILE_EXTERNAL_ACCESS = "System Notification - External Access Request";

    private static final String ENTITY_DOMAIN = "Domain";

    private static final String ENTITY_DOMAIN_MASTER_MAPPING = "DomainMasterMapping";

    private static final CNTLogger LOGGER = LogFactory.getLogger(ExternalAccessModel.class);

    private ExternalAccessModel() {
    }

    /**
     * The access category of a party entity: the entity name in lower camel case, plural, e.g.
     * "Vendor" gives "vendors" and "Cust" gives "custs".
     *
     * @param entityName party entity name
     * @return access category
     */
    public static String resolveToAccessCategory(String entityName) {
        // No plural rules apply: "Category" gives "categorys", and a null name gives "nulls".
        return StringUtils.uncapitalize(entityName) + "s";
    }

    /**
     * Create and save a new spoke domain for an external party, with its administrator role,
     * administrator group, users made from the party's contacts and user access rule, and the hub's
     * code lists copied into it.
     *
     * @param accessCategory access category of the party
     * @param externalParty the external party (master record of the hub domain)
     * @return the new domain and the entities created for it
     * @throws DataException if an entity cannot be created or saved
     */
    public static ExternalAccessDomain setupNewDomain(String accessCategory, DynamicEntity externalParty)
            throws DataException {
        DynamicEntity spokeDomain = ExternalAccessDomainHelper.createDomain(accessCategory, externalParty);
        ExternalAccessDomain externalAccessDomain = new ExternalAccessDomain(spokeDomain);

        // Role and group are created before the users, which are set up with both.
        DynamicEntity adminRole = ExternalAccessDomainHelper.createRole(spokeDomain,
                ExternalAccessDomainHelper.ADMIN_ROLE_NAME);
        externalAccessDomain.getRoles().add(adminRole);

        DynamicEntity adminGroup = ExternalAccessDomainHelper.createUserGroup(spokeDomain.getId(),
                ExternalAccessDomainHelper.ADMIN_GROUP_NAME);
        externalAccessDomain.getUserGroups().add(adminGroup);

        externalAccessDomain.getUsers().addAll(
                ExternalAccessDomainHelper.setupUsers(spokeDomain, externalParty, adminGroup, adminRole));
        externalAccessDomain.setUserAcsRule(ExternalAccessDomainHelper.createUserAcsRule(spokeDomain));

        // Everything is saved before the code lists are cloned; a failed save throws, so nothing
        // is copied into an unsaved domain.
        ExternalAccessDomainHelper.saveExternalAccessDomain(externalAccessDomain);
        ExternalAccessDomainHelper.cloneCodelist(externalParty.getDomainId(), spokeDomain.getId());
        LOGGER.info("Set up new external domain " + spokeDomain.getId() + " for " + externalParty.getEntityName()
                + " " + externalParty.getId());
        return externalAccessDomain;
    }

    /**
     * The spoke domain already registered for an external party.
     *
     * @param externalParty the external party
     * @return the domain, or null if the party has none
     * @throws DataException if the lookup fails
     */
    public static DynamicEntity getExternalDomain(DynamicEntity externalParty) throws DataException {
        Criterion criterion = new Criterion(ENTITY_DOMAIN_MASTER_MAPPING);
        criterion.addRestriction(Restriction.eq("externalPartyId", externalParty.getId()));
        criterion.addRestriction(Restriction.eq("externalPartyType", externalParty.getEntityName()));
        // Mappings with an empty domain id, or whose domain no longer loads, are skipped; the
        // first one whose domain loads wins.
        for (DynamicEntity mapping : DynamicEntityModel.findEntities(criterion, false)) {
            String externalDomainId = mapping.getString("externalDomainId");
            if (StringUtils.isNotEmpty(externalDomainId)) {
                DynamicEntity domain = DynamicEntityModel.getFullEntity(ENTITY_DOMAIN, externalDomainId);
                if (domain != null) {
                    return domain;
                }
            }
        }
        return null;
    }

    /**
     * Add a domain to a domain group as a member and save the group; a domain already in the group
     * is not added again.
     *
     * @param domain the member domain
     * @param domainGroup the domain group
     * @throws DataException if the group cannot be saved
     */
    public static void addDomainToGroup(DynamicEntity domain, DynamicEntity domainGroup) throws DataException {
        Collection<DynamicEntity> members = domainGroup.getEntityCollection("domainGroupMember");
        // A group without a member list gets one put on it, so the new member is saved with the
        // group.
        if (members == null) {
            members = new ArrayList<DynamicEntity>();
            domainGroup.put("domainGroupMember", members);
        }
        for (DynamicEntity member : members) {
            // Matching is by member domain id only; StringUtils.equals treats two nulls as equal.
            if (StringUtils.equals(member.getString("memberDomain"), domain.getId())) {
                LOGGER.debug("Domain " + domain.getId() + " is already in domain group " + domainGroup.getId());
                // Returns without saving, so this call writes no other unsaved changes on the
                // group.
                return;
            }
        }
        DynamicEntity member = DynamicEntityModel.createDynamicEntity("DomainGroupMember");
        // The member belongs to the group's domain and hub, not to the domain being added.
        member.setDomainId(domainGroup.getDomainId());
        member.setHubDomainId(domainGroup.getHubDomainId());
        member.put("domainGroupId", domainGroup.getId());
        member.put("memberDomain", domain.getId());
        members.add(member);
        // The member is saved through the group's collection, not on its own.
        DynamicEntityModel.saveEntity(domainGroup);
        LOGGER.debug("Added domain " + domain.getId() + " to domain group " + domainGroup.getId());
    }

    /**
     * Record that an external party of the hub domain is served by a spoke domain.
     *
     * @param hubDomainId the hub (owner) domain id
     * @param spokeDomainId the spoke (external) domain id
     * @param externalParty the external party
     * @throws DataException if the mapping cannot be saved
     */
    public static void registerPartyDomainRelationship(String hubDomainId, String spokeDomainId,
            DynamicEntity externalParty) throws DataException {
        DynamicEntity mapping = DynamicEntityModel.createDynamicEntity(ENTITY_DOMAIN_MASTER_MAPPING);
        // The mapping always lives in the root domain, whichever hub it records; the hub is kept
        // in ownerDomainId.
        mapping.setDomainId(ExternalAccessDomainHelper.ROOT_DOMAIN_ID);
        mapping.setHubDomainId(ExternalAccessDomainHelper.ROOT_DOMAIN_ID);
        mapping.put("ownerDomainId", hubDomainId);
        mapping.put("externalDomainId", spokeDomainId);
        mapping.put("externalPartyId", externalParty.getId());
        mapping.put("externalPartyType", externalParty.getEntityName());
        mapping.put("status", "new");
        DynamicEntityModel.saveEntity(mapping);
    }

    /**
     * A copy of a hub master record for the spoke domain, marked as an external domain profile;
     * its child records move to the spoke domain with it. The copy is not saved.
     *
     * @param masterRecord the master record of the hub domain
     * @param spokeDomainId the spoke domain id
     * @return the copy
     * @throws DataException if the record cannot be copied
     */
    public static DynamicEntity copyMasterRecordForExternalDomain(DynamicEntity masterRecord, String spokeDomainId)
            throws DataException {
        DynamicEntity copy = masterRecord.copy();
        // A new id keeps the copy from overwriting the hub record when it is saved.
        copy.setId(UUIDGenerator.getUUID());
        copy.setDomainId(spokeDomainId);
        copy.setHubDomainId(spokeDomainId);
        copy.put(ExternalAccessConstants.Master.PROFILE_TYPE, ExternalAccessConstants.Master.EXTERNAL_DOMAIN_PROFILE);
        // Only entities directly inside collection values are moved. An entity held as a plain
        // field value, or nested further down, keeps its domain.
        for (Object value : copy.values()) {
            if (value instanceof Collection) {
                for (Object child : (Collection<?>) value) {
                    if (child instanceof DynamicEntity) {
                        ((DynamicEntity) child).setDomainId(spokeDomainId);
                        ((DynamicEntity) child).setHubDomainId(spokeDomainId);
                    }
                }
            }
        }
        return copy;
    }

    /**
     * Tell the hub domain about a processed access request, when it has the notification profile.
     *
     * @param hubDomainId the hub domain id
     * @param externalAccessRequest the access request
     * @throws DataException if the notification cannot be sent
     */
    public static void sendAccountNotification(String hubDomainId, DynamicEntity externalAccessRequest)
            throws DataException {
        Criterion criterion = new Criterion("NotificationProfile");
        criterion.addRestriction(Restriction.eq("domainId", hubDomainId));
        criterion.addRestriction(Restriction.eq("profileName", SYS_NOTIFICATION_PROFILE_EXTERNAL_ACCESS));
        DynamicEntity profile = DynamicEntityModel.findUniqueBy(criterion, false);
        // A hub without the profile is not an error; processing goes on without a notification.
        if (profile == null) {
            LOGGER.info("No notification profile '" + SYS_NOTIFICATION_PROFILE_EXTERNAL_ACCESS + "' in domain "
                    + hubDomainId + ", no notification sent.");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // Both domain ids name the hub, so the notification is sent in the hub domain.
        params.put("domainId", hubDomainId);
        params.put("hubDomainId", hubDomainId);
        NotificationModel.sendNotification(profile.getId(), externalAccessRequest, params);
    }
}
