package com.core.cbx.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * A helper, cached per locale, to load the label values from the message resources.
 * 
 */
public final class LabelResourcesHelper {

	private static final String RESOURCES_PATH = "i18n.";

	/**
	 * A plain HashMap shared by every caller, accessed only while holding the class lock.
	 */
	private static Map<Locale, LabelResourcesHelper> localeCache = new HashMap<Locale, LabelResourcesHelper>();

	private static String baseName = "LabelResources";

	private static boolean useCache = true;

	private final ResourceBundle resources;

	private LabelResourcesHelper(Locale locale) {
		// Loads "i18n.LabelResources" for the locale; ResourceBundle.getBundle throws
		// MissingResourceException if no bundle is found.
		resources = ResourceBundle.getBundle(RESOURCES_PATH + baseName, locale);
	}

	public static synchronized LabelResourcesHelper getInstance(Locale locale) {
		LabelResourcesHelper lrh = null;
		if (useCache) {
			// A locale is stored once and reused until clearCache is called.
			if (localeCache.containsKey(locale)) {
				lrh = localeCache.get(locale);
			} else {
				lrh = new LabelResourcesHelper(locale);
				localeCache.put(locale, lrh);
			}
		} else {
			lrh = new LabelResourcesHelper(locale);
		}
		return lrh;
	}

	public static synchronized void clearCache() {
		localeCache.clear();
	}

	public String getLabel(String key) {
		String result = key;
		// Blank or unknown keys come back unchanged, so a missing label shows its key instead of
		// failing.
		if (StringUtils.isNotBlank(key) && resources.containsKey(key)) {
			result = resources.getString(key);
		}
		return result;
	}

}
