/*
 * Sends domain documents to recipient domains, records and checks their delivery, and makes a
 * recipient's copy of a document. For sending and receiving, it picks a DocumentExtractor, which
 * lists the recipients, and a DeliveryHandler, which does the transfer. Each is found by
 * reflection from the entity name, with a fallback default; master entities and status updates use
 * fixed classes. Copying a document duplicates the entity graph and walks it recursively twice:
 * first to set new domain and hub ids, then to store fresh copies of attachment files and
 * thumbnails under newly built paths. Nothing is shared between calls except static constants and
 * configuration read on each use, and each recursive walk keeps its own identity set so shared or
 * cyclic references are visited once.
 */
package com.core.cbx.domain.delivery;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
import com.core.cbx.domain.delivery.exception.DeliveryException;
import com.core.cbx.domain.delivery.impl.DeliveryHandlerImplStatusUpdate;
import com.core.cbx.domain.delivery.impl.DocumentExtractorImplMaster;
import com.core.cbx.domain.delivery.impl.DocumentExtractorImplStatusUpdate;
import com.core.cbx.master.MasterProfileModel;
import com.core.cbx.security.AuthenticationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public final class DeliveryModel {

	/**
	 * Stored in the transactionDirection column of DocTransaction rows; hasSendHistory filters on
	 * this value and then matches transactionFrom.
	 */
	public static final String DIRECTION_SEND = "FROM";
	/**
	 * Direction used by hasReceiveHistory, which then matches transactionTo against the document's
	 * domain.
	 */
	public static final String DIRECTION_RECEIVE = "TO";

	private static final CNTLogger LOGGER = LogFactory.getLogger(DeliveryModel.class);

	// Configuration related constants, pre-defined implementation class name is
	// following the underlying class name
	private static final String DELIVERY_IMPL_PACKAGE = ClassUtils.getPackageName(DeliveryModel.class) + "." + "impl";

	/**
	 * Class name prefix for extractors, com.core.cbx.domain.delivery.impl.DocumentExtractorImpl;
	 * the entity name or the default suffix is appended to it.
	 */
	private static final String DOCUMENT_EXTRACTOR_IMPL = DeliveryModel.DELIVERY_IMPL_PACKAGE + "."
			+ DocumentExtractor.class.getSimpleName() + "Impl";

	/**
	 * Class name prefix for handlers, com.core.cbx.domain.delivery.impl.DeliveryHandlerImpl,
	 * completed the same way as the extractor prefix.
	 */
	private static final String DELIVERY_HANDELR_IMPL = DeliveryModel.DELIVERY_IMPL_PACKAGE + "."
			+ DeliveryHandler.class.getSimpleName() + "Impl";

	/**
	 * Fallback suffix, so entities without their own class get
	 * com.core.cbx.domain.delivery.impl.DocumentExtractorImplReplyToHub.
	 */
	private static final String DEFAULT_DOCUMENT_EXTRACTOR = "ReplyToHub";

	/**
	 * Fallback suffix giving com.core.cbx.domain.delivery.impl.DeliveryHandlerImplCopy.
	 */
	private static final String DEFAULT_DELIVERY_HANDLER = "Copy";

	/**
	 * In %1s the 1 is a minimum width, not an argument index, so the three arguments are used in
	 * order. Each part is non-empty, so the result is domain/date/uuid.extension.
	 */
	private static final String FILE_PATH_FORMAT = "%1s/%2s/%3s";

	/**
	 * Passed as the second argument of the broadcast config lookup, and compared with an
	 * attachment's domain id when building file paths.
	 */
	private static final String ROOT_DOMAIN = "/";

	/**
	 * Used in place of a blank or "/" domain id so that the first path segment is never empty or
	 * an extra separator.
	 */
	private static final String ROOT_REPLACE = "ROOT";

	/**
	 * Config key whose comma-separated value names the entities that use their normal extractor
	 * when status updates are sent.
	 */
	private static final String ATTRIBUTE_BROADCAST_DELIVERY_DOC = "system.domain.delivery.broadcastDeliveryEntity";

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private DeliveryModel() {

	}

	/*
	 * Allow domain user to send documents to recipients which configured in the
	 * workflow.
	 * 
	 * You can use interface DocumentExtractor and DeliveryHandler to customize the
	 * sending logic.
	 * 
	 * Inter/Intra domain delivery is not separated. Document status update sending
	 * is separated.
	 */
	public static DeliveryDocument sendDocument(DynamicEntity doc) throws DeliveryException {
		try {
			// Master entities get the master extractor; any other entity gets its own class or the
			// ReplyToHub default.
			DocumentExtractor docExtractor = getDefaultDocumentExtractor(doc);
			List<String> recipientDomainIds = docExtractor.getRecipientList(doc);

			// Exclude current domain id from recipient list
			recipientDomainIds.remove(AuthenticationUtil.getUserCurrentDomainId());

			return sendDocument(doc, recipientDomainIds);
		} catch (SystemException e) {
			// Wraps reflection and lookup failures with a null first argument, keeping the cause.
			throw new DeliveryException(null, e);
		}
	}

	/*
	 * Sends the document to the given recipients using the delivery handler of
	 * the document's entity.
	 */
	private static DeliveryDocument sendDocument(DynamicEntity doc, List<String> recipientDomainIds)
			throws DeliveryException {
		// With null or no recipients, nothing is sent and null is returned instead of a
		// DeliveryDocument, so callers must allow for null.
		if (CollectionUtils.isEmpty(recipientDomainIds)) {
			LOGGER.info("Skip: No recipient in the doc [" + doc.getEntityName() + "(ID: " + doc.getId() + ")]");

			return null;
		}

		DeliveryDocument deliveryDoc = new DeliveryDocument(doc);
		// Sender domain and user come from the logged-in session, not from the document.
		deliveryDoc.setSenderDomainId(AuthenticationUtil.getUserCurrentDomainId());
		deliveryDoc.setSenderUserId(AuthenticationUtil.getUser().getId());

		try {
			// The handler is resolved before recipients are recorded, so a missing handler class
			// aborts before anything is added or sent.
			DeliveryHandler deliveryHandler = getDefaultDeliveryHandler(doc);
			deliveryDoc.getRecipientList().addAll(recipientDomainIds);

			LOGGER.debug("No. of valid recipients for doc [" + doc.getEntityName() + "(ID: " + doc.getId() + ")]: "
					+ recipientDomainIds.size());

			// The handler gets the same list that was copied into the returned DeliveryDocument.
			deliveryHandler.send(doc, recipientDomainIds);

			return deliveryDoc;

		} catch (SystemException e) {
			throw new DeliveryException(null, e);
		}

	}

	/**
	 * Unlike sendDocument, this does not remove the current domain from the recipients. The
	 * handler is always DeliveryHandlerImplStatusUpdate, built with the status field id and the
	 * save-transaction flag.
	 */
	public static void sendDocumentStatusUpdate(DynamicEntity doc, String statusFieldID,
			boolean isRequiredSaveDocTransaction) throws DeliveryException {

		try {
			DocumentExtractor docExtractor = null;

			// Exact, case-sensitive name match against the configured list, which is read again on
			// every call.
			if (getBroadcastDeliveryEntityList().contains(doc.getEntityName())) {
				docExtractor = getDefaultDocumentExtractor(doc);
			} else {
				docExtractor = new DocumentExtractorImplStatusUpdate();
			}

			List<String> updateStatusParties = docExtractor.getRecipientList(doc);

			LOGGER.debug("Update status parties: " + updateStatusParties + ", status field ID: " + statusFieldID);

			if (CollectionUtils.isEmpty(updateStatusParties)) {
				LOGGER.info("No update status parties. Document status will not be delivered, docId = [" + doc.getId()
						+ "]");
				return;
			}

			DeliveryHandler deliveryHandler = new DeliveryHandlerImplStatusUpdate(statusFieldID,
					isRequiredSaveDocTransaction);

			deliveryHandler.send(doc, updateStatusParties);

		} catch (SystemException e) {
			throw new DeliveryException(null, e);
		}

	}

	/*
	 * Check document with version specified has been sent or not.
	 */
	public static boolean hasSendHistory(DynamicEntity doc, Long version) throws DataException {
		// Looks up FROM rows for this document id. A null version matches rows of every version.
		List<DynamicEntity> transactionHistories = getTransactionHistories(doc.getId(),
				DeliveryModel.DIRECTION_SEND, version);

		if (CollectionUtils.isEmpty(transactionHistories)) {
			LOGGER.debug(
					"No transaction histories can be found. [docId: " + doc.getId() + ", direction: " + DIRECTION_SEND
							+ ", version: " + version + "]");
			return false;
		}

		for (DynamicEntity transactionHistory : transactionHistories) {
			String docSubmittedParty = transactionHistory.getString("transactionFrom");

			// StringUtils.equals counts two nulls as equal, so a document with no domain id
			// matches a row whose transactionFrom is also null.
			boolean isSubmittedDoc = StringUtils.equals(doc.getDomainId(), docSubmittedParty);
			if (isSubmittedDoc) {
				return true;
			}
		}

		LOGGER.debug("No send history can be found. [docId: " + doc.getId() + ", direction: " + DIRECTION_SEND
				+ ", version: " + version + "]");

		return false;
	}

	/*
	 * Check document has received from others or not.
	 */
	public static boolean hasReceiveHistory(DynamicEntity doc, Long version) throws DataException {
		// Same lookup as hasSendHistory, but for TO rows, matching transactionTo against the
		// document's domain id.
		List<DynamicEntity> transactionHistories = getTransactionHistories(doc.getId(),
				DeliveryModel.DIRECTION_RECEIVE, version);

		if (CollectionUtils.isEmpty(transactionHistories)) {
			LOGGER.debug(
					"No transaction histories can be found. [docId: " + doc.getId() + ", direction: " + DIRECTION_RECEIVE
							+ ", version: " + version + "]");
			return false;
		}

		for (DynamicEntity transactionHistory : transactionHistories) {
			String docReceivedParty = transactionHistory.getString("transactionTo");

			boolean isReceivedDoc = StringUtils.equals(doc.getDomainId(), docReceivedParty);
			if (isReceivedDoc) {
				return true;
			}
		}

		LOGGER.debug("No receive history can be found. [docId: " + doc.getId() + ", direction: " + DIRECTION_RECEIVE
				+ ", version: " + version + "]");

		return false;
	}

	/**
	 * Always filters by docId. A null or empty direction and a null version each drop their
	 * restriction, widening the match.
	 */
	private static List<DynamicEntity> getTransactionHistories(String docId, String transactionDir, Long version)
			throws DataException {
		Criterion criterion = new Criterion("DocTransaction");
		criterion.addRestriction(Restriction.eq("docId", docId));

		// If transaction direction is provided with null value, then return all records
		if (StringUtils.isNotEmpty(transactionDir)) {
			criterion.addRestriction(Restriction.eq("transactionDirection", transactionDir));
		}

		// If transaction version is provided with null value, then return all records
		if (version != null) {
			criterion.addRestriction(Restriction.eq("transactionVersion", version));
		}

		return DynamicEntityModel.findEntities(criterion, false);
	}

	public static List<String> getBroadcastDeliveryEntityList() {
		// A null config value becomes "". StringUtils.split then returns an empty array, so the
		// result is an empty list rather than null.
		String boradcastDeliveryEntities = StringUtils.defaultString(SystemConfigManager.getInstance()
				.getConfigValue(ATTRIBUTE_BROADCAST_DELIVERY_DOC, DeliveryModel.ROOT_DOMAIN));

		LOGGER.debug("Broadcast delivery entity list for " + AuthenticationUtil.getUserCurrentDomainId() + ": "
				+ boradcastDeliveryEntities);

		// Split drops empty tokens but does not trim: "A,,B" gives [A, B], while "A, B" gives [A,
		// " B"], and " B" matches no entity name. The list has a fixed size.
		return Arrays.asList(StringUtils.split(boradcastDeliveryEntities, ","));
	}

	private static DocumentExtractor getDefaultDocumentExtractor(DynamicEntity document) throws SystemException {
		// Master entities skip the name-based lookup completely.
		if (MasterProfileModel.isMasterEntity(document)) {
			return new DocumentExtractorImplMaster();
		}

		DocumentExtractor docExtractor = null;

		String docExtractorImplName = DOCUMENT_EXTRACTOR_IMPL + document.getEntityName();

		try {
			// Only checks that the class exists, so that a missing class can be swapped for the
			// default name.
			Class.forName(docExtractorImplName);
		} catch (ClassNotFoundException e) {
			LOGGER.info("Cannot find doucment extractor for " + document.getEntityName()
					+ ". Use default document extractor instead.");

			docExtractorImplName = DOCUMENT_EXTRACTOR_IMPL + DEFAULT_DOCUMENT_EXTRACTOR;
		}

		try {

			// Needs a public no-argument constructor. If even the default class is missing, the
			// error surfaces as a SystemException.
			docExtractor = (DocumentExtractor) Class.forName(docExtractorImplName).newInstance();
			return docExtractor;
		} catch (ClassNotFoundException e) {
			throw new SystemException(null, e);
		} catch (InstantiationException e) {
			throw new SystemException(null, e);
		} catch (IllegalAccessException e) {
			throw new SystemException(null, e);
		}

	}

	/**
	 * Same lookup-with-fallback pattern as the extractor, but without a special case for master
	 * entities.
	 */
	private static DeliveryHandler getDefaultDeliveryHandler(DynamicEntity document) throws SystemException {
		DeliveryHandler deliveryHandler = null;

		String deliveryHandlerImplName = DELIVERY_HANDELR_IMPL + document.getEntityName();

		try {
			Class.forName(deliveryHandlerImplName);
		} catch (ClassNotFoundException e) {
			LOGGER.info("Cannot find delivery handler for " + document.getEntityName()
					+ ". Use default delivery handler instead.");

			deliveryHandlerImplName = DELIVERY_HANDELR_IMPL + DEFAULT_DELIVERY_HANDLER;
		}

		try {

			deliveryHandler = (DeliveryHandler) Class.forName(deliveryHandlerImplName).newInstance();
			return deliveryHandler;
		} catch (InstantiationException e) {
			throw new SystemException(null, e);
		} catch (IllegalAccessException e) {
			throw new SystemException(null, e);
		} catch (ClassNotFoundException e) {
			throw new SystemException(null, e);
		}
	}

	public static void receiveDocument(DeliveryDocument document) throws DeliveryException {

		try {
			// The handler is chosen from the entity wrapped inside the DeliveryDocument, so
			// receiving uses the same handler class as sending for that entity.
			DeliveryHandler deliveryHandler = getDefaultDeliveryHandler(document.getDocument());

			deliveryHandler.receive(document);
		} catch (SystemException e) {
			throw new DeliveryException(null, e);
		}
	}

	/*
	 * Copies the document for the recipient domain, resets owner info and copies
	 * attachment data.
	 */
	public static DynamicEntity copyDocToRecipient(DynamicEntity document, String recipientDomainId,
			List<String> unRefFieldDefIds) throws DeliveryException {

		try {
			// The field ids in unRefFieldDefIds are passed through to copyForDelivery.
			DynamicEntity copy = DynamicEntityModel.copyForDelivery(document, unRefFieldDefIds);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("domainId", recipientDomainId);

			// Set doc copy's hubDomainId
			if (MasterProfileModel.isMasterEntity(document)) {
				params.put("hubDomainId", recipientDomainId);
			} else {
				params.put("hubDomainId", AuthenticationUtil.getUserWorkingDomainId());
			}

			// Owner reset must run before the attachment copy, because saveAttachmentData and
			// constructFilePath read the attachment's domain id. Reversing the order would store
			// file data and paths under the sender's domain.
			resetEntityOwnerInfo(copy, params);

			copyDocAttachmentData(copy);
			return copy;

		} catch (DataException e) {
			throw new DeliveryException(null, e);
		}

	}

	/*
	 * 1. Find all attachment entity and copy attachment data 2. generate new
	 * filepath in the attachment
	 */

	private static void copyDocAttachmentData(DynamicEntity document) throws DataException {
		if (document == null) {
			return;
		}

		// Records System.identityHashCode of visited entities, so an entity reached through
		// several references or a cycle is processed once.
		Set<Integer> processedEntityCode = new HashSet<Integer>();

		copyDocAttachmentData(document, processedEntityCode);

	}

	@SuppressWarnings("unchecked")
	private static void copyDocAttachmentData(DynamicEntity entity, Set<Integer> processedCode) throws DataException {

		if (processedCode.contains(System.identityHashCode(entity))) {
			return;
		}

		processedCode.add(System.identityHashCode(entity));

		String entityName = entity.getEntityName();

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entity.getEntityVersion());

		// Field definitions come from the entity's own version. Any collection field value is cast
		// element by element to DynamicEntity.
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			String fieldId = fieldDef.getFieldId();
			Object fieldValue = entity.get(fieldId);

			if (fieldValue == null) {
				continue;
			}

			if (fieldValue instanceof Collection<?>) {
				for (DynamicEntity childEntity : (Collection<DynamicEntity>) fieldValue) {
					copyDocAttachmentData(childEntity, processedCode);
				}

				continue;
			}

			// Single references are followed only if the field type is an entity type and the
			// value really is a DynamicEntity.
			if (EntityDefModel.isEntityType(fieldDef.getFieldType()) && fieldValue instanceof DynamicEntity) {
				copyDocAttachmentData((DynamicEntity) fieldValue, processedCode);
			}
		}

		// Children are handled before the entity itself, so nested attachments are copied before
		// their parent.
		if (StringUtils.equals(entityName, "Attachment")) {
			// Copy actual files
			String srcFilePath = entity.getString("filePath");
			String protocol = entity.getString("protocol");

			// An attachment without a path or protocol keeps its fields unchanged.
			if (StringUtils.isEmpty(srcFilePath) || StringUtils.isEmpty(protocol)) {
				LOGGER.debug("Empty filepath or protocol in src attachment: [id: " + entity.getId() + "]");

				return;
			}

			// The protocol string chooses which FileManager reads the source file.
			FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);

			copyAttachmentData(fileManager, entity);

		}

	}

	private static void copyAttachmentData(FileManager fileManager, DynamicEntity attachment) throws DataException {
		String srcFilepath = attachment.getString("filePath");

		// Reads the original file through the source protocol; the copy is written through
		// saveAttachmentData rather than this manager.
		InputStream data = fileManager.resolveFile(srcFilepath);

		// If there is no data, the attachment keeps its original filePath and no thumbnail copy is
		// tried.
		if (data == null) {
			LOGGER.warn("WARN", "Cannot get attachment data from filepath: " + srcFilepath);
			return;
		}

		// Generate file path
		String extension = StringUtils.substringAfterLast(srcFilepath, ".");

		String newFilePath = constructFilePath(attachment, extension);

		try {
			saveAttachmentData(attachment, newFilePath, data);
		} finally {
			// The stream is closed even when saving throws.
			IOUtils.closeQuietly(data);
		}

		// filePath changes only after the data is saved. copyThumbnailData reads this new value,
		// so it must run afterwards.
		attachment.put("filePath", newFilePath);

		// Copy thumbnail
		copyThumbnailData(fileManager, srcFilepath, attachment);
	}

	private static void copyThumbnailData(FileManager fileManager, String srcFilePath, DynamicEntity attachment)
			throws DataException {

		// Thumbnails sit at the file path with a "thumbnail/" prefix, e.g.
		// "thumbnail/a/b/report.pdf".
		String srcThumbnailPath = "thumbnail/" + srcFilePath;

		InputStream data = fileManager.resolveFile(srcThumbnailPath);

		// A missing thumbnail is normal and is only logged at debug level.
		if (data == null) {
			LOGGER.debug("Cannot get thumbnail from filepath: " + srcThumbnailPath);
			return;
		}

		String newThumbnailPath = "thumbnail/" + attachment.getString("filePath");

		try {
			saveAttachmentData(attachment, newThumbnailPath, data);
		} finally {
			IOUtils.closeQuietly(data);
		}

	}

	private static void saveAttachmentData(DynamicEntity attachment, String filePath, InputStream data)
			throws DataException {
		// Each saved file is a new AttachmentData entity holding the whole content as a byte array
		// in memory, under the attachment's domain and hub ids.
		DynamicEntity attachmentData = DynamicEntityModel.createDynamicEntity("AttachmentData");

		try {
			attachmentData.setDomainId(attachment.getDomainId());
			attachmentData.setHubDomainId(attachment.getHubDomainId());
			attachmentData.put("fileContent", IOUtils.toByteArray(data));
			attachmentData.put("filePath", filePath);

			DynamicEntityModel.saveEntity(attachmentData);

		} catch (IOException e) {
			// Read failures become a DataException with a fixed code.
			throw new DataException("01000001", e);
		}
	}

	private static String constructFilePath(DynamicEntity attachment, String extension) {
		String domainId = attachment.getDomainId();
		// The equalsIgnoreCase compare against "/" works as a plain equality check.
		if (StringUtils.isBlank(domainId) || DeliveryModel.ROOT_DOMAIN.equalsIgnoreCase(domainId)) {
			domainId = DeliveryModel.ROOT_REPLACE;
		}

		// Builds domain, current date in the "YYYYMMDD" DateTime format, and a fresh UUID, so
		// repeated copies of one file never share a path.
		String filePath = String.format(FILE_PATH_FORMAT, domainId, DateTime.now().format("YYYYMMDD"),
				UUIDGenerator.getUUID() + "." + extension);

		return filePath;
	}

	/**
	 * Reads the keys "domainId" and "hubDomainId". With null or empty params the graph is still
	 * walked but no entity is changed.
	 */
	public static void resetEntityOwnerInfo(DynamicEntity entity, Map<String, Object> params) throws DataException {
		if (entity == null) {
			return;
		}

		Set<Integer> processedEntityCode = new HashSet<Integer>();

		resetEntityOwnerInfo(entity, params, processedEntityCode);

	}

	@SuppressWarnings("unchecked")
	private static void resetEntityOwnerInfo(DynamicEntity entity, Map<String, Object> params,
			Set<Integer> processedCode) throws DataException {

		// Same identity-based visit guard as the attachment walk, with its own set.
		if (processedCode.contains(System.identityHashCode(entity))) {
			return;
		}

		processedCode.add(System.identityHashCode(entity));

		String entityName = entity.getEntityName();

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entity.getEntityVersion());

		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			String fieldId = fieldDef.getFieldId();
			Object fieldValue = entity.get(fieldId);

			if (fieldValue == null) {
				continue;
			}
			// Process many reference type
			if (fieldValue instanceof Collection<?>) {
				for (DynamicEntity childEntity : (Collection<DynamicEntity>) fieldValue) {
					resetEntityOwnerInfo(childEntity, params, processedCode);
				}
				// Process single reference type
			} else if (EntityDefModel.isEntityType(fieldDef.getFieldType()) && fieldValue instanceof DynamicEntity) {
				DynamicEntity fieldEntity = (DynamicEntity) fieldValue;

				resetEntityOwnerInfo(fieldEntity, params, processedCode);
			}
		}

		// An empty value for either key falls back to the current user's domain or working domain.
		// Every reachable entity, children before parents, gets the same pair.
		if (MapUtils.isNotEmpty(params)) {
			String domainId = StringUtils.defaultIfEmpty((String) params.get("domainId"),
					AuthenticationUtil.getUserCurrentDomainId());
			String workingDomainId = StringUtils.defaultIfEmpty((String) params.get("hubDomainId"),
					AuthenticationUtil.getUserWorkingDomainId());

			entity.setDomainId(domainId);
			entity.setHubDomainId(workingDomainId);
		}
	}

}
