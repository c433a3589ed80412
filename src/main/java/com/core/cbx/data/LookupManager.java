package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The LookupManager is used to query value in CBX_LOOKUP_ITEM by book name,
 * restriction and column name.<br>
 * 1) CBX_LOOKUP_ITEM is a global lookup table which supports: <br/>
 * &nbsp;&nbsp;"/" level lookup items. <br/>
 * &nbsp;&nbsp;Current domain level lookup items, e.g. item value may be changed
 * under current domain.<br/>
 * 2) Get value from CBX_LOOKUP_ITEM in the following order: <br/>
 * &nbsp;&nbsp;Current working domain - if the item exists, return it; <br/>
 * otherwise <br/>
 * &nbsp;&nbsp;"/" domain - if item exists then return it, otherwise return
 * null.
 */
public final class LookupManager {

  private static final String ROOT_DOMAIN = "/";

  /**
   * Each cache entry is one map per domain and book, keyed "domainId_bookName", holding items by
   * restriction text.
   */
  private static final String CACHE_NAME_LOOKUP = "lookupCache";

  private static final CNTLogger logger = LogFactory.getLogger(LookupManager.class);

  private LookupManager() {

  }

  /**
   * Base method to find the lookup item based on domain, book name and
   * restriction.
   * 
   * @param domainId The domain id.
   * @param bookName The book name of this lookup item.
   * @param restriction The restriction of the target lookup item.
   * @return The lookup item entity found or null.
   * @throws DataException If lookup failed.
   */
  protected static DynamicEntity retrieveLookupItem(String domainId, String bookName,
      Restriction restriction) throws DataException {
    // The user name is logged only when a user is authenticated.
    logger.debug("User: " + (AuthenticationUtil.getUser() == null ? null
        : AuthenticationUtil.getUser().getUsername())
        + " is retrieving lookup item of book:" + bookName);
    // The restriction's expression text is the per-item cache key, so two restrictions with the
    // same text share one cached item.
    String restrictionKey = restriction.getExpression().toString();
    logger.debug("The lookup item restriction is: " + restrictionKey);
    // 1) from cache:
    Object cacheLookupBook =
        GenericCacheManager.getInstance().get(CACHE_NAME_LOOKUP, domainId + "_" + bookName);
    // Only hits are cached; a miss goes to the database on every call.
    if (cacheLookupBook != null) {
      DynamicEntity cacheItem = ((Map<String, DynamicEntity>) cacheLookupBook).get(restrictionKey);
      if (cacheItem != null) {
        logger.debug("Return lookup item value:" + cacheItem);
        return cacheItem;
      }
    }
    DynamicEntity dbItem = null;
    // 2)from database:
    // retrieve the look book which belongs to current domain.
    Criterion criterion = new Criterion("LookupBook");
    criterion.addRestriction(Restriction.and(
        Restriction.eq("domainId", domainId),
        Restriction.eq("name", bookName)));
    DynamicEntity dbLookupBook = DynamicEntityModel.findUniqueBy(criterion, false);
    // Falls back to the root domain when the domain has no book of that name, or when the domain
    // book exists but lacks the item.
    if (dbLookupBook == null && !StringUtils.equals(domainId, ROOT_DOMAIN)) {
      // if domain is not "/", try to get the value from the root domain.
      dbItem = retrieveLookupItem(ROOT_DOMAIN, bookName, restriction);
    } else if (dbLookupBook != null) {
      String bookId = dbLookupBook.getId();
      Criterion itemCriterion = new Criterion("Lookup");
      itemCriterion.addRestriction(
          Restriction.and(Restriction.eq("parentId", bookId),
              restriction));
      // findUniqueBy expects at most one item for the restriction within the book.
      dbItem = DynamicEntityModel.findUniqueBy(itemCriterion, false);
      if (dbItem == null && !StringUtils.equals(domainId, ROOT_DOMAIN)) {
        dbItem = retrieveLookupItem(ROOT_DOMAIN, bookName, restriction);
      }
    }
    // update cache.
    if (dbItem != null) {
      Map<String, DynamicEntity> toCacheLookupBook = null;
      if (cacheLookupBook == null) {
        toCacheLookupBook = new HashMap<String, DynamicEntity>();
      } else {
        toCacheLookupBook = (Map<String, DynamicEntity>) cacheLookupBook;
      }
      // The cached map is changed in place and put back, so the same map instance may be shared
      // with other readers of the cache.
      toCacheLookupBook.put(restrictionKey, dbItem);
      GenericCacheManager.getInstance().put(CACHE_NAME_LOOKUP, domainId + "_" + bookName,
          toCacheLookupBook);
    }
    logger.debug("Return lookup item value:" + dbItem);
    return dbItem;
  }

  /**
   * Lookup field value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param domainId The domain id.
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @return The field value in CBX_LOOKUP_ITEM or NULL if not found.
   * @throws DataException If lookup value failed.
   */
  public static Object lookup(String domainId, String bookName, String fieldId,
      Restriction restriction) throws DataException {
    Object result = null;
    DynamicEntity cacheItem = retrieveLookupItem(domainId, bookName, restriction);
    if (cacheItem != null) {
      result = cacheItem.get(fieldId);
    }
    return result;
  }

  /**
   * Lookup field value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param domainId The domain id.
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @param defaultValue The default value which will be returned if the lookup
   *        returns NULL or field is missing.
   * @return The field value in CBX_LOOKUP_ITEM or default value if field value
   *         is NULL or empty.
   * @throws DataException If lookup value failed.
   */
  public static Object lookup(String domainId, String bookName, String fieldId,
      Restriction restriction, Object defaultValue) throws DataException {
    Object result = lookup(domainId, bookName, fieldId, restriction);
    // Only a null or empty String counts as missing; a blank String with spaces, or any non-String
    // value, is returned as is.
    if (result == null
        || (result instanceof String && StringUtils.isEmpty((String) result))) {
      logger.debug("Return lookup item with default value:" + defaultValue);
      result = defaultValue;
    }
    return result;
  }

  /**
   * Lookup field value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @return The field value in CBX_LOOKUP_ITEM or NULL if not found.
   * @throws DataException If lookup value failed.
   */
  public static Object lookup(String bookName, String fieldId, Restriction restriction)
      throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    return lookup(domainId, bookName, fieldId, restriction);
  }

  /**
   * Lookup field value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @param defaultValue The default value which will be returned if the lookup
   *        returns NULL or field is missing.
   * @return The field value in CBX_LOOKUP_ITEM or default value if field value
   *         is NULL or empty.
   * @throws DataException If lookup value failed.
   */
  public static Object lookup(String bookName, String fieldId, Restriction restriction,
      Object defaultValue) throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    return lookup(domainId, bookName, fieldId, restriction, defaultValue);
  }

  /**
   * Lookup text value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @return The field value in CBX_LOOKUP_ITEM or NULL if not found.
   * @throws DataException If lookup value failed.
   */
  public static String lookupText(String bookName, String fieldId, Restriction restriction)
      throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    DynamicEntity item = retrieveLookupItem(domainId, bookName, restriction);
    return (item == null) ? null : item.getString(fieldId);
  }

  /**
   * Lookup text value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @param defaultValue The default value which will be returned if the lookup
   *        returns NULL or field is missing.
   * @return The field value in CBX_LOOKUP_ITEM or default value if field value
   *         is NULL.
   * @throws DataException If lookup value failed.
   */
  public static String lookupText(String bookName, String fieldId, Restriction restriction,
      String defaultValue) throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    DynamicEntity item = retrieveLookupItem(domainId, bookName, restriction);
    // The default is also used when the item exists but the field yields nothing, as far as
    // getString with a default provides.
    return (item == null) ? defaultValue : item.getString(fieldId, defaultValue);
  }

  /**
   * Lookup number value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @return The field value in CBX_LOOKUP_ITEM or NULL if not found.
   * @throws DataException If lookup value failed.
   */
  public static Number lookupNumber(String bookName, String fieldId, Restriction restriction)
      throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    DynamicEntity item = retrieveLookupItem(domainId, bookName, restriction);
    Number result = null;
    if (item != null) {
      result = item.getBigDecimal(fieldId);
    }
    return result;
  }

  /**
   * Lookup number value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @param defaultValue The default value which will be returned if the lookup
   *        returns NULL or field is missing; if it is NULL, NULL is returned
   *        without lookup.
   * @return The field value in CBX_LOOKUP_ITEM or default value if field value
   *         is NULL.
   * @throws DataException If lookup value failed.
   */
  public static Number lookupNumber(String bookName, String fieldId, Restriction restriction,
      Number defaultValue) throws DataException {
    // A null default returns null at once, with no lookup at all.
    if (defaultValue == null) {
      return null;
    }
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    DynamicEntity item = retrieveLookupItem(domainId, bookName, restriction);
    Number result = null;
    try {
      // A missing item gives a NullPointerException here, which the catch turns into the default,
      // as it does any conversion failure.
      result = item.getBigDecimal(fieldId);
    } catch (Exception e) {
      logger.debug("Exception occurs, return lookup item with default value:" + defaultValue);
      return defaultValue;
    }
    if (result == null) {
      logger.debug("Return lookup item with default value:" + defaultValue);
      result = defaultValue;
    }
    return result;
  }

  /**
   * Lookup date value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @return The field value in CBX_LOOKUP_ITEM or NULL if not found.
   * @throws DataException If lookup value failed.
   */
  public static DateTime lookupDate(String bookName, String fieldId, Restriction restriction)
      throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    DynamicEntity item = retrieveLookupItem(domainId, bookName, restriction);
    return (item == null) ? null : item.getDateTime(fieldId);
  }

  /**
   * Lookup date value from CBX_LOOKUP_ITEM according to lookup table id and
   * restriction.<br>
   * 
   * @param bookName The book name of the lookup item need to be retrieved.
   * @param fieldId The id of the field need to be retrieved.
   * @param restriction The restriction which the field value need to be
   *        retrieved based upon.
   * @param defaultValue The default value which will be returned if the lookup
   *        returns NULL or field is missing.
   * @return The field value in CBX_LOOKUP_ITEM or default value if field value
   *         is NULL.
   * @throws DataException If lookup value failed.
   */
  public static DateTime lookupDate(String bookName, String fieldId, Restriction restriction,
      DateTime defaultValue) throws DataException {
    String domainId = AuthenticationUtil.getUserWorkingDomainId();
    DynamicEntity item = retrieveLookupItem(domainId, bookName, restriction);
    return (item == null) ? defaultValue : item.getDateTime(fieldId, defaultValue);
  }

}
