/*
 * Stores serialized snapshots of dynamic entities as revisions and reads them back.
 * saveDocRevision serializes an entity into a SerializedEntity tagged with its name, id, revision
 * and the caller's current domain, then persists it through DocRevisionMapper. For entities that
 * are not full, it also sends a Revision command carrying the Base64 content. loadEntityByRevision
 * fetches a stored row and deserializes it.
 */
package com.core.cbx.data.revision;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.revision.mapper.DocRevisionMapper;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public final class DocRevisionModel {
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(DocRevisionModel.class);
	
	private DocRevisionModel(){
		//EMPTY
	}
	
	/**
	 * Returns null without writing anything when the entity is null, has a blank id, or revision
	 * checking is off for its entity name; otherwise returns the saved record under a fresh UUID.
	 */
	public static SerializedEntity saveDocRevision(DynamicEntity entity) throws DataException {
		if (entity == null || StringUtils.isBlank(entity.getId())) {
			return null;
		}
		
		if(!DynamicEntityModel.isRevisionCheckingEnabled(entity.getEntityName())){
			return null;
		}

		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(UUIDGenerator.getUUID());
		serializedEntity.setTargetEntity(entity.getEntityName());
		serializedEntity.setTargetId(entity.getId());
		serializedEntity.setTargetRevision(entity.getRevision());
		serializedEntity.setSerializedContent(SerializationManager.serialize(entity));
		serializedEntity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
		serializedEntity.setFullEntity(entity.isFullEntity());

		DocRevisionMapper docRevisionMapper = getDocRevisionMapper();
		docRevisionMapper.saveDocRevision(serializedEntity);
		
		// The command is sent only after the row is saved, so a send failure leaves the saved
		// revision in place.
		if(!entity.isFullEntity()){
			putRevisionCommand(serializedEntity);
		}

		return serializedEntity;
	}

	/**
	 * Reads the row matching all three keys and passes it straight to
	 * SerializationManager.deserialize.
	 */
	public static DynamicEntity loadEntityByRevision(String entityName, String id, int revision) throws DataException {

		DocRevisionMapper docRevisionMapper = getDocRevisionMapper();

		SerializedEntity serializedEntity = docRevisionMapper.loadDocRevision(entityName, id, revision);

		return SerializationManager.deserialize(serializedEntity);
	}
	
	public static void updateDocRevision(SerializedEntity serializedEntity) throws DataException {
		getDocRevisionMapper().updateDocRevision(serializedEntity);
	}
	
	private static void putRevisionCommand(SerializedEntity serializedEntity) throws DataException {
		Command command = new Command();
		command.setId(UUIDGenerator.getUUID());
		command.setCommandType("Revision");
		command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
		command.setLoginId(AuthenticationUtil.getUser().getUsername());
		command.setReference(serializedEntity.getId());
		command.setReference1(serializedEntity.getTargetId());
		List<String> payloads = new ArrayList<String>();
		payloads.add(Base64.encodeBase64String(serializedEntity.getSerializedContent()));
		command.setPayloads(payloads);
		
		// Send failures are logged and swallowed, so saveDocRevision still returns normally;
		// exceptions raised before this try propagate to the caller.
		try {
			CommandProducer.getInstance().send(command);
		} catch (Exception e) {
			
			LOGGER.error("putRevisionCommand()", "can not send message", e);
		}
	}
	
	/**
	 * Each call takes a connection from DaoFactory and binds a new mapper to it.
	 */
	private static DocRevisionMapper getDocRevisionMapper() throws DataException {
		return DaoFactory.getMapper(DaoFactory.getInstance().getConnection(), DocRevisionMapper.class);
	}

}
