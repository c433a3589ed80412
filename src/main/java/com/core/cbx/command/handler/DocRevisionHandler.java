/*
 * Completes a partial document revision by copying its child-collection fields from the previous
 * revision. The command's first payload is Base64-decoded and deserialized into an entity under
 * the command's reference and domain. If that entity is partial and the previous revision is full,
 * the child fields are merged in. The same SerializedEntity is then marked full, re-serialized and
 * saved through DocRevisionModel.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.revision.DocRevisionModel;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class DocRevisionHandler extends CommandHandlerImp {

    public static final String COMMAND_TYPE = "Revision";

    private static final CNTLogger LOGGER = LogFactory.getLogger(DocRevisionHandler.class);

    @Override
    protected void processMessage(Command command, Map<String, Object> context) throws DataException {
        SerializedEntity serializedEntity = new SerializedEntity();
        serializedEntity.setId(command.getReference());
        serializedEntity.setDomainId(command.getDomainId());
        // Only the first payload is read, and it must be Base64 text of the serialized entity.
        serializedEntity.setSerializedContent(Base64.decodeBase64(command.getPayloads().get(0)));

        DynamicEntity entity = SerializationManager.deserialize(serializedEntity);

        // A revision that is already full needs no merging.
        if (entity.isFullEntity()) {
            return;
        }

        // Looks up the revision just before this one; for example, revision 5 loads revision 4.
        DynamicEntity preRevisionEntity = DynamicEntityModel.getEntityByDocRevision(entity.getEntityName(), entity.getId(), entity.getRevision().intValue() - 1);
        // When there is no previous revision the command is dropped without any change.
        if (preRevisionEntity != null) {
            // Merging from a partial predecessor would leave the revision incomplete, so it is
            // skipped with a warning.
            if (!preRevisionEntity.isFullEntity()) {
                LOGGER.warn("processMessage()", "the previous revision's entity is not full entity");
                return;
            }

            EntityDefinition entityDef = EntityDefManager.getEntityDefinition(preRevisionEntity.getEntityName(), preRevisionEntity.getEntityVersion());
            // Only fields whose type is a children type are copied; all other fields keep the
            // values from the current revision.
            for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
                if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
                    entity.put(fieldDef.getFieldId(), preRevisionEntity.get(fieldDef.getFieldId()));
                }
            }
            entity.setFullEntity(true);

            // Reuses the object built above, so its id and domain stay the same while its target
            // fields and content are updated to the merged entity.
            serializedEntity.setFullEntity(true);
            serializedEntity.setTargetEntity(entity.getEntityName());
            serializedEntity.setTargetId(entity.getId());
            serializedEntity.setTargetRevision(entity.getRevision());
            serializedEntity.setSerializedContent(SerializationManager.serialize(entity));

            DocRevisionModel.updateDocRevision(serializedEntity);
        }
    }
}
