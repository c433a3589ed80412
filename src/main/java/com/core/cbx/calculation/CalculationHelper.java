package com.core.cbx.calculation;

import com.core.cbx.common.calculation.CalculationException;
import com.core.cbx.common.calculation.Calculator;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.FormattingProfileManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

/**
 * The calculation helper class.
 */
public final class CalculationHelper {
	/**
	 * {@link CalculationException} id thrown when the calculator cache cannot be accessed.
	 */
	public static final String EXCEPTION_ID_05 = "000005";

	/** The digits after decimal allowed. */
	private static final Integer DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED = 5;

	/** The rounding mode. */
	private static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

	/** The digits before decimal allowed. */
	private static final Integer DEFAULT_DIGITS_BEFORE_DECIMAL_ALLOWED = 20;
	
	/** The calculator cache name */
	private static final String CALCULATOR_CACHE_NAME = "CALCULATOR_CACHE";

	/** The logger. */
	private static CNTLogger logger = LogFactory
			.getLogger(CalculationHelper.class);

	/**
	 * Private constructor as this is a helper class.
	 */
	private CalculationHelper() {
	}

	/**
	 * Gets the Calculator with settings associated to current domain.
	 * 
	 * Use zero handling mode associated to domain by calling
	 * SystemConfigManager
	 * 
	 * @return The Calculator.
	 * @throws CalculationException
	 *             If the calculator cache cannot be accessed.
	 * @see com.core.cbx.conf.service.SystemConfigManager
	 */
	public static Calculator getCalculator() throws CalculationException {
		// Without a logged-in user the calculator is built for the root domain "/".
		String domainId = "/";

		if(AuthenticationUtil.getUser() != null) {
			domainId = AuthenticationUtil.getUserWorkingDomainId();
		}

		// Delegates with a null zero handling mode, so the mode configured for the domain applies.
		return getCalculator(domainId);
	}

	/**
	 * Gets the Calculator with settings associated to current domain.
	 * 
	 * Use zero handling mode "ZERO"
	 * 
	 * @return The Calculator.
	 * @throws CalculationException
	 *             If the calculator cache cannot be accessed.
	 */
	public static Calculator getCalculatorWithZeroHandling() throws CalculationException {
		String domainId = "/";

		if(AuthenticationUtil.getUser() != null) {
			domainId = AuthenticationUtil.getUserWorkingDomainId();
		}

		// Forces "ZERO" handling and caches under a key separate from the domain's default
		// calculator.
		return getCalculator("ZERO",domainId);
	}

	/**
	 * Gets the Calculator with settings associated to specify domain.
	 * 
	 * Use zero handling mode associated to domain by calling
	 * SystemConfigManager
	 * 
	 * @param domainId
	 *            the domainId.
	 * 
	 * @return The Calculator.
	 * @throws CalculationException
	 *             If the calculator cache cannot be accessed.
	 * @see com.core.cbx.conf.service.SystemConfigManager
	 */
	public static Calculator getCalculator(String domainId)
			throws CalculationException {
		// A null mode keeps the configured ZERO_HANDLING_MODE and yields a cache key distinct from
		// any explicit mode.
		return getCalculator(null, domainId);
	}

	/**
	 * Gets the Calculator with settings associated to specify domain.
	 * 
	 * Use zero handling mode specified
	 * 
	 * @param domainId
	 *            the domainId.
	 *            
	 * @param zeroHandlingMode
	 *            the zero handling mode, or null to use the mode configured
	 *            for the domain.
	 * 
	 * @return The Calculator.
	 * @throws CalculationException
	 *             If the calculator cache cannot be accessed.
	 */
	public static Calculator getCalculator(String zeroHandlingMode, String domainId) throws CalculationException {
		Calculator calculator = null;
		try {
			GenericCacheManager cacheManager = GenericCacheManager.getInstance();
			// The key combines domain and mode, so each domain and mode pair caches its own
			// calculator instance.
			String cacheKey = cacheManager.generateCacheKey(domainId,
					zeroHandlingMode);
			calculator = (Calculator) cacheManager.get(CALCULATOR_CACHE_NAME,
					cacheKey);
			// On a cache miss a new calculator is built from the domain config; two threads may
			// both build one, and the later put wins.
			if (calculator == null) {
				calculator = getNewCalculator(domainId);
				if (zeroHandlingMode != null) {
					// An explicit mode overrides the ZERO_HANDLING_MODE that getNewCalculator has
					// just set.
					calculator.setZeroHandlingMode(zeroHandlingMode);
				}
				
				// The cached instance is returned to every later caller with this key, so callers
				// share it.
				cacheManager.put(CALCULATOR_CACHE_NAME, cacheKey, calculator);
				
			} 
		} catch (DataException e) {
			// Any cache failure is reported as id 000005; the original DataException is not
			// attached.
			throw new CalculationException(EXCEPTION_ID_05);
		}
		return calculator;
	}
	
	
	/**
	 * Get Calculator by specific domain.
	 * 
	 * @param domainId
	 *            the domain id.
	 * @return The calculator.
	 */
	private static Calculator getNewCalculator(String domainId) {
		// Blank or missing config falls back to the defaults of 5 digits after and 20 before the
		// decimal point.
		String digitsAfterDecimalAllowed = getConfigAttribue(domainId,
				"DIGITS_AFTER_DECIMAL_ALLOWED",
				String.valueOf(DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED));
		String digitsBeforeDecimalAllowed = getConfigAttribue(domainId,
				"DIGITS_BEFORE_DECIMAL_ALLOWED",
				String.valueOf(DEFAULT_DIGITS_BEFORE_DECIMAL_ALLOWED));
		String roundingModeStr = SystemConfigManager.getInstance()
				.getConfigValue("ROUNDING_MODE", domainId);
		RoundingMode roundingMode = null;
		try {
			// The config string must match a RoundingMode constant name exactly, such as "HALF_UP"
			// or "DOWN"; blank means HALF_UP.
			roundingMode = StringUtils.isNotBlank(roundingModeStr) ? RoundingMode
					.valueOf(roundingModeStr) : DEFAULT_ROUNDING_MODE;
		} catch (IllegalArgumentException e) {
			// An unknown rounding mode name is only logged at debug level and then replaced by
			// HALF_UP.
			logger.debug("The format of rounding mode string is not correct and it will set default value HALF UP");
			roundingMode = DEFAULT_ROUNDING_MODE;
		}

		// Integer.valueOf throws NumberFormatException when a configured digit count is not
		// numeric; this is not caught here.
		Calculator calculator = new Calculator(
				Integer.valueOf(digitsAfterDecimalAllowed), roundingMode,
				Integer.valueOf(digitsBeforeDecimalAllowed));

		// The truncate direction defaults to "left" and the zero handling mode to "EXCEPTION" when
		// not configured.
		String truncateDirection = getConfigAttribue(domainId,
				"TRUNCATE_DIRECTION", "left");
		String zeroMode = getConfigAttribue(domainId, "ZERO_HANDLING_MODE",
				"EXCEPTION");

		calculator.setTruncateDirection(truncateDirection);
		calculator.setZeroHandlingMode(zeroMode);

		return calculator;
	}

	/**
	 * Get the attribute of calculator configuration.
	 * 
	 * @param domainId
	 *            the domain id.
	 * @param key
	 *            the key of attribute.
	 * @param defaultValue
	 *            the default value.
	 * @return the value of attribute.
	 */
	private static String getConfigAttribue(String domainId, String key,
			String defaultValue) {
		// Blank config values count as absent, so "  " also yields the default.
		return StringUtils.defaultIfBlank(SystemConfigManager.getInstance()
				.getConfigValue(key, domainId), defaultValue);
	}
	
	/**
	 * The field is resolved against the latest entity version only.
	 */
	public static Calculator getCalculator(String domainId, String entityName, String fieldId) throws CalculationException, DataException {		
		Integer version = EntityDefManager.getLatestEntityVersion(entityName);
		FieldDefinition fieldDef=EntityDefManager.getFieldDefinition(entityName,version, fieldId);
		
		if(fieldDef==null){
			throw new DataException("000001","can not find the field definition");
		}
		
		// Unlike the other overloads, this path uses the field's formatting profile and bypasses
		// the calculator cache.
		return getCalculator(domainId,fieldDef);
	}
	
	/**
	 * Builds a fresh, uncached calculator from the field's formatting profile and never sets
	 * truncate direction or zero handling mode.
	 */
	public static Calculator getCalculator(String domainId, FieldDefinition fieldDef) throws DataException {
		if(fieldDef==null){
			throw new DataException("000001","field definition is null");
		}
		
		DynamicEntity formattingProfile=FormattingProfileManager.getInstance().getFormattingProfile(domainId, fieldDef);
		
		Calculator calculator=null;
		Integer digitsBefore=null;
		Integer digitsAfter=null;
		RoundingMode roundingMode=null;
		
		if(formattingProfile!=null){
			// Missing profile digits default to 20 before and 5 after; the long is narrowed to
			// int.
			digitsBefore=formattingProfile.getLong("digitBeforeDecimal", DEFAULT_DIGITS_BEFORE_DECIMAL_ALLOWED.longValue()).intValue();
			digitsAfter=formattingProfile.getLong("digitAfterDecimal", DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED.longValue()).intValue();
			
			try{
				String roundingModeStr=formattingProfile.getString("roundingMode");
				// A blank or invalid profile rounding mode falls back to HALF_UP, as the domain
				// config does.
				roundingMode = StringUtils.isNotBlank(roundingModeStr) ? RoundingMode
						.valueOf(roundingModeStr) : DEFAULT_ROUNDING_MODE;
			}catch (IllegalArgumentException e) {
				logger.debug("The format of rounding mode string is not correct and it will set default value HALF UP");
				roundingMode = DEFAULT_ROUNDING_MODE;
			}
		}else{
			// With no profile at all, every setting takes its default: 20, 5 and HALF_UP.
			digitsBefore=DEFAULT_DIGITS_BEFORE_DECIMAL_ALLOWED;
			digitsAfter=DEFAULT_DIGITS_AFTER_DECIMAL_ALLOWED;
			roundingMode=DEFAULT_ROUNDING_MODE;
		}
		
		calculator=new Calculator(digitsAfter, roundingMode,digitsBefore);
		return calculator;
	}
}
