/*
 * Archives a document version or builds version history, depending on the command. The first
 * payload is Base64-decoded and deserialized into an entity, and reference1 then picks
 * archiveDocVersion or buildVersionHistory, ignoring case. Any other message type is logged and
 * ignored. Both paths save new entities through DynamicEntityModel.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.service.HistoryGenerateManager;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.util.DocHistoryHelper;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * 归档打历史标志的处理
 */
public class DocVersionAndHistoryHandler extends CommandHandlerImp {

    /**
     * Command type handled here; reference1 holds one of the two message types below.
     */
    public static final String COMMAND_TYPE = "VersionAndHistory";
    public static final String MESSAGE_TYPE_ARCHIVE_VERSION = "Version";
    public static final String MESSAGE_TYPE_VERSION_HISTORY = "History";

    private static final CNTLogger LOGGER = LogFactory.getLogger(DocVersionAndHistoryHandler.class);

    @Override
    public void processMessage(Command command, Map<String, Object> context) throws DataException {
        SerializedEntity serializedEntity = new SerializedEntity();
        serializedEntity.setId(command.getReference());
        serializedEntity.setDomainId(command.getDomainId());
        serializedEntity.setSerializedContent(Base64.decodeBase64(command.getPayloads().get(0)));

        DynamicEntity entity = SerializationManager.deserialize(serializedEntity);
        // A payload that deserializes to nothing is logged and dropped.
        if (entity == null) {
            LOGGER.warn("processMessage()", "the entity is null, stop to handle doc version");
            return;
        }

        String messageType = command.getReference1();
        // The match ignores case, so "version" and "VERSION" both choose archiving.
        if (StringUtils.equalsIgnoreCase(messageType, MESSAGE_TYPE_ARCHIVE_VERSION)) {
            archiveDocVersion(entity);
        } else if (StringUtils.equalsIgnoreCase(messageType, MESSAGE_TYPE_VERSION_HISTORY)) {
            buildVersionHistory(entity);
        } else {
            LOGGER.warn("processMessage()", "the current message type is: ["
                    + messageType + "], ingore to archive doc version or handle version history.");
        }
    }

    /**
     * Saves each history record that HistoryGenerateManager generates for the entity, after
     * copying the entity's hubDomainId onto it.
     */
    private void buildVersionHistory(DynamicEntity entity) throws DataException {
        LOGGER.info("build history for entity: [" + entity.getEntityName() + "] which id = [" + entity.getId()
                + "], refNo = [" + entity.getReference() + "], version = [" + entity.getVersion() + "].");

        Collection<DynamicEntity> docHistories = HistoryGenerateManager.generateVersionHistory(entity);
        for (DynamicEntity history : docHistories) {
            history.put("hubDomainId", entity.getHubDomainId());
            DynamicEntityModel.saveEntity(history);

            //创建链路信息
            Long trackingLevel = history.getLong("trackingLevel");
            // A unified history record is built only for tracking levels above 1; for example,
            // level 2 adds one, while level 1 or a missing level adds none.
            if (trackingLevel != null && trackingLevel.intValue() > 1) {
                DynamicEntity unifyHistoryEntity = DocHistoryHelper.buildUnifyHistory(history, entity);
                DynamicEntityModel.saveEntity(unifyHistoryEntity);
            }
        }
    }

    /**
     * Saves an archive copy of the entity marked as not latest, then saves a DocUnit that links
     * that copy back to the original document.
     */
    private void archiveDocVersion(DynamicEntity entity) throws DataException {
        LOGGER.info("archive doc version for entity: [" + entity.getEntityName() + "] which id = [" + entity.getId()
                + "], refNo = [" + entity.getReference() + "], version = [" + entity.getVersion() + "].");

        DynamicEntity copyEntity = entity.copyForArchive();
        copyEntity.put("isLatest", Boolean.FALSE);
        DynamicEntityModel.saveEntity(copyEntity);

        DynamicEntity docUnit = DynamicEntityModel.createDynamicEntity("DocUnit");
        // unitId and docVersion come from the archived copy, while docId, entity name and domains
        // come from the original entity.
        docUnit.put("unitId", copyEntity.getId());
        docUnit.put("docId", entity.getId());
        docUnit.put("refEntityName", entity.getEntityName());
        docUnit.put("docVersion", copyEntity.getVersion());
        docUnit.put("domainId", entity.getDomainId());
        docUnit.put("hubDomainId", entity.getHubDomainId());
        DynamicEntityModel.saveEntity(docUnit);
    }
}
