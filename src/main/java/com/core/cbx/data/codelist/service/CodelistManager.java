package com.core.cbx.data.codelist.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Static helper for loading codelist books by version, date or id, with a per name@domainId cache
 * of versions; not instantiable.
 */
public final class CodelistManager
{
    /** the cache name of the domain specified codelist-book. */
    public static final String CACHE_NAME_DOMAIN_CODELIST_BOOK = "domainCodelistBookCache";

    private static final CNTLogger LOGGER = LogFactory.getLogger(CodelistManager.class);

    private CodelistManager()
    {

    }

    /**
     * 
     * Load codelist item by version。
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param version
     *            version no
     * @param code
     *              code
     * @return codelist item.
     * @throws DataException
     *             exception
     */
    public static DynamicEntity loadCodelistItem(String bookName, String domainId, int version, String code)
        throws DataException
    {
        DynamicEntity codelistR = null;
        // The book lookup may be served from the domain book cache, so the items seen here are
        // those of the cached entity.
        DynamicEntity codelistBook = loadCodelistByVersion(bookName, domainId, version);
        if (codelistBook != null && codelistBook.get("codelists") != null) {
            // Items are scanned in list order and the first match wins; duplicate codes after it
            // are never returned.
            List<DynamicEntity> codelists = (List<DynamicEntity>) codelistBook.get("codelists");
            for (DynamicEntity codelist : codelists) {
                // StringUtils.equals treats two nulls as equal, so a null code matches the first
                // item whose code is null.
                if (StringUtils.equals(code, (String) codelist.get("code"))) {
                    codelistR = codelist;
                    break;
                }
            }
        }
        return codelistR;
    }

    /**
     * 
     * Load codelist item by date。
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param date
     *            date
     * @param code
     *              code
     * @return codelist item. 
     * @throws DataException
     *             exception
     */
    public static DynamicEntity loadCodelistItem(String bookName, String domainId, DateTime date, String code)
        throws DataException
    {
        DynamicEntity codelistR = null;
        DynamicEntity codelistBook = loadCodelistByDate(bookName, domainId, date);
        // A missing book or a book without items yields null, the same as an unknown code.
        if (codelistBook != null && codelistBook.get("codelists") != null) {
            List<DynamicEntity> codelists = (List<DynamicEntity>) codelistBook.get("codelists");
            for (DynamicEntity codelist : codelists) {
                if (StringUtils.equals(code, (String) codelist.get("code"))) {
                    codelistR = codelist;
                    break;
                }
            }
        }
        return codelistR;
    }

    /**
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param version
     *            version no
     * @return codelist book.
     * @throws DataException
     *             exception
     * @deprecated  Because the method name is mis-spelled
     *              ,please use method
     *              {@link #loadCodelistByVersion}.
     */
    @Deprecated
    public static DynamicEntity loadCodelistByVerison(String bookName, String domainId, int version)
        throws DataException
    {
        // Kept only as an alias; it delegates with no change in behaviour.
        return loadCodelistByVersion(bookName, domainId, version);
    }

    /**
     * Load codelist book by version.
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param version
     *            version no
     * @return codelist book.
     * @throws DataException
     *             exception
     */
    public static DynamicEntity loadCodelistByVersion(String bookName, String domainId, int version)
        throws DataException
    {
        DynamicEntity codelistBook = null;
        codelistBook = getBookFromCache(bookName, domainId, version);
        if (codelistBook != null) {
		    return codelistBook;
		}
        Criterion criterion = new Criterion("CodelistBook");
        criterion.addRestriction(Restriction.eq("name", bookName));
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        criterion.addRestriction(Restriction.eq("version", version));
        // Only rows whose isLatest is set are considered, so findUniqueBy expects at most one such
        // row per name, domain and version.
        criterion.addRestriction(Restriction.isNotNull("isLatest"));
        codelistBook = DynamicEntityModel.findUniqueBy(criterion, true);
        // A null result is not cached, so a missing version is queried from the database on every
        // call.
        putBookIntoCache(codelistBook);
        return codelistBook;
    }

    /**
     * Load codelist book by date.
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param date
     *            date.
     * @return codelist book.
     * @throws DataException
     *             exception
     */
    public static DynamicEntity loadCodelistByDate(String bookName, String domainId, DateTime date)
        throws DataException
    {
        DynamicEntity codelistBook = null;
        codelistBook = getBookFromCache(bookName, domainId, date);
        if (codelistBook != null) {
		    return codelistBook;
		}
        Criterion criterion = createDateCriterion(bookName, domainId, date);
        codelistBook = DynamicEntityModel.findUniqueBy(criterion, true);
        putBookIntoCache(codelistBook);
        return codelistBook;
    }

    /**
     * Get a codelist book.
     * 
     * @param id
     *            codelist book`s id
     * @return codelist book.
     * @throws DataException
     *             Database exception
     */
    public static DynamicEntity loadCodelistById(String id)
        throws DataException
    {
        // Books looked up by id use a separate cache region from the name@domainId map, so the two
        // can hold different instances of the same book.
        DynamicEntity codelistBook = (DynamicEntity) GenericCacheManager.getInstance().get("CodelistBook", id);
        if (codelistBook != null) {
            LOGGER.info("Load CodelistBook From Cache:" + id);
            return codelistBook;
        }
        Criterion criterion = new Criterion("CodelistBook");
        criterion.addRestriction(Restriction.eq("id", id));
        codelistBook = DynamicEntityModel.findUniqueBy(criterion, true);
        // A null result is also stored under the id, so whether a missing id is queried again
        // depends on how the cache manager handles null values.
        GenericCacheManager.getInstance().put("CodelistBook", id, codelistBook);
        LOGGER.info("Load CodelistBook From DB:" + id);
        return codelistBook;
    }

    /**
     * Update the effective date range of the previous version of the codelist
     * book.
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param currentVersion
     *            current version no.
     * @throws DataException
     *             exception
     */
    public static void updatePreviousVersionCodelist(String bookName, String domainId, int currentVersion)
        throws DataException
    {
        // Version 0 is treated as the first version, so there is no version -1 to close.
        if (0 == currentVersion) {
            // if currentVersion is 0, means there is no previous version
            // of the codelist book.
            return;
        }
        // Both versions go through the version cache, so the previous book may come from cache and
        // not reflect later database changes.
        DynamicEntity preEntity = loadCodelistByVersion(bookName, domainId, currentVersion - 1);
        DynamicEntity curEntity = loadCodelistByVersion(bookName, domainId, currentVersion);
        if (preEntity != null && curEntity != null) {
            DateTime dateFrom = (DateTime) curEntity.get("effectiveFrom");
            if (dateFrom != null) {
                // The previous version ends one day before the new one starts, e.g. a new
                // effectiveFrom of 11 Mar gives an effectiveTo of 10 Mar, so the
                // inclusive bounds used by date lookups leave no overlap.
                dateFrom = dateFrom.minusDays(1);
                preEntity.put("effectiveTo", dateFrom);
                // Only the saved entity changes here; the copy held in the domain book cache is
                // the same object that was updated, but books cached by id are not touched.
                DynamicEntityModel.saveEntity(preEntity);
            }
        }
    }

    /**
     * Load list of codelist by match date and a restriction.
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param matchDate
     *            match date.
     * @param restriction
     *            the restriction, can be null.
     * @param loadAll
     *            loadAll, if true, all codelist will not be filtered by the
     *            disabled.
     * @return the list of codelists, maybe null if no codelist was found.
     * @throws DataException
     *             exception
     */
    public static List<DynamicEntity> loadCodelistItemByRestriction(
        String bookName, String domainId, DateTime matchDate, Restriction restriction, boolean loadAll)
        throws DataException
    {
        List<DynamicEntity> codelists = null;
        if (matchDate == null) {
			// No date given, just return null.
			return codelists;
		}
        DynamicEntity codelistBook = loadCodelistByDate(bookName, domainId, matchDate);
        if (codelistBook == null) {
            // no book found, return null.
            return codelists;
        }

        // With a restriction the items are queried from the database by parent id, bypassing the
        // cached item list; without one the cached "codelists" of the book are filtered in memory.
        if (restriction != null) {
            String bookId = codelistBook.getId();
            Criterion criterion = new Criterion("Codelist");
            Restriction disabledRestriction = null;
            // A null disabled restriction is passed into the and when loadAll is true.
            if (!loadAll) {
                disabledRestriction = Restriction.ne("disabled", true);
            }
            criterion.addRestriction(Restriction.and(
                Restriction.eq("parentId", bookId), restriction,
                disabledRestriction));
            codelists = DynamicEntityModel.findEntities(criterion, false);
        }
        else {
            List<DynamicEntity> cachedCodelists = (List<DynamicEntity>) codelistBook.get("codelists");
            if (loadAll) {
                // With loadAll the cached list itself is returned, so callers that modify it
                // change the cached book.
                return cachedCodelists;
            }
            // If the book has no "codelists" value, null is returned.
            if (cachedCodelists == null) {
                return codelists;
            }
            for (DynamicEntity cacheCodelist : cachedCodelists) {
                if (!cacheCodelist.getBoolean("disabled")) {
                    // The list is created lazily, so null, not an empty list, is returned when
                    // every item is disabled.
                    if (codelists == null) {
                        codelists = new ArrayList<DynamicEntity>();
                    }
                    codelists.add(cacheCodelist);
                }
            }
        }
        return codelists;
    }

    /**
     * Create the criterion to find the codelist book effective on a date。
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain id
     * @param date
     *            date
     * @return codelist book criterion
     * @throws DataException
     *             exception
     */
    private static Criterion createDateCriterion(String bookName, String domainId, DateTime date)
        throws DataException
    {
        Criterion criterion = null;
        criterion = new Criterion("CodelistBook");
        criterion.addRestriction(Restriction.eq("name", bookName));
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        // A null effectiveTo marks the open-ended version; otherwise effectiveTo is inclusive, so
        // a book ending on 10 Mar still matches a date of 10 Mar.
        criterion.addRestriction(Restriction.or(
            Restriction.isNull("effectiveTo"),
            Restriction.ge("effectiveTo", date)));
        // effectiveFrom is inclusive: a book starting 11 Mar is found for a date of exactly 11
        // Mar.
        criterion.addRestriction(Restriction.le("effectiveFrom", date));
        criterion.addRestriction(Restriction.isNotNull("isLatest"));
        return criterion;
    }

    /**
     * 
     * put book into cache. key_name: name@domainId;
     * map:key->version value->entity
     * @param bookEntity
     *            book info
     * @throws DataException
     *             exception occur
     */
    public static void putBookIntoCache(DynamicEntity bookEntity)
        throws DataException
    {
        if (bookEntity == null) {
            return;
        }
        // The cache key is name@domainId; all versions of one book share one map keyed by version
        // number.
        String key = bookEntity.getString("name") + "@" + bookEntity.getString("domainId");
        Map<Integer, DynamicEntity> domainBooks = getDomainBooksFromCache(
            bookEntity.getString("name"), bookEntity.getString("domainId"));
        if (domainBooks == null) {
            domainBooks = new HashMap<Integer, DynamicEntity>();
        }
        // A version that is not numeric becomes key 0 through NumberUtils.toInt, and a later book
        // with the same version replaces the earlier one in the map.
        domainBooks.put(NumberUtils.toInt(bookEntity.getString("version")), bookEntity);
        // The map is put back even when it came from the cache, so a cache that stores copies
        // still sees the new entry.
        GenericCacheManager.getInstance().put(CACHE_NAME_DOMAIN_CODELIST_BOOK, key, domainBooks);
    }

    /**
     * 
     * get domain books from cache.
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain Id
     * @return cache
     * @throws DataException
     *             exception
     */
    private static Map<Integer, DynamicEntity> getDomainBooksFromCache(
        String bookName, String domainId)
        throws DataException
    {
        String key = bookName + "@" + domainId;
        return (Map<Integer, DynamicEntity>) GenericCacheManager.getInstance().get(CACHE_NAME_DOMAIN_CODELIST_BOOK, key);
    }

    /**
     * 
     * get book from Cache。
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain Id
     * @param version
     *            version no
     * @return cache
     * @throws DataException
     *             exception
     */
    private static DynamicEntity getBookFromCache(String bookName, String domainId, int version)
        throws DataException
    {

        Map<Integer, DynamicEntity> domainBooks = getDomainBooksFromCache(bookName, domainId);
        DynamicEntity bookEntity = null;
        if (domainBooks != null) {
            bookEntity = domainBooks.get(version);
        }
        return bookEntity;
    }

    /**
     * 
     * get book from Cache。
     * 
     * @param bookName
     *            bookName
     * @param domainId
     *            domain Id
     * @param date
     *            date
     * @return cache
     * @throws DataException
     *             exception
     */
    private static DynamicEntity getBookFromCache(String bookName, String domainId, DateTime date)
        throws DataException
    {
        DynamicEntity bookEntity = null;
        Map<Integer, DynamicEntity> domainBooks = getDomainBooksFromCache(bookName, domainId);
        if (domainBooks != null) {
            // Only versions already cached for this name@domainId are scanned, in HashMap order,
            // so if cached ranges overlap, which one is returned is unspecified; a date covered by
            // no cached version falls through to the database.
            Iterator<Map.Entry<Integer, DynamicEntity>> bookEntry = domainBooks.entrySet().iterator();
            while (bookEntry.hasNext()) {
                DynamicEntity versionBook = bookEntry.next().getValue();
                DateTime effectiveFrom = versionBook.getDateTime("effectiveFrom");
                // A cached book whose effectiveFrom is null is passed to date.gteq as is; the
                // database criterion instead excludes such books, since le on a null column
                // matches nothing.
                DateTime effectiveTo = versionBook.getDateTime("effectiveTo");
                if (effectiveTo == null) {
                    // An open-ended book matches any date on or after effectiveFrom, the same
                    // bounds createDateCriterion uses: effectiveFrom and effectiveTo are both
                    // inclusive.
                    if (date.gteq(effectiveFrom)) {
                        bookEntity = versionBook;
                        break;
                    }
                }
                else {
                    if (date.gteq(effectiveFrom) && date.lteq(effectiveTo)) {
                        bookEntity = versionBook;
                        break;
                    }
                }
            }
        }
        return bookEntity;
    }
}
