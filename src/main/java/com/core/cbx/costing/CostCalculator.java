/*
 * Works out a cost sheet's totals from its elements. Each element's cost comes from a shared
 * CostElementCalculator, and the costs are summed into a total and a base cost. Each element then
 * gets its share of the total as a percentage, and both sums are converted at an alternate
 * exchange rate. Results and calError flags are written onto the sheet and its elements rather
 * than returned.
 */
package com.core.cbx.costing;

import com.core.cbx.calculation.CalculationHelper;
import com.core.cbx.common.calculation.CalculationException;
import com.core.cbx.common.calculation.Calculator;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.costing.util.ExchangeRateUtil;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

public class CostCalculator {

	private static final CNTLogger LOGGER = LogFactory.getLogger(CostCalculator.class);

	private final CostElementCalculator costElementCalculator = new CostElementCalculator();

	/**
	 * calculate cost sheet info
	 * 
	 * @param doc
	 * @param costSheet
	 * @throws DataException
	 */
	public void calculate(DynamicEntity doc, DynamicEntity costSheet) throws DataException {
		BigDecimal baseCost = BigDecimal.ZERO;
		BigDecimal baseAltCost = BigDecimal.ZERO;
		BigDecimal totalCost = BigDecimal.ZERO;
		BigDecimal altCost = BigDecimal.ZERO;

		// this detect if there are error occurs in calculation
		costSheet.put("calError", Boolean.FALSE);

		LOGGER.debug("calculate cost sheet " + costSheet.getString("costSheetNo") + " of template: "
				+ costSheet.getString("templateId"));

		// With no elements nothing below runs: only calError is reset, and the sheet keeps
		// whatever totals it already held.
		List<DynamicEntity> elements = (List<DynamicEntity>) costSheet.get("elements");
		if (CollectionUtils.isNotEmpty(elements)) {
			try {
				Calculator calculator = CalculationHelper.getCalculator();

				// process elements in order of seqNo
				Collections.sort(elements, new Comparator<DynamicEntity>() {

					@Override
					public int compare(DynamicEntity o1, DynamicEntity o2) {
						// Sorts the sheet's own list in place by seqNo; if several elements are
						// flagged isBaseCost, the one with the highest seqNo becomes the base
						// cost.
						return o1.getLong("seqNo").compareTo(o2.getLong("seqNo"));
					}
				});

				// process every cost element
				for (DynamicEntity costElement : elements) {
					costElement.put("calError", Boolean.FALSE);

					CostElementContext costElementContext = new CostElementContext(costSheet, costElement, doc);
					// A failure in one element is contained: its cost is forced to zero and both
					// element and sheet are flagged, so it adds nothing to the total and the loop
					// goes on.
					try {
						costElementCalculator.calculate(costElementContext);
					} catch (Exception e) {
						LOGGER.error("error", "Fail to calculate cost element " + costElement.getId(), e);
						costElement.put("cost", BigDecimal.ZERO);
						costElement.put("calError", Boolean.TRUE);
						costSheet.put("calError", Boolean.TRUE);
					}

					BigDecimal cost = costElement.getBigDecimal("cost");
					LOGGER.debug("calculate cost value : " + cost);

					// found the base cost
					if (cost != null) {
						if (BooleanUtils.isTrue(costElement.getBoolean("isBaseCost"))) {
							baseCost = cost;
							LOGGER.debug("set as base cost: " + baseCost);
						}

						// add to total
						totalCost = calculator.add(totalCost, cost);
						LOGGER.debug("total cost: " + totalCost);
					}
				}

				LOGGER.debug("bigin calculate percentage...");

				// calculate percentage for every cost element
				for (DynamicEntity costElement : elements) {
					LOGGER.debug("calculate percentage of [" + costElement.getLong("seqNo") + "]");

					BigDecimal percentage = BigDecimal.ZERO;
					BigDecimal cost = costElement.getBigDecimal("cost");
					// trying to avoid error of divide by zero
					if (totalCost.compareTo(BigDecimal.ZERO) != 0 && cost != null) {
						percentage = calculator.multiply(calculator.divide(cost, totalCost), BigDecimal.valueOf(100));
						LOGGER.debug("calculated percentage: " + percentage);
					}

					costElement.put("percentage", percentage);
				}

				LOGGER.debug("end calculate percentage...");

				LOGGER.debug("bigin retrieve altExRate...");
				// A fixed rate on the sheet wins; otherwise the rate from the sheet currency to
				// the alternate currency is looked up from the configured source, on the date in
				// the doc field named by exRateAnchorDateFieldId.
				BigDecimal altExRate = costSheet.getBigDecimal("altExRateFixed");
				if (altExRate == null) {
					try {
						String exRateSource = costSheet.getString("altExRateSource");
						LOGGER.debug("get exRateSource: " + exRateSource);
						String from = costSheet.getEntity("currency").getString("code");
						LOGGER.debug("get from: " + from);
						String to = costSheet.getEntity("altCurrency").getString("code");
						LOGGER.debug("get to: " + to);
						String anchorDateFieldId = costSheet.getString("exRateAnchorDateFieldId");
						LOGGER.debug("get anchorDateFieldId: " + anchorDateFieldId);
						DateTime anchorDate = doc.getDateTime(anchorDateFieldId);
						LOGGER.debug("get anchorDate: " + anchorDate);
						altExRate = ExchangeRateUtil.getRate(exRateSource, from, to, anchorDate);
						LOGGER.debug("get altExRate: " + altExRate);
					} catch (DataException e) {
						// A failed lookup leaves altExRate null, so the alternate costs stay zero.
						LOGGER.error("ERROR", "Failed to get altExRate", e);
						costSheet.put("calError", Boolean.TRUE);
					}

					costSheet.put("altExRateSrcValue", altExRate);
				}

				LOGGER.debug("end retrieve altExRate...");

				if (altExRate != null) {
					// Example: baseCost 200 and total 260 at rate 7.8 give baseAltCost 1560 and
					// altCost 2028.
					baseAltCost = calculator.multiply(baseCost, altExRate);
					altCost = calculator.multiply(totalCost, altExRate);
				}

				LOGGER.debug("final baseCost: " + baseCost);
				LOGGER.debug("final baseAltCost: " + baseAltCost);
				LOGGER.debug("final totalCost: " + totalCost);
				LOGGER.debug("final altCost: " + altCost);

				// update total info
				costSheet.put("baseCost", baseCost);
				costSheet.put("baseAltCost", baseAltCost);
				costSheet.put("cost", totalCost);
				costSheet.put("altCost", altCost);
			} catch (CalculationException e) {
				// An arithmetic failure skips the later steps, so none of the four totals is
				// written back.
				LOGGER.error("ERROR", "Failed in calculation", e);
				costSheet.put("calError", Boolean.TRUE);
			}

		}

	}

}
