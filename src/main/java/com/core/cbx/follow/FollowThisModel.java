/*
 * Keeps per-document follow records: a Follow entity, keyed by docId, holds a snapshot of a
 * document's reference and status fields and a "users" collection of FollowUser rows, one per
 * following user. followDoc and followByFollowEntity create or refresh that snapshot and add the
 * signed-in user. unfollowDoc marks that user's row deleted, and marks the whole record deleted
 * when that row was the only one. isDocFollowedBy asks a named query whether the signed-in user
 * follows a document. Each public method reads the current user from AuthenticationUtil, so each
 * must run with a signed-in user; sendMessage separately serializes a document into a
 * SaveFollowedDoc command and sends it.
 */
package com.core.cbx.follow;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.serializer.entity.SerializedEntity;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class FollowThisModel {
	
	private static final CNTLogger log = LogFactory.getLogger(FollowThisModel.class);
	
	/**
	 * Name of the query that isDocFollowedBy runs with the docId and userId parameters.
	 */
	private static final String RETRIEVE_USER_FOLLOW_DOC = "retrieveUserFollowDoc";

	/**
	 * Command type set on every command built by sendMessage.
	 */
	private static final String SAVE_FOLLOWED_DOC = "SaveFollowedDoc";
	
	/**
	 * Key of the Follow entity's collection of FollowUser rows; the follow and unfollow methods
	 * all read and write the collection under this one name.
	 */
	private static final String USERS_COLLECTION = "users";

	private FollowThisModel() {
	}
	
	/**
	 * Returns true when the query yields at least one row for this document and the signed-in
	 * user; an empty or null result gives false. A DataException is rethrown as an ActionException
	 * carrying the same error id.
	 */
	public static boolean isDocFollowedBy(final String docId) throws ActionException {
		String userId = AuthenticationUtil.getUser().getId();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("docId", docId);
		params.put("userId", userId);
		try {
			List<DynamicEntity> entities = DynamicEntityModel.findByQuery(RETRIEVE_USER_FOLLOW_DOC, params);
			return CollectionUtils.isNotEmpty(entities);
		} catch (DataException e) {
			throw new ActionException(e.getId(), "Failed to get the entities by query sql.", e);
		}
	}

	/**
	 * Reads the snapshot fields from the document first, then looks up the Follow record by the
	 * document's id; the record and its users are written in one saveEntity call. Returns true
	 * once the save returns; a failing lookup or save is thrown as a DataException instead.
	 */
	public static boolean followDoc(final DynamicEntity doc) throws DataException {
		String id = doc.getId();

		String refNo = doc.getString("refNo");
		Long version = doc.getVersion();
		String imageId = doc.getString("imageId");
		String status = doc.getString("status");

		String description = doc.getString("description");
		String summary = doc.getString("summary");
		String remark = doc.getString("remark");

		String docStatus = doc.getString("docStatus");
		String editingStatus = doc.getString("editingStatus");
		String integrationStatus = doc.getString("integrationStatus");
		String integrationNote = doc.getString("integrationNote");

		String createUserName = doc.getString("createUser");
		DateTime createdOn = doc.getDateTime("createdOn");
		
		String updateUserName = doc.getString("updateUser");
		DateTime updatedOn = doc.getDateTime("updatedOn");

		String userId = AuthenticationUtil.getUser().getId();
		
		String domainId = doc.getDomainId();
		
		// The module code is derived from the document's entity name and is stored only when the
		// Follow record is first created.
		String module = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());

		DynamicEntity followEntity = DynamicEntityModel.findUniqueEntityBy("Follow", "docId", id, true);
		// A new record takes the identity fields (docId, domainId, module, refNo, creator and
		// creation time) as well as the changeable ones. An existing record keeps its first
		// identity values; only the changeable fields and the last update are overwritten.
		if (followEntity == null) {
			followEntity = DynamicEntityModel.createDynamicEntity("Follow");
			followEntity.putValue("docId", id);
			followEntity.putValue("domainId", domainId);

			followEntity.putValue("module", module);
			
			followEntity.putValue("refNo", refNo);
			followEntity.putValue("version", version);
			followEntity.putValue("imageId", imageId);
			followEntity.putValue("status", status);
			
			followEntity.putValue("description", description);
			followEntity.putValue("summary", summary);
			followEntity.putValue("remark", remark);
			
			followEntity.putValue("docStatus", docStatus);
			followEntity.putValue("editingStatus", editingStatus);
			followEntity.putValue("integrationStatus", integrationStatus);
			followEntity.putValue("integrationNote", integrationNote);
			
			followEntity.putValue("docCreatedBy", createUserName);
			followEntity.putValue("docCreatedOn", createdOn);

			followEntity.putValue("docUpdatedBy", updateUserName);
			followEntity.putValue("docUpdatedOn", updatedOn);
		} else {
			followEntity.putValue("version", version);
			followEntity.putValue("imageId", imageId);
			followEntity.putValue("status", status);
			
			followEntity.putValue("description", description);
			followEntity.putValue("summary", summary);
			followEntity.putValue("remark", remark);
			
			followEntity.putValue("docStatus", docStatus);
			followEntity.putValue("editingStatus", editingStatus);
			followEntity.putValue("integrationStatus", integrationStatus);
			followEntity.putValue("integrationNote", integrationNote);

			followEntity.putValue("docUpdatedBy", updateUserName);
			followEntity.putValue("docUpdatedOn", updatedOn);
		}
		
		// A new FollowUser row is appended only when this user has no row yet, so repeated calls
		// add no duplicate rows.
		DynamicEntity followUser = DynamicEntityModel.createDynamicEntity("FollowUser");
		followUser.putValue("userId", userId);
		followUser.putValue("followOn", DateTime.now());
		
		List<DynamicEntity> users = (List<DynamicEntity>) followEntity.getEntityCollection(USERS_COLLECTION);
		// An absent collection is replaced by a new list attached to the record before adding, so
		// the new follower is part of what saveEntity writes.
		if(users == null){
			users = new ArrayList<DynamicEntity>();
			followEntity.putValue(USERS_COLLECTION, users);
		}
		if (!hasFollowUser(users, userId)) {
			users.add(followUser);
		}
		
		DynamicEntityModel.saveEntity(followEntity);
		return true;
	}
	
	/**
	 * Same flow as followDoc, but the input is itself follow-shaped: the document id comes from
	 * its docId field and the module from its module field. A newly created record also takes the
	 * input's own id as its id, while an existing record keeps its id, docId and module unchanged.
	 */
	public static boolean followByFollowEntity(final DynamicEntity doc) throws DataException {
		String id = doc.getId();

		String docId = doc.getString("docId");
		
		String refNo = doc.getString("refNo");
		Long version = doc.getVersion();
		String imageId = doc.getString("imageId");
		String status = doc.getString("status");

		String description = doc.getString("description");
		String summary = doc.getString("summary");
		String remark = doc.getString("remark");

		String docStatus = doc.getString("docStatus");
		String editingStatus = doc.getString("editingStatus");
		String integrationStatus = doc.getString("integrationStatus");
		String integrationNote = doc.getString("integrationNote");

		String createUserName = doc.getString("createUser");
		DateTime createdOn = doc.getDateTime("createdOn");
		
		String updateUserName = doc.getString("updateUser");
		DateTime updatedOn = doc.getDateTime("updatedOn");

		String module = doc.getString("module");
		
		String userId = AuthenticationUtil.getUser().getId();
		
		String domainId = doc.getDomainId();

		DynamicEntity followEntity = DynamicEntityModel.findUniqueEntityBy("Follow", "docId", docId, true);
		if (followEntity == null) {
			followEntity = DynamicEntityModel.createDynamicEntity("Follow");
			
			followEntity.putValue("id", id);
			followEntity.putValue("docId", docId);
			followEntity.putValue("domainId", domainId);

			followEntity.putValue("module", module);
			
			followEntity.putValue("refNo", refNo);
			followEntity.putValue("version", version);
			followEntity.putValue("imageId", imageId);
			followEntity.putValue("status", status);
			
			followEntity.putValue("description", description);
			followEntity.putValue("summary", summary);
			followEntity.putValue("remark", remark);
			
			followEntity.putValue("docStatus", docStatus);
			followEntity.putValue("editingStatus", editingStatus);
			followEntity.putValue("integrationStatus", integrationStatus);
			followEntity.putValue("integrationNote", integrationNote);
			
			followEntity.putValue("docCreatedBy", createUserName);
			followEntity.putValue("docCreatedOn", createdOn);

			followEntity.putValue("docUpdatedBy", updateUserName);
			followEntity.putValue("docUpdatedOn", updatedOn);
		} else {
			followEntity.putValue("version", version);
			followEntity.putValue("imageId", imageId);
			followEntity.putValue("status", status);
			
			followEntity.putValue("description", description);
			followEntity.putValue("summary", summary);
			followEntity.putValue("remark", remark);
			
			followEntity.putValue("docStatus", docStatus);
			followEntity.putValue("editingStatus", editingStatus);
			followEntity.putValue("integrationStatus", integrationStatus);
			followEntity.putValue("integrationNote", integrationNote);

			followEntity.putValue("docUpdatedBy", updateUserName);
			followEntity.putValue("docUpdatedOn", updatedOn);
		}
		
		DynamicEntity followUser = DynamicEntityModel.createDynamicEntity("FollowUser");
		followUser.putValue("userId", userId);
		followUser.putValue("followOn", DateTime.now());
		
		List<DynamicEntity> users = (List<DynamicEntity>) followEntity.getEntityCollection(USERS_COLLECTION);
		if(users == null){
			users = new ArrayList<DynamicEntity>();
			followEntity.putValue(USERS_COLLECTION, users);
		}
		// Same duplicate guard as in followDoc: a user already in the list is not added again, but
		// the refreshed snapshot is still saved.
		if (!hasFollowUser(users, userId)) {
			users.add(followUser);
		}
		
		DynamicEntityModel.saveEntity(followEntity);
		return true;
	}

	/**
	 * Whether the users collection already holds a FollowUser row of the given user.
	 */
	private static boolean hasFollowUser(final List<DynamicEntity> users, final String userId) {
		// Linear scan. StringUtils.equals treats two nulls as equal, so a null userId matches a
		// row that has no userId.
		for (DynamicEntity user : users) {
			if (StringUtils.equals(userId, user.getString("userId"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the signed-in user's FollowUser row as deleted and saves the record; a Follow record
	 * must already exist for docId. Returns true once the save returns, also when the user had no
	 * row and nothing was marked.
	 */
	public static boolean unfollowDoc(final String docId) throws DataException {
		String userId = AuthenticationUtil.getUser().getId();

		DynamicEntity followEntity = DynamicEntityModel.findUniqueEntityBy("Follow", "docId", docId, true);
		@SuppressWarnings("unchecked")
		List<DynamicEntity> users = (List<DynamicEntity>) followEntity.getEntityCollection(USERS_COLLECTION);
		
		// Stops at the first matching row, so at most one row is marked per call.
		for (DynamicEntity user : users) {
			String id = user.getString("userId");
			if(StringUtils.equals(userId, id)){
				user.setDeletedEntity();
				break;
			}
		}
		
		// the follow record itself goes away when its only follower leaves
		if(users.size() == 1 && users.get(0).isDeletedEntity()){
			followEntity.setDeletedEntity();
		}

		DynamicEntityModel.saveEntity(followEntity);

		return true;
	}
	
	/**
	 * Wraps the document in a SerializedEntity with a fresh id and the document's entity name, id
	 * and revision, then builds a SaveFollowedDoc command pointing at it and sends it. This method
	 * saves nothing itself.
	 */
	public static void sendMessage(DynamicEntity doc) throws DataException {
		SerializedEntity serializedEntity = new SerializedEntity();
		serializedEntity.setId(UUIDGenerator.getUUID());
		serializedEntity.setTargetEntity(doc.getEntityName());
		serializedEntity.setTargetId(doc.getId());
		serializedEntity.setTargetRevision(doc.getRevision());
		
		serializedEntity.setSerializedContent(SerializationManager.serialize(doc));

		// The serialized entity takes the user's current domain, while the command below takes the
		// document's own domain.
		serializedEntity.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
		serializedEntity.setFullEntity(doc.isFullEntity());
		
		Command cmd = new Command();
		cmd.setId(UUIDGenerator.getUUID());
		cmd.setCommandType(SAVE_FOLLOWED_DOC);
		cmd.setDomainId(doc.getDomainId());
		cmd.setLoginId(AuthenticationUtil.getUser().getUsername());
		// reference holds the serialized entity's id and reference1 the document id.
		cmd.setReference(serializedEntity.getId());
		cmd.setReference1(serializedEntity.getTargetId());
		
		List<String> payloads = new ArrayList<String>();
		// The serialized bytes travel as one Base64 string, the command's only payload.
		payloads.add(Base64.encodeBase64String(serializedEntity.getSerializedContent()));
		cmd.setPayloads(payloads);
		
		CommandProducer.getInstance().send(cmd);
	}

}
