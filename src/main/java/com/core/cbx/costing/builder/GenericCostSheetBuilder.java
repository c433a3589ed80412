/*
 * Creates a cost sheet for a document only when it has none yet. If no sheet is found, it takes
 * the template from CostUtil.findHighestScoreTemplate and copies that template's header settings
 * onto a new CostSheet. It then builds one CostElem per template element. The result holds at most
 * one new sheet and is empty when sheets already exist or no template is found.
 */
package com.core.cbx.costing.builder;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.costing.util.CostUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Generic Cost sheet builder<br>
 * <br>
 * build cost sheet
 * 
 */
public class GenericCostSheetBuilder implements CostSheetBuilder {

	private static final CNTLogger LOGGER = LogFactory.getLogger(GenericCostSheetBuilder.class);

	@Override
	public List<DynamicEntity> build(DynamicEntity doc) throws DataException {
		List<DynamicEntity> originCostSheets = getOriginCostSheets(doc);
		List<DynamicEntity> costSheets = new ArrayList<DynamicEntity>();
		// Even one existing sheet suppresses creation, so calling build again for such a document
		// returns an empty list.
		if (CollectionUtils.isEmpty(originCostSheets)) {
			// new created
			DynamicEntity costTempl = CostUtil.findHighestScoreTemplate(doc);
			if (costTempl == null) {
				LOGGER.debug("No costTempl found for the doc");
				return costSheets;
			}

			DynamicEntity costSheet = DynamicEntityModel.createDynamicEntity("CostSheet");
			// Currency, alternate currency, fixed rate and anchor-date field copied here drive the
			// exchange-rate step in CostCalculator.
			buildHeader(costSheet, costTempl, doc);
			buildElements(costSheet, costTempl, doc);
			costSheets.add(costSheet);
		}

		return costSheets;
	}

	/**
	 * build header of costSheet
	 * 
	 * @param costSheet
	 * @param costTempl
	 * @param doc
	 */
	protected void buildHeader(DynamicEntity costSheet, DynamicEntity costTempl, DynamicEntity doc) {
		costSheet.put("templateId", costTempl.getId());
		costSheet.put("templName", costTempl.getString("name"));
		costSheet.put("docId", doc.getId());
		costSheet.put("currency", costTempl.get("currency"));
		costSheet.put("altCurrency", costTempl.get("altCurrency"));
		costSheet.put("allowAddDeleteElements", costTempl.get("allowAddDeleteElements"));
		costSheet.put("altExRateSource", costTempl.get("altExRateSource"));
		costSheet.put("altExRateFixed", costTempl.get("altExRateFixed"));
		costSheet.put("exRateAnchorDateFieldId", costTempl.get("exRateAnchorDateFieldId"));
	}

	/**
	 * build elements of costSheet
	 * 
	 * @param costSheet
	 * @param costTempl
	 * @param doc
	 * @throws DataException
	 */
	protected void buildElements(DynamicEntity costSheet, DynamicEntity costTempl, DynamicEntity doc)
			throws DataException {
		Criterion criterion = new Criterion("CostTemplElem");
		criterion.addRestriction(Restriction.eq("parentId", costTempl.getId()));
		// Template elements are matched by parentId equal to the template id; if there are none
		// the sheet gets no elements key, and CostCalculator then leaves its totals untouched.
		List<DynamicEntity> els = DynamicEntityModel.findEntities(criterion, true);
		if (CollectionUtils.isNotEmpty(els)) {
			List<DynamicEntity> elements = new ArrayList<DynamicEntity>(els.size());
			// The list is attached before it is filled; the sheet holds this same list object, so
			// the elements added below appear on it.
			costSheet.put("elements", elements);
			for (DynamicEntity el : els) {
				// build element
				DynamicEntity costElem = buildElement(el, costTempl, doc);
				elements.add(costElem);
			}
		}
	}

	/**
	 * build one cost element
	 * 
	 * @param costTemplElem
	 * @param costTempl
	 * @param doc
	 * @return
	 * @throws DataException
	 */
	protected DynamicEntity buildElement(DynamicEntity costTemplElem, DynamicEntity costTempl, DynamicEntity doc)
			throws DataException {
		DynamicEntity costElem = DynamicEntityModel.createDynamicEntity("CostElem");
		costElem.put("templElementId", costTemplElem.getId());
		// CostCalculator sorts on seqNo, so each template element needs one.
		costElem.put("seqNo", costTemplElem.get("seqNo"));
		costElem.put("description", costTemplElem.get("description"));
		costElem.put("sourceType", costTemplElem.get("sourceType"));
		costElem.put("source", costTemplElem.get("source"));
		costElem.put("basisId", costTemplElem.get("basisId"));
		costElem.put("sourceValue", costTemplElem.get("sourceValue"));

		costElem.put("sourceCurrency", costTemplElem.get("sourceCurrency"));
		costElem.put("exRateSource", costTemplElem.get("exRateSource"));
		costElem.put("exRateFixed", costTemplElem.get("exRateFixed"));
		costElem.put("subtotalExpression", costTemplElem.get("subtotalExpression"));
		costElem.put("isBaseCost", costTemplElem.get("isBaseCost"));
		costElem.put("isEditable", costTemplElem.get("isEditable"));
		costElem.put("anchorDateFieldId", costTemplElem.get("anchorDateFieldId"));
		// Currency comes from the template header, not the template element, so every element
		// starts in the sheet's currency.
		costElem.put("currency", costTempl.get("currency"));

		return costElem;
	}

	/**
	 * get all cost sheets for the doc
	 * 
	 * @param doc
	 * @return
	 * @throws DataException
	 */
	protected List<DynamicEntity> getOriginCostSheets(DynamicEntity doc) throws DataException {
		// Returns an empty list rather than null when nothing matches, so build can test it with
		// isEmpty.
		List<DynamicEntity> originCostSheets = new ArrayList<>();

		Criterion criterion = new Criterion("CostSheet");
		criterion.addRestriction(Restriction.eq("docId", doc.getId()));
		List<DynamicEntity> rst = DynamicEntityModel.findEntities(criterion, true);
		if (CollectionUtils.isNotEmpty(rst)) {
			originCostSheets.addAll(rst);
		}

		return originCostSheets;
	}

}
