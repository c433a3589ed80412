/*
 * Copies the current state of a followed document onto its Follow record. The first payload is
 * decoded from Base64 and deserialized as an entity, with the command's reference as its id and
 * the command's domain. The one Follow record whose docId matches that document is loaded. The
 * document's version, image, text fields and status fields are then copied onto it and saved.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class SaveFollowedDocHandler extends CommandHandlerImp {

	@Override
	protected void processMessage(Command command, Map<String, Object> context) throws DataException {
		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(command.getReference());
		serializedEntity.setDomainId(command.getDomainId());
		// Only the first payload is used, and any further payloads are ignored.
		serializedEntity.setSerializedContent(Base64.decodeBase64(command.getPayloads().get(0)));
		DynamicEntity doc = SerializationManager.deserialize(serializedEntity);
		String docId = doc.getId();
		DynamicEntity entity = DynamicEntityModel.findUniqueEntityBy("Follow", "docId", docId, true);
		// The Follow record takes over the document's version as well as its field values.
		entity.putValue("version", doc.getVersion());
		
		entity.putValue("imageId", doc.getString("imageId"));
		entity.putValue("status", doc.getString("status"));
		entity.putValue("description", doc.getString("description"));
		entity.putValue("summary", doc.getString("summary"));
		entity.putValue("remark", doc.getString("remark"));
		entity.putValue("docStatus", doc.getString("docStatus"));
		
		entity.putValue("editingStatus", doc.getString("editingStatus"));
		entity.putValue("integrationStatus", doc.getString("integrationStatus"));
		entity.putValue("integrationNote", doc.getString("integrationNote"));
		entity.putValue("updateUser", doc.getString("updateUser"));
		// updatedOn is copied through getString, so it is stored in whatever string form the
		// document holds.
		entity.putValue("updatedOn", doc.getString("updatedOn"));
		DynamicEntityModel.saveEntity(entity);
	}

}
