/*
 * Finds reference document ids by evaluating a configured CoreEL expression against the document,
 * yielding at most one id.
 */
package com.core.cbx.trigger;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CoreElCpmTaskRefDocIdFinder implements CpmTaskRefDocIdFinder
{

	private final CNTLogger logger = LogFactory.getLogger(CoreElCpmTaskRefDocIdFinder.class);
	
	private final String expression;
	
	public CoreElCpmTaskRefDocIdFinder(String expression)
	{
		this.expression = expression;
	}

	@Override
	public List<String> findRefDocId(DynamicEntity doc)
	{
		List<String> result = new ArrayList<String>();
		try {
			// The result is cast to String; a non-String result throws ClassCastException, which
			// the generic catch below handles.
			String id = (String)CoreEL.evaluate(expression, new ExpressionContext(doc));
			// Null or empty results add nothing, leaving the list empty.
			if (!StringUtils.isEmpty(id)) {
				result.add(id);
			}
		} catch (ExpressionException expr) {
			logger.warn(expr.getId(), "Cannot evaluate expression: " + expression);
			logger.info("Cannot evaluate expression: " + expression, expr);
		} catch (Exception e1) {
			// Failures are only logged, so callers get a list, possibly empty, rather than an
			// exception.
			logger.warn("Error", "Cannot evaluate expression: " + expression);
		}
		return result;
	}

}
