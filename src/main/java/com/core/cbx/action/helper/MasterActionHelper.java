package com.core.cbx.action.helper;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.RequestExternalAccessWorkerAction;
import com.core.cbx.action.workerAction.SendDocumentWorkerAction;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessModel;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.master.MasterProfileModel;

import org.apache.commons.lang.StringUtils;

public final class MasterActionHelper {

  private static final CNTLogger LOGGER = LogFactory.getLogger(MasterActionHelper.class);

  //prevent access
  private MasterActionHelper() { }

  /**
   * Apply the common update when the master document has been updated.
   * 
   * @param masterDoc the source document to be updated.
   * @throws ActionException 
   */
  public static void applyUpdate(DynamicEntity masterDoc) throws ActionException {
    // Entities that are not master entities are only logged; no action runs for them.
    if (MasterProfileModel.isMasterEntity(masterDoc)) {
      Long profileType = masterDoc.getLong("profileType");
      boolean isConfirmed = StringUtils.equals(
          masterDoc.getString("editingStatus"),
          "confirmed");

      // Only profile type 1 broadcasts; type 0 requests external access once editing status is
      // "confirmed". Any other type, or an unconfirmed type 0, is skipped.
      if (1L == profileType.intValue()) {
        LOGGER.debug("Start to broadcast updates for the master document.");
        broadcastUpdate(masterDoc);
      } else if (0L == profileType.intValue() && isConfirmed) {
        LOGGER.debug("Start to request external access for the master document.");
        requestExternalAccess(masterDoc);
      } else {
        LOGGER.debug("Skip the update for master profile. isConfirmed=" + isConfirmed);
      }
    } else {
      LOGGER.info("The entity is not belongs to master entities. docEntityName = [" + masterDoc 
          + "], docId = [" + masterDoc.getId() + "]");
    }
  }

  /**
   * Trigger the action to request external access for the specified master document.
   * 
   * @param master
   * @throws ActionException 
   */
  private static void requestExternalAccess(DynamicEntity master) throws ActionException {
    RequestExternalAccessWorkerAction workerAction = new RequestExternalAccessWorkerAction(
        ExternalAccessModel.resolveToAccessCategory(master.getEntityName()), master);
    workerAction.execute();
  }

  /**
   * Broadcasting the documents' updates
   * 
   * @param document
   * @throws ActionException 
   */
  private static void broadcastUpdate(DynamicEntity document) throws ActionException {
    // The document is sent with profile type 2 and a prefixed refNo, then restored to type 1 and
    // its stored refNo, so callers see it unchanged afterwards.
    document.put("profileType", 2);

    // store refNo as variable
    String refNo = document.getString("refNo");
    // For example refNo "A1" is sent as "[sys_update]_A1".
    String sysUpdatesRefNo = "[sys_update]_" + refNo;
    document.put("refNo", sysUpdatesRefNo);

    // If this throws, the temporary profile type and refNo stay on the document because the
    // restore lines are skipped.
    new SendDocumentWorkerAction(document).execute();

    // revert all the changes
    document.put("profileType", 1);
    document.put("refNo", refNo);
  }

}
