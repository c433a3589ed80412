/*
 * Turns the nodes of a search condition tree into SQL text. The format methods return a relational
 * operator, an expression or an operand as a string, and the other methods write one connective or
 * comparison form into a buffer. Criterion attaches an implementation chosen by database type to
 * the merged condition before rendering it.
 */
package com.core.cbx.data.search;

import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

public interface Formatter {

    String format(RelationalOperator tuple);

    String format(Expression expr);

    String format(Operand operand);

    /**
     * The void methods write into the caller's buffer rather than returning text, so one buffer
     * can collect a whole clause across calls.
     */
    void formatAnd(StringBuffer sb);

    void formatOr(StringBuffer sb);

    void formatEqual(StringBuffer sb, Expression expr);

    void formatNotEqual(StringBuffer sb, Expression expr);

    void formatGreater(StringBuffer sb, Expression expr);

    void formatLess(StringBuffer sb, Expression expr);

    void formatGreaterEqual(StringBuffer sb, Expression expr);

    void formatLessEqual(StringBuffer sb, Expression expr);

    void formatLike(StringBuffer sb, Expression expr);

    void formatNotLike(StringBuffer sb, Expression expr);

    void formatBetween(StringBuffer sb, Expression expr);

    void formatNotBetween(StringBuffer sb, Expression expr);

    void formatLeftOperand(StringBuffer sb, Expression expr);

    void formatIn(StringBuffer sb, Expression expr);

    void formatNotIn(StringBuffer sb, Expression expr);

    void formatBeginWith(StringBuffer sb, Expression expr);

    void formatNotBeginWith(StringBuffer sb, Expression expr);

    void formatEndWith(StringBuffer sb, Expression expr);

    void formatNotEndWith(StringBuffer sb, Expression expr);

    void setIncludeDataType(boolean b);

	void formatIsBlank(StringBuffer sb, Expression expr);

	void formatIsNotBlank(StringBuffer sb, Expression expr);

}
