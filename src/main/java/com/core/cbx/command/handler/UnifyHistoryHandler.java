/*
 * Stores a document history entry that arrives serialized in a command. The first payload is
 * decoded from Base64 and deserialized as an entity, with the command's reference as its id and
 * the command's domain. The resulting entity is then saved as it is.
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

/**
 * Unify document history handler.
 */
public class UnifyHistoryHandler extends CommandHandlerImp {
	
	/** Command type */
	public static final String COMMAND_TYPE = "UnifyHistory";
	
	@Override
	protected void processMessage(Command command, Map<String, Object> context) throws DataException {
		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(command.getReference());
		serializedEntity.setDomainId(command.getDomainId());
		// Only the first payload is read, and an empty payload list makes get(0) throw
		// IndexOutOfBoundsException.
		serializedEntity.setSerializedContent(Base64.decodeBase64(command.getPayloads().get(0)));
		DynamicEntity unifyHistoryEntity = SerializationManager.deserialize(serializedEntity);
		// The entity is saved exactly as deserialized, with no lookup or merge against an existing
		// record.
		DynamicEntityModel.saveEntity(unifyHistoryEntity);
	}

}
