package com.core.cbx.view.parser;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.SQLColumn;

import java.util.LinkedList;

/**
 * Parses a named date range into a date search expression.
 *
 */
public class DateRangeParser implements SearchValueParser {

  public static final int NEGATIVE_INFINITY = -9999;
  public static final int POSITIVE_INFINITY = 9999;
  
  private static final String DATE_FORMAT = "YYYY-MM-DD";
  
  /**
   * Named date ranges as day offsets from today.
   *
   */
  private enum DateRange {

    /**
     * Offsets are in days from today and are applied to the day part only. TODAY(0, 0) ends at the
     * end of today, because the upper bound is padded to 23:59:59.
     */
    PST30D(-30, 0), PST1W(-7, 0), PST2W(-14, 0), PST1Y(-365, 0), NXT1W(0, 7), BWT1W(-7, 7),
    TODAY(0, 0);

    private final int from;
    private final int to;

    private DateRange(int from, int to) {
      this.from = from;
      this.to = to;
    }

    private int getFrom() {
      return from;
    }

    private int getTo() {
      return to;
    }

  /**
   * Looks up a date range by its name, ignoring case.
   *
   */
  private static DateRange getDateRangeByType(String dateRangeType) {
    // A null name throws NullPointerException here, which the catch in parse does not handle.
    return Enum.valueOf(DateRange.class, dateRangeType.toUpperCase());
  }
  }
  
  @Override
  public NonTerminatingNode parse(NonTerminatingNode node) throws ActionException {
    if (node instanceof Expression) {
      Expression expression = (Expression) node;
      try {
        Operand operand = expression.getRightOperand();
        if (operand != null) {
          // Convert the type.
          DateRange dateRange = DateRange.getDateRangeByType(operand.getValue());

          DateTime today = DateTime.today();
          if (dateRange.getFrom() <= NEGATIVE_INFINITY) {
            // Ranges whose start is at or below NEGATIVE_INFINITY have no lower bound, so only the
            // end day is kept, with TYPE_LESSEQUAL against midnight of that day. No listed range
            // reaches this bound yet.
            expression.setRightOperand(new Operand(today.plusDays(dateRange.getTo()).format(DATE_FORMAT) + " 00:00:00"));
            expression.setType(Expression.TYPE_LESSEQUAL);
          } else if (dateRange.getTo() >= POSITIVE_INFINITY) {
            // Ranges whose end is at or above POSITIVE_INFINITY have no upper bound, so only the
            // start day is kept, with TYPE_GREATEREQUAL against the last second of that day.
            expression.setRightOperand(new Operand(today.plusDays(dateRange.getFrom()).format(DATE_FORMAT) + " 23:59:59"));
            expression.setType(Expression.TYPE_GREATEREQUAL);
          } else {
            // Bounded range: two operands from the start of the first day to the end of the last
            // day. For example, PST1W gives today minus 7 days at 00:00:00 through today at
            // 23:59:59, which covers eight calendar days.
            LinkedList<Operand> operandList = new LinkedList<>();

            Operand fromOperand = new Operand(
                Operand.TYPE_STATIC,
                today.plusDays(dateRange.getFrom()).format(DATE_FORMAT) + " 00:00:00"
            );

            Operand toOperand = new Operand(
                Operand.TYPE_STATIC,
                today.plusDays(dateRange.getTo()).format(DATE_FORMAT) + " 23:59:59"
            );

            operandList.add(fromOperand);
            operandList.add(toOperand);

            expression.setRightOperands(operandList);
            expression.setType(Expression.TYPE_BETWEEN);
          }
          
          // The data type is set for every range name that resolves, whichever branch ran.
          expression.setDataType(SQLColumn.TYPE_DATETIME);
        }
      } catch (IllegalArgumentException e) {
        // valueOf throws IllegalArgumentException for an unknown name. That is rethrown here as an
        // ActionException, so a bad range name never reaches the search.
        throw new ActionException("010010", "No enum in DateRangeParser$DateRange.", e);
      }
    }
    // Nodes that are not an Expression, or that have no right operand, are returned unchanged.
    return node;
  }

}
