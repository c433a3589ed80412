package com.core.cbx.data;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.conf.entity.NumberFormatConstants;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.security.AuthenticationUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

/**
 * The helper to get the field properties of entity.
 */
public final class EntityFieldHelper {

  private EntityFieldHelper() {
  }

  /**
   * Get the system config value of the config key for the user working domain.
   *
   * @param configKey The config key.
   * @return The config value.
   */
  private static String getSystemConfigValue(String configKey) {
    return SystemConfigManager.getInstance()
        .getConfigValue(configKey, AuthenticationUtil.getUserWorkingDomainId());
  }

  /**
   * Get the digits after decimal of the field. The priority is: field config >
   * DIGITS_AFTER_DECIMAL_ALLOWED config >
   * {@link NumberFormatConstants#DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED}.
   *
   * @param entityName The entity name.
   * @param fieldId The field id of the entity.
   * @return The decimal of the field.
   */
  public static int getScale(String entityName, String fieldId) {
    // Looks up a per-field key first, e.g. "data.decimal.scale.Order.amount" for entity "Order"
    // and field "amount", all read for the user working domain.
    String scaleStr = getSystemConfigValue(
        "data.decimal.scale." + entityName + "." + fieldId);
    if (StringUtils.isBlank(scaleStr)) {
      scaleStr = getSystemConfigValue("DIGITS_AFTER_DECIMAL_ALLOWED");
    }
    if (StringUtils.isBlank(scaleStr)) {
      return NumberFormatConstants.DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED;
    }
    // A configured value that is not a whole number makes Integer.parseInt throw
    // NumberFormatException; only blank falls back to the default.
    return Integer.parseInt(scaleStr);
  }

  /**
   * Get the rounding mode of the field. The priority is: field config >
   * ROUNDING_MODE config > {@link NumberFormatConstants#DEFAULT_ROUNDING_MODE}.
   *
   * @param entityName The entity name.
   * @param fieldId The field id of the entity.
   * @return The rounding mode of the field.
   */
  public static RoundingMode getRoundingMode(String entityName, String fieldId) {
    String roundingModeStr = getSystemConfigValue(
        "data.decimal.roundingMode." + entityName + "." + fieldId);
    if (StringUtils.isBlank(roundingModeStr)) {
      roundingModeStr = getSystemConfigValue("ROUNDING_MODE");
    }
    if (StringUtils.isBlank(roundingModeStr)) {
      return NumberFormatConstants.DEFAULT_ROUNDING_MODE;
    }
    // RoundingMode.valueOf needs the exact constant name such as "HALF_UP"; any other text throws
    // IllegalArgumentException.
    return RoundingMode.valueOf(roundingModeStr);
  }

  /**
   * Get {@link BigDecimal} value with the scale and rounding mode of the field.
   *
   * @param entityName The entity name.
   * @param fieldId The field id of the entity.
   * @param value The value to be rounded.
   * @return The rounded BigDecimal value, or null if the value converts to null.
   */
  public static BigDecimal round(String entityName, String fieldId, Object value) {
    BigDecimalConverter converter = new BigDecimalConverter();
    BigDecimal val = converter.doConvert(value);
    if (val == null) {
      return val;
    }
    // Scale and rounding mode are each resolved from config on every call. For example, 2.345 at
    // scale 2 with HALF_UP gives 2.35.
    return val.setScale(getScale(entityName, fieldId), getRoundingMode(entityName, fieldId));
  }

}
