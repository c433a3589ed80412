package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetBasketDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Builds one catalog entry per basket owned by the current user, with its quotation, cost sheet
 * and basket attached.
 */
public class GetBasketDocAction extends BaseAction<GetBasketDoc> {
	
	// SQL parameter constants
	private static final String ID = "id";
	
	// entity name constants 
	private static final String ENTITY_NAME_VQ = "Vq";
	
	// module id constants
	private static final String MODULE_ID_VQ = "vq";

	// data dictionary fields 
	private static final String CATALOG = "Catalog";
	private static final String COSTSHEET = "costSheet";
	private static final String CATALOG_ID = "catalogId";
	private static final String VQ_ID = "vqId";

	@Override
	protected void process(final GetBasketDoc actionContext) throws ActionException {
		List<DynamicEntity> newDocList = new ArrayList<DynamicEntity>();
		try {
			String domainId = actionContext.getDomainId();
			String loginId = actionContext.getLoginId();
			// Baskets are matched on createUser in the form loginId@domainId, for example
			// "jdoe@DM1".
			String createUser = loginId + "@" + domainId;
			final Criterion basketCriterion = new Criterion("Basket");
			basketCriterion.addRestriction(Restriction.eq("createUser", createUser));
			List<DynamicEntity> docList = DynamicEntityModel.findEntities(basketCriterion, false);
			for (DynamicEntity doc : docList) {
				String catalogId = doc.getString(CATALOG_ID);
				// Get Catalog of the correspond basket
				DynamicEntity catalog = DynamicEntityModel.findUniqueEntityBy(CATALOG, ID,
						catalogId, false);
				// A missing catalog leaves this basket out of the result; later baskets are still
				// processed.
				if (catalog == null) {
					continue;
				}
				// Get Quotation of the correspond basket
				String vqId = doc.getString(VQ_ID);
				// Passing true here differs from the other lookups; if no quotation is found, the
				// basket is left out of the result.
				DynamicEntity quotation = DynamicEntityModel.findUniqueEntityBy(ENTITY_NAME_VQ, ID,
						vqId, true);
				if (quotation == null) {
					continue;
				}

				// Get the Cost Sheet of the correspond quotation
				String costSheetNo = doc.getString("costSheetNo");
				Criterion costSheetC = new Criterion("CostSheet");
				costSheetC.addRestriction(Restriction.eq("costSheetNo", costSheetNo));
				costSheetC.addRestriction(Restriction.eq("docId", vqId));
				costSheetC.addRestriction(Restriction.eq("isLatest", 1));
				List<DynamicEntity> costSheets = DynamicEntityModel.findEntities(costSheetC, false);
				DynamicEntity costSheet = null;
				if( CollectionUtils.isNotEmpty(costSheets)){
					// Only the first latest cost sheet is taken; with none found, costSheet stays
					// null and is stored as null.
					costSheet = costSheets.get(0);
				}
				// The catalog gets a fresh id on every call, so the same catalog appears as
				// distinct entries for different baskets.
				catalog.setId(UUIDGenerator.getUUID());
				quotation.put(COSTSHEET, costSheet);
				catalog.put(MODULE_ID_VQ, quotation);
				catalog.put("basket", doc);
				newDocList.add(catalog);
			}
		} catch (Exception e) {
			// Any exception, including runtime ones, goes through the shared handler, and no
			// result is set.
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
		actionContext.setResult("result", newDocList);
	}

}
