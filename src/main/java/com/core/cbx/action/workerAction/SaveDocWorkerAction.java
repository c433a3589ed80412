/*
 * Saves a document entity after checking that it may be saved, then announces the change. Existing
 * documents must not be locked by another user, and every document must be the latest revision.
 * Default statuses, domains and audit fields are filled in, and for entities other than CostSheet
 * a cost sheet worker runs before the save. After the save, a CPM or field-change event is
 * dispatched with the header before and after, and followers are notified. getEntity returns the
 * same entity instance, now saved.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.DocLockedByOthersException;
import com.core.cbx.action.exception.DocNotLatestActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.follow.FollowThisModel;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.CpmUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SaveDocWorkerAction implements WorkerAction {

    private static final CNTLogger LOGGER = LogFactory.getLogger(SaveDocWorkerAction.class);

    private final DynamicEntity doc;

    /**
     * Both async flags are passed straight to saveEntity; the single-argument constructor leaves
     * them true.
     */
    private boolean asyncArchiveDocVersion = true;

    private boolean asyncBuildVersionHistory = true;

    /**
     * save document
     * 
     * @param doc The doc need to be saved
     */
    public SaveDocWorkerAction(final DynamicEntity doc) {
        this.doc = doc;
    }

    /**
     * save document
     * 
     * @param doc The doc need to be saved
     * @param asyncArchiveDocVersion: Whether enable async archiving the doc version
     * @param asyncBuildVersionHistory: Whether enable async build version history
     */
    public SaveDocWorkerAction(final DynamicEntity doc, boolean asyncArchiveDocVersion,
            boolean asyncBuildVersionHistory) {
        this.doc = doc;
        this.asyncArchiveDocVersion = asyncArchiveDocVersion;
        this.asyncBuildVersionHistory = asyncBuildVersionHistory;
    }

    public void execute() throws ActionException {

        try {
            // Thrown inside the try, but as an ActionException it is not caught by the Data
            // exception handlers below and reaches the caller unchanged.
            if (doc == null) {
                throw new ActionException("000002", "The doc is null.");
            }

            // New documents skip the lock check; only a stored document can hold a lock.
            if (doc.isNewEntity()) {
                LOGGER.debug("Document is a new document and set to be locked by user.");
            } else {
                // check the document locking
                String docId = doc.getId();
                DynamicEntity docLockEntity = DocLockManager.getDocLock(docId);

                if (DocLockManager.isLockedByOtherUser(docLockEntity, AuthenticationUtil.getUser().getId())) {
                    // the document is locked by another user
                    List<String> selectFields = new ArrayList<String>();
                    selectFields.add("userName");
                    selectFields.add("loginId");
                    Map<String, Object> dbEntity = DynamicEntityModel.findUniqueSimpleFieldsBy(
                            "User", "id", docLockEntity.getString("userId"), selectFields);
                    String lockDocUserName = (String) dbEntity.get("userName");
                    if (StringUtils.isBlank(lockDocUserName)) {
                        lockDocUserName = (String) dbEntity.get("loginId");
                    }

                    throw new DocLockedByOthersException("Doc lock checking, Doc Id: " + docId
                            + "is locked by another user: " + lockDocUserName, lockDocUserName);
                }

            }
            // Both checks must pass: the model must see this as the latest revision, and the
            // isLatest field, treated as true when absent, must not be false.
            if (!(DynamicEntityModel.isDocLatestRevision(doc)
                    && doc.getBoolean("isLatest", Boolean.TRUE))) {
                throw new DocNotLatestActionException("Document is not the latest revision");
            }

            DynamicEntity beforeValue = null;

            // For a new document beforeValue stays null, so the change events receive null as the
            // old header.
            if (doc.isModifiedEntity() && doc.getId() != null) {
                LOGGER.debug("Finding the before value");
                beforeValue = doc.getOriginalHeader();
            }

            // Defaults, domains and audit fields are set before the cost sheet step and the save,
            // so both see the completed entity.
            setDefaultStatus(doc);

            setDomain(doc);

            updateSystemInfo(doc);

            // Cost Sheet Calculate and Update, and Save
            // Do not calc the cost sheet, which is self creation
            if (!StringUtils.equals(doc.getEntityName(), "CostSheet")) {
                try {
                    CostSheetInitUpdateAndSaveWorkerAction workerAction = new CostSheetInitUpdateAndSaveWorkerAction(
                            doc);

                    workerAction.execute();
                } catch (Exception e) {
                    LOGGER.error("ERROR", "Fail to execute CostSheetInitUpdateAndSaveWorkerAction", e);
                }
            }

            if ("CpmTask".equals(doc.getEntityName())) {
                // The color code is set before saveEntity so that it is stored with the task.
                CpmUtil.setColorCode(doc);
            }

            DynamicEntityModel.saveEntity(doc, asyncArchiveDocVersion, asyncBuildVersionHistory);

            // Read after the save so the event carries the header as it was persisted, including
            // the id of a new document.
            DynamicEntity afterValue = doc.getCurrentHeader();

            if ("CpmTask".equals(doc.getEntityName())) {
                LOGGER.debug("Dispatch CPM Changes Event");
                EventDispatcher.dispatchCpmChangesEvent(beforeValue, afterValue);
            } else {
                LOGGER.debug("Dispatch Field Changes Event");
                EventDispatcher.dispatchFieldChangesEvent(beforeValue, afterValue);
            }

            // Follow notification runs last, after the save and the event.
            if (FollowThisModel.isDocFollowedBy(doc.getId())) {
                FollowThisModel.sendMessage(doc);
            }

        } catch (DataDenyException e) {
            // A denied data operation becomes ActionDenyException; other data failures become
            // action error 010003.
            throw new ActionDenyException("Data deny exception in SaveDocWorkerAction. ", e);
        } catch (DataException e) {
            throw new ActionException("010003", "Exception occurred, failed to save the document.", e);
        }
    }

    private void setDomain(DynamicEntity doc) {
        // Fills only blank domain fields, so a domain already on the document is kept.
        if (StringUtils.isEmpty(doc.getString("domainId"))) {
            LOGGER.debug("Set the default domain ID");
            doc.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
        }

        if (StringUtils.isEmpty(doc.getString("hubDomainId"))) {
            LOGGER.debug("Set doc hub domain ID as user working domain id");
            doc.put("hubDomainId", AuthenticationUtil.getUserWorkingDomainId());
        }
    }

    private void setDefaultStatus(DynamicEntity doc) {
        // Only a null value is replaced, so an existing status, even an empty string, is kept.
        if (doc.get("docStatus") == null) {
            LOGGER.debug("Set the default document status: active");
            doc.putValue("docStatus", "active");
        }

        if (doc.get("editingStatus") == null) {
            LOGGER.debug("Set the default editing status: draft");
            doc.putValue("editingStatus", "draft");
        }
    }

    /**
     * Fill in the created/updated time and user fields.
     */
    private static void updateSystemInfo(DynamicEntity entity) {
        CntUser user = AuthenticationUtil.getUser();
        // createdOn is set only once, while updatedOn and the update user fields are rewritten on
        // every save.
        if (entity.getDateTime("createdOn") == null) {
            entity.putValue("createdOn", DateTime.now());
        }
        entity.putValue("updatedOn", DateTime.now());

        // With no logged-in user, the create and update user fields are left unchanged.
        if (user != null) {
            if (StringUtils.isEmpty(entity.getString("createUser"))) {
                entity.putValue("createUser", user.getUsername());
            }
            if (StringUtils.isEmpty(entity.getString("createUserName"))) {
                entity.putValue("createUserName", user.getDisplayUsername());
            }
            entity.putValue("updateUser", user.getUsername());
            entity.putValue("updateUserName", user.getDisplayUsername());
        }
    }

    public DynamicEntity getEntity() {
        return doc;
    }

    /**
     * This method is deprecated, please use getEntity() instead
     */
    @Deprecated
    public DynamicEntity getResultEntity() {
        return this.getEntity();
    }

}
