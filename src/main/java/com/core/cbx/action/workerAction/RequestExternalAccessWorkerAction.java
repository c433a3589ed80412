/*
 * Records a request from the current user's domain for external access to a party, keeping one
 * latest request per domain and party. execute looks up the latest request, then either builds a
 * new pending one or acts on the old one by its status. A rejected request is kept but marked not
 * latest, and a new pending request with the next version takes its place. Every save goes through
 * saveRequest, which stamps status, domain and time. After execute, getResult gives one of four
 * outcome strings, or null, and getRequest gives the request that applies.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Request external access to a party. A new or re-submitted request is saved as pending.
 * 
 */
public class RequestExternalAccessWorkerAction implements WorkerAction {
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(RequestExternalAccessWorkerAction.class);
	
	private static final String BUSINESS_NAME = "businessName";
	
	private static final String COMPANY_NAME = "companyName";
	
	private final DynamicEntity externalParty;
	
	private final String accessCategory;
	
	/**
	 * Set by execute, or by processExistingRequest in the rejected case; stays null until execute
	 * succeeds.
	 */
	private DynamicEntity request;
	
	/**
	 * Outcome string described on getResult; null when an existing request has a status other than
	 * rejected, pending or approved.
	 */
	private String result;

	/**
	 * The external access request.
	 * 
	 * @param accessCategory - the access category
	 * @param externalParty - the external party
	 */
	public RequestExternalAccessWorkerAction(String accessCategory, DynamicEntity externalParty) {
		this.accessCategory = accessCategory;
		this.externalParty = externalParty;
	}

	@Override
	public void execute() throws ActionException {
		DynamicEntity accessRequest;
		try {
			// Finds the single request marked latest for this party within the user's current
			// domain, or null if there is none.
			accessRequest = getExternalAccessRequest(externalParty);
			
			String processResult = null;
			if(accessRequest == null) {
				accessRequest = DynamicEntityModel.createDynamicEntity("ExternalAccessRequest");
				
				// no previous request, save a new pending one
				processResult = processNewRequest(accessRequest, externalParty, accessCategory);
			} else {
				processResult = processExistingRequest(accessRequest, externalParty, accessCategory);
			}
			
			this.result = processResult;
			// In the re-process case processExistingRequest has already set request to the new
			// entity, and accessRequest still points at the rejected one, so assigning it here
			// would undo that.
			if(!StringUtils.equals(processResult, "re-process")) {
				this.request = accessRequest;
			}
			
		} catch (DataException e) {
			// Any data failure in lookup, serialization or save surfaces as action error 010070.
			throw new ActionException("010070", "Fail to request external access.", e);
		}
		
	}
	
	public DynamicEntity getRequest() {
		return this.request;
	}
	
	/**
	 * Result of the request, could be: <br>
	 * - new-process, the document is new <br>
	 * - re-process, the previous request is rejected, new request is generated <br>
	 * - processing, the request is pending <br>
	 * - processed, the previous request is already approved <br>
	 * 
	 * @return the result
	 */
	public String getResult() {
		return this.result;
	}
	
	private String processNewRequest(DynamicEntity newRequest, DynamicEntity externalParty, String accessCategory) throws DataException {
		String partyNameField = resolveToPartyNameFieldId(accessCategory);
		
		// The whole party entity is stored as serialized bytes, so the request keeps a snapshot of
		// the party as it was when requested.
		byte[] partyObject = SerializationManager.serialize(externalParty);
		
		newRequest.put("externalPartyObject", partyObject);
		newRequest.put("accessCategory", accessCategory);
		newRequest.put("ownerDomainId", AuthenticationUtil.getUserCurrentDomainId());
		newRequest.put("requesterReference", AuthenticationUtil.getUser().getEmail());
		newRequest.put("externalPartyId", externalParty.getId());
		// The display name is read from a field chosen by category, for example companyName for
		// "forwarders".
		newRequest.put("referenceName", externalParty.get(partyNameField));
		
		saveRequest(newRequest, "pending");
		
		return "new-process";
	}
	
	private String processExistingRequest(DynamicEntity existingRequest, DynamicEntity externalParty, String accessCategory) throws DataException {
		String processResult = null;
		
		// A status outside the three handled values falls through all branches, so nothing is
		// saved and null is returned.
		String requestStatus = (String)existingRequest.get("status");
		
		if(StringUtils.equals(requestStatus, "rejected")) { //is the request is rejected before
			// The old request is saved with isLatest false and status rejected before the new one
			// is built, so the latest-request lookup will not return it again.
			existingRequest.put("isLatest", Boolean.FALSE);
			saveRequest(existingRequest, "rejected");
			
			DynamicEntity newRequest = DynamicEntityModel.createDynamicEntity("ExternalAccessRequest");
			
			// The new request continues the numbering: a rejected request at version 2 is followed
			// by one at version 3.
			newRequest.setVersion(existingRequest.getVersion() + 1L);
			
			processNewRequest(newRequest, externalParty, accessCategory);
			this.request = newRequest;
			
			processResult = "re-process";
		} else if(StringUtils.equals(requestStatus, "pending")) {
			//just update the details if any
			processNewRequest(existingRequest, externalParty, accessCategory);
			
			processResult = "processing";
		} else if(StringUtils.equals(requestStatus, "approved")) {
			LOGGER.info("External access: " + existingRequest.getId() + " is already processed and approved");
			processResult = "processed";
		}
		
		return processResult;
	}
	
	private void saveRequest(DynamicEntity externalAccessRequest, String status) throws DataException {
		// Every save stores domainId "/", sets the given status and refreshes updatedOn, whatever
		// values the entity held before.
		externalAccessRequest.put("domainId", "/");
		externalAccessRequest.put("status", status);
		externalAccessRequest.put("updatedOn", DateTime.now());
		DynamicEntityModel.saveEntity(externalAccessRequest);
	}
	
	private DynamicEntity getExternalAccessRequest(DynamicEntity externalParty) throws DataException {
		Criterion criterion = new Criterion("ExternalAccessRequest");
		criterion.addRestriction(Restriction.eq("ownerDomainId", AuthenticationUtil.getUserCurrentDomainId()));
		criterion.addRestriction(Restriction.eq("externalPartyId", externalParty.getId()));
		// Only the request flagged as latest matches, so superseded rejected requests are
		// excluded.
		criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
		
		return DynamicEntityModel.findUniqueBy(criterion, false);
	}

	private String resolveToPartyNameFieldId(String category) {
		String field = null;
		
		// Only the exact value "forwarders" selects companyName; any other category, null
		// included, selects businessName.
		if(StringUtils.equals(category, "forwarders")) {
			field = COMPANY_NAME;
		} else {
			field = BUSINESS_NAME;
		}
		
		return field;
	}

}
