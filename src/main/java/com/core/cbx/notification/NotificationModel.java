package com.core.cbx.notification;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.notification.constants.NotificationConstants;
import com.core.cbx.notification.resolver.RefDocResolver;
import com.core.cbx.notification.resolver.RefDocResolverImpl;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.security.user.CntUser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * Creates notifications from notification profiles: the profile's subject and content templates
 * are filled with the document and the given parameters, the recipients are resolved, a
 * Notification document is saved, and its email is queued as an EMAILNOTIFICATION command.
 */
public final class NotificationModel {

    /** Package and name prefix of the reference document resolvers, followed by the entity name. */
    private static final String RESOLVER_CLASS_PREFIX = "com.core.cbx.notification.resolver.RefDocResolverImpl";

    /** Separators of the addresses in the profile's email fields. */
    private static final String EMAIL_SEPARATORS = ",; ";

    /** Parameter with a list of user entities to notify. */
    private static final String PARAM_USER_RECIPIENTS = "userRecipients";

    /** Parameter with an email address (or addresses) to notify. */
    private static final String PARAM_TO_EMAIL = "toEmail";

    private static final String PARAM_DOMAIN_ID = "domainId";

    private static final String PARAM_HUB_DOMAIN_ID = "hubDomainId";

    private static final CNTLogger LOGGER = LogFactory.getLogger(NotificationModel.class);

    /**
     * One configuration shared by all calls. The templates are parsed again on every call, since
     * they are built from text.
     */
    private static final Configuration FREEMARKER_CONFIG = new Configuration(Configuration.VERSION_2_3_32);

    private NotificationModel() {
    }

    /**
     * Send a notification of the given profile for a document.
     *
     * @param profileId the notification profile id
     * @param doc the document the notification is about
     * @param params extra template parameters; "userRecipients" and "toEmail" add recipients,
     *        "domainId" and "hubDomainId" choose the domain of the notification
     * @throws DataException if the profile cannot be found or the notification cannot be saved
     */
    public static void sendNotification(String profileId, DynamicEntity doc, Map<String, Object> params)
            throws DataException {
        // With no user and no requesting document, recipients come only from the profile and the
        // parameters.
        sendNotification(profileId, doc, null, null, params, null);
    }

    /**
     * Send a notification of the given profile for a document on behalf of a user, who also
     * receives it.
     *
     * @param profileId the notification profile id
     * @param doc the document the notification is about
     * @param reqEntityName entity name of the requesting document, may be null
     * @param reqDocId id of the requesting document, may be null
     * @param params extra template parameters
     * @param user the user the notification is sent to, null for none
     * @throws DataException if the profile cannot be found or the notification cannot be saved
     */
    public static void sendNotification(String profileId, DynamicEntity doc, String reqEntityName, String reqDocId,
            Map<String, Object> params, CntUser user) throws DataException {
        DynamicEntity profile = DynamicEntityModel.getFullEntity("NotificationProfile", profileId);
        if (profile == null) {
            // No error id is given here.
            throw new DataException(null, "Cannot find notification profile: " + profileId);
        }

        List<DynamicEntity> refDocs = resolveRefDocs(doc);

        Map<String, Object> model = new HashMap<String, Object>();
        if (params != null) {
            // Parameters go in first, so doc, refDocs, refDoc, profile and user replace parameters
            // with the same names.
            model.putAll(params);
        }
        model.put("doc", doc);
        model.put("refDocs", refDocs);
        // Falls back to doc when the resolver finds nothing. With a null doc, refDocs is empty and
        // refDoc is null.
        model.put("refDoc", refDocs.isEmpty() ? doc : refDocs.get(0));
        model.put("profile", profile);
        if (user != null) {
            model.put("user", user.getUserEntity());
        }

        DynamicEntity notification = DynamicEntityModel.createDynamicEntity("Notification");
        // The domain comes from the parameter first, then the user, then the document, then the
        // current login.
        String domainId = getDomainId(params, PARAM_DOMAIN_ID, user, doc);
        notification.setDomainId(domainId);
        // A missing or empty hubDomainId falls back to the domain chosen above.
        notification.setHubDomainId(StringUtils.defaultIfEmpty(
                ObjectUtils.toString(params == null ? null : params.get(PARAM_HUB_DOMAIN_ID), null), domainId));
        // The name only labels the template in error messages. Subject and content are parsed
        // separately.
        notification.put("subject", processTemplate(profile.getId() + ".subject", profile.getString("subject"), model));
        notification.put("content", processTemplate(profile.getId() + ".content", profile.getString("content"), model));
        // A missing flag on the profile is taken as false.
        notification.put("emailEnabled", profile.getBoolean("emailEnabled", Boolean.FALSE));
        notification.put("inboxEnabled", profile.getBoolean("inboxEnabled", Boolean.FALSE));
        notification.put("priority", profile.get("priority"));
        notification.put("emailSentStatus", NotificationConstants.EMAIL_SENT_STATUS_PENDING);
        notification.put("deleted", NotificationConstants.DELETED_FALSE);
        notification.put("sentOn", DateTime.now());
        notification.put("reqEntityName", reqEntityName);
        notification.put("reqDocId", reqDocId);
        if (doc != null) {
            notification.put("refEntityName", doc.getEntityName());
            notification.put("refDocId", doc.getId());
            notification.put("refDocRefNo", doc.get("refNo"));
        }

        notification.put("notificationRefDocs", createRefDocs(refDocs));
        notification.put("notificationToUsers", createToUsers(profile, params, user));
        notification.put("notificationToEmails", createToEmails(profile, params));

        // Saved before queueing, because the command refers to the notification by its id.
        DynamicEntityModel.saveEntity(notification);
        LOGGER.debug("Created notification " + notification.getId() + " of profile " + profile.getString("profileName"));

        if (notification.getBoolean("emailEnabled", Boolean.FALSE)) {
            sendEmailCommand(notification);
        }
    }

    private static String getDomainId(Map<String, Object> params, String key, CntUser user, DynamicEntity doc) {
        String domainId = ObjectUtils.toString(params == null ? null : params.get(key), null);
        if (StringUtils.isEmpty(domainId) && user != null) {
            domainId = user.getDomainId();
        }
        if (StringUtils.isEmpty(domainId) && doc != null) {
            domainId = doc.getDomainId();
        }
        if (StringUtils.isEmpty(domainId)) {
            domainId = AuthenticationUtil.getUserCurrentDomainId();
        }
        return domainId;
    }

    /**
     * The reference documents by the resolver of the document's entity, e.g. RefDocResolverImplCpmTask
     * for CpmTask; entities without one refer to themselves.
     */
    private static List<DynamicEntity> resolveRefDocs(DynamicEntity doc) throws DataException {
        if (doc == null) {
            return new ArrayList<DynamicEntity>();
        }
        RefDocResolver resolver;
        try {
            // The class name is the prefix plus the entity name. The class needs a public
            // no-argument constructor.
            resolver = (RefDocResolver) Class.forName(RESOLVER_CLASS_PREFIX + doc.getEntityName()).newInstance();
        } catch (ClassNotFoundException e) {
            // Only a missing class falls back. A class that cannot be created or is not a
            // RefDocResolver raises DataException.
            resolver = new RefDocResolverImpl();
        } catch (Exception e) {
            throw new DataException(null, "Cannot create reference document resolver for " + doc.getEntityName(), e);
        }
        return resolver.resolveReferenceDocuments(doc);
    }

    private static String processTemplate(String name, String templateText, Map<String, Object> model)
            throws DataException {
        if (StringUtils.isEmpty(templateText)) {
            // A null or empty template is returned as it is, so the subject or content may be
            // null.
            return templateText;
        }
        try {
            Template template = new Template(name, new StringReader(templateText), FREEMARKER_CONFIG);
            StringWriter writer = new StringWriter();
            template.process(model, writer);
            return writer.toString();
        } catch (IOException e) {
            throw new DataException(null, "Cannot read notification template " + name, e);
        } catch (TemplateException e) {
            throw new DataException(null, "Cannot process notification template " + name, e);
        }
    }

    private static List<DynamicEntity> createRefDocs(List<DynamicEntity> refDocs) throws DataException {
        List<DynamicEntity> notificationRefDocs = new ArrayList<DynamicEntity>();
        for (DynamicEntity refDoc : refDocs) {
            DynamicEntity notificationRefDoc = DynamicEntityModel.createDynamicEntity("NotificationRefDoc");
            notificationRefDoc.put("refEntityName", refDoc.getEntityName());
            notificationRefDoc.put("refDocId", refDoc.getId());
            notificationRefDoc.put("refDocRefNo", refDoc.get("refNo"));
            notificationRefDocs.add(notificationRefDoc);
        }
        return notificationRefDocs;
    }

    /**
     * User recipients: the profile's users, the members of its groups, the users given in the
     * parameters, and the given user; each user once.
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> createToUsers(DynamicEntity profile, Map<String, Object> params, CntUser user)
            throws DataException {
        // Keeps first-seen order and drops repeats. For example, a user both named and in a group
        // gets one row.
        Set<String> userIds = new LinkedHashSet<String>();
        for (DynamicEntity ref : getSelectionRefs(profile, "userRecipients")) {
            userIds.add(ref.getId());
        }
        for (DynamicEntity ref : getSelectionRefs(profile, "groupRecipients")) {
            userIds.addAll(UserUtil.findUserIdsByGroup(ref.getId()));
        }
        Object paramUsers = params == null ? null : params.get(PARAM_USER_RECIPIENTS);
        if (paramUsers instanceof Collection) {
            // Every element must be a DynamicEntity.
            for (DynamicEntity paramUser : (Collection<DynamicEntity>) paramUsers) {
                userIds.add(paramUser.getId());
            }
        }
        if (user != null) {
            userIds.add(user.getId());
        }

        List<DynamicEntity> toUsers = new ArrayList<DynamicEntity>();
        for (String userId : userIds) {
            // Blank ids, for example from a user without an id, get no row.
            if (StringUtils.isNotBlank(userId)) {
                DynamicEntity toUser = DynamicEntityModel.createDynamicEntity("NotificationToUser");
                toUser.put("userId", userId);
                toUsers.add(toUser);
            }
        }
        return toUsers;
    }

    /**
     * The referenced entities of a selection field collection of the profile.
     */
    private static List<DynamicEntity> getSelectionRefs(DynamicEntity profile, String fieldId) {
        List<DynamicEntity> refs = new ArrayList<DynamicEntity>();
        Collection<DynamicEntity> selections = profile.getEntityCollection(fieldId);
        if (selections != null) {
            for (DynamicEntity selection : selections) {
                DynamicEntity ref = selection.getEntity("ref");
                if (ref != null) {
                    refs.add(ref);
                }
            }
        }
        return refs;
    }

    /**
     * Email recipients: the profile's TO, CC and BCC addresses and the "toEmail" parameter.
     */
    private static List<DynamicEntity> createToEmails(DynamicEntity profile, Map<String, Object> params)
            throws DataException {
        List<DynamicEntity> toEmails = new ArrayList<DynamicEntity>();
        addToEmails(toEmails, profile.getString("toEmail"), NotificationConstants.EMAIL_TYPE_TO);
        addToEmails(toEmails, profile.getString("ccEmail"), NotificationConstants.EMAIL_TYPE_CC);
        addToEmails(toEmails, profile.getString("bccEmail"), NotificationConstants.EMAIL_TYPE_BCC);
        if (params != null) {
            // Added as TO, and not checked against the profile's addresses, so the same address
            // can appear twice.
            addToEmails(toEmails, ObjectUtils.toString(params.get(PARAM_TO_EMAIL), null),
                    NotificationConstants.EMAIL_TYPE_TO);
        }
        return toEmails;
    }

    private static void addToEmails(List<DynamicEntity> toEmails, String addresses, String emailType)
            throws DataException {
        // Each character is a separator, and empty tokens are dropped. For example, "one,
        // two;;three" gives three entries. Null or empty text gives no entries.
        String[] emails = StringUtils.split(addresses, EMAIL_SEPARATORS);
        if (emails == null) {
            return;
        }
        for (String email : emails) {
            DynamicEntity toEmail = DynamicEntityModel.createDynamicEntity("NotificationToEmail");
            toEmail.put("emailAddr", email);
            toEmail.put("emailType", emailType);
            toEmails.add(toEmail);
        }
    }

    /**
     * Queue the email of a saved notification; EmailNotificationHandler sends it.
     */
    private static void sendEmailCommand(DynamicEntity notification) throws DataException {
        Command command = new Command();
        // Each command gets a new id, separate from the notification id.
        command.setId(UUIDGenerator.getUUID());
        command.setCommandType(NotificationConstants.COMMAND_TYPE_NOTIFICATION);
        command.setDomainId(notification.getDomainId());
        CntUser currentUser = AuthenticationUtil.getUser();
        // Without a logged-in user, the command carries no login id.
        if (currentUser != null) {
            command.setLoginId(currentUser.getUsername());
        }
        command.setReference(notification.getId());
        List<String> payloads = new ArrayList<String>();
        payloads.add(notification.getId());
        command.setPayloads(payloads);
        CommandProducer.getInstance().send(command);
    }
}
