/*
 * Works out which related-document profiles apply to a document and turns them into view
 * definitions, or into references to the documents those views return. Profiles pass through three
 * steps in order: findProfiles loads the enabled profiles of the document's module, cached per
 * domain and module. filterProfiles keeps those whose filter conditions all match the current user
 * and the document. filterByNavigationEntry keeps those whose view name appears in the user's
 * navigation entries. Data errors are logged and swallowed, so callers get empty lists or null
 * rather than exceptions. A cached profile list is served until clearProfileCache removes that
 * domain and module entry.
 */
package com.core.cbx.relateddoc;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.util.NaviUtil;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class RelatedDocManager {

    /**
     * Parameter key under which getRelatedDocReference hands the source document to each view
     * query.
     */
    public static final String MAIN_DOC = "mainDoc";
    private static final CNTLogger LOGGER = LogFactory.getLogger(RelatedDocManager.class);

    private RelatedDocManager() {
        // private
    }

    /**
     * get all available Views
     * 
     * @param doc
     *            the input DynamicEntity
     * @return
     */
    public static List<ViewDefinition> getRelatedDocViews(DynamicEntity doc) {
        // Passing null means no profile selection, which is different from passing an empty list.
        return getRelatedDocViews(doc, null);
    }

    public static List<ViewDefinition> getRelatedDocViews(DynamicEntity doc, List<String> selectedProfileId) {
        // Null keeps every profile, but an empty list means nothing was selected, so this returns
        // an empty list without loading any profiles.
        if (selectedProfileId != null && CollectionUtils.isEmpty(selectedProfileId)) {
            return new ArrayList<ViewDefinition>();
        }

        List<DynamicEntity> profiles = listRelatedDocProfiles(doc);
        List<ViewDefinition> result = new ArrayList<ViewDefinition>();
        for (DynamicEntity profile : profiles) {
            // Selection compares profile ids with contains, so an id must match exactly for its
            // profile to be kept.
            if (selectedProfileId != null && !selectedProfileId.contains(profile.getId())) {
                // filter out the profile which is not selected
                continue;
            }
            // constructView returns null when the view cannot be loaded; such profiles are
            // dropped, so the result can be shorter than the profile list.
            ViewDefinition view = constructView(profile);
            if (view != null) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * get all available Views
     * 
     * @param entityName
     * @param docId
     * @return
     */
    public static List<ViewDefinition> getRelatedDocViews(String entityName, String docId,
            List<String> selectedProfileIds) {
        try {
            // A load failure is logged and yields null, unlike a loaded document with no matching
            // profiles, which yields an empty list.
            DynamicEntity doc = DynamicEntityModel.getFullEntity(entityName, docId);
            return getRelatedDocViews(doc, selectedProfileIds);
        } catch (DataException e) {
            LOGGER.error(e.getId(), "Fail to getRelatedDocReference, entity not loaded.", e);
        }
        return null;
    }

    /**
     * get all available RelatedDocProfile
     * 
     * @param doc
     * @return
     */
    public static List<DynamicEntity> listRelatedDocProfiles(DynamicEntity doc) {
        // find all profiled of the doc module
        List<DynamicEntity> profiles = findProfiles(doc);
        // find the profiles the doc matched
        profiles = filterProfiles(doc, profiles);
        // find the profiles the user has access rights
        profiles = filterByNavigationEntry(profiles);
        // Each step keeps the order of its input, so the ascending sequence order from
        // findProfiles survives into the result.
        return profiles;
    }

    /**
     * get all available RelatedDocProfile
     * 
     * @param doc
     * @return
     */
    private static List<DynamicEntity> findProfiles(DynamicEntity doc) {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        try {
            String module = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());
            GenericCacheManager cacheManager = GenericCacheManager.getInstance();
            // The key combines the document's domainId with its module code, and clearProfileCache
            // must build the same key to evict this entry.
            String cacheKey = cacheManager.generateCacheKey(doc.get("domainId"), module);
            Object cacheResult = cacheManager.get("relatedDocProfileCache", cacheKey);
            if (cacheResult != null) {
                // A cache hit is returned without querying. The filters that follow build new
                // lists and do not add to or remove from this one.
                return (List<DynamicEntity>) cacheResult;
            }

            // Selects the profiles of this module that are not disabled, ordered ascending by
            // sequence.
            Criterion criterion = new Criterion("RelatedDocProfile");
            criterion.addOrder(Order.asc("sequence"));
            criterion.addRestriction(Restriction.eq("module", module));
            criterion.addRestriction(Restriction.eq("disabled", false));
            result = DynamicEntityModel.findEntities(criterion, true);
            // The list is stored even when it is empty.
            cacheManager.put("relatedDocProfileCache", cacheKey, result);

        } catch (DataException e) {
            LOGGER.error(e.getId(), "Fail to findProfiles", e);
        }

        // If a DataException is thrown before the query result is assigned, nothing is cached and
        // an empty list comes back.
        return result;
    }

    /**
     * Evicts the cached profile list for one domain and module, so the next findProfiles call
     * queries again. A failure is only logged.
     */
    public static void clearProfileCache(String domainId, String module) {
        try {
            GenericCacheManager cacheManager = GenericCacheManager.getInstance();
            String cacheKey = cacheManager.generateCacheKey(domainId, module);
            cacheManager.remove("relatedDocProfileCache", cacheKey);
        } catch (DataException e) {
            LOGGER.error(e.getId(), "Fail to clear profile cache", e);
        }
    }

    /**
     * get all available RelatedDocView References
     * 
     * @param doc
     * @return
     */
    public static List<RelatedDocReference> getRelatedDocReference(DynamicEntity doc) {
        List<RelatedDocReference> result = new ArrayList<RelatedDocReference>();

        // Uses the unfiltered overload, so every profile that passes matching and navigation
        // access is queried.
        List<ViewDefinition> viewDefintions = getRelatedDocViews(doc);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(MAIN_DOC, doc);

        // Only entityName and id are selected, because these two values are all a
        // RelatedDocReference holds.
        List<String> selectList = new ArrayList<String>();
        selectList.add("entityName");
        selectList.add("id");

        if (CollectionUtils.isNotEmpty(viewDefintions)) {
            for (ViewDefinition view : viewDefintions) {
                try {
                    // Each view is queried on its own, so a DataException in one view is logged
                    // and the remaining views still run. Documents returned by several views are
                    // added once per view, with no de-duplication.
                    List<DynamicEntity> searchResults = DynamicEntityModel.findByViewQuery(view, view.getQueryId(),
                            new HashMap<String, Restriction>(), new HashMap<String, List<Order>>(), selectList, -1, params);

                    if (CollectionUtils.isNotEmpty(searchResults)) {
                        for (DynamicEntity searchResult : searchResults) {
                            result.add(new RelatedDocReference(searchResult.getEntityName(), searchResult.getId()));
                        }
                    }
                } catch (DataException e) {
                    LOGGER.error(e.getId(), "Fail to query result", e);
                }
            }
        }

        return result;
    }

    /**
     * get all available RelatedDocView References
     * 
     * @param entityName
     * @param docId
     * @return
     */
    public static List<RelatedDocReference> getRelatedDocReference(String entityName, String docId) {
        try {
            DynamicEntity doc = DynamicEntityModel.getFullEntity(entityName, docId);
            return getRelatedDocReference(doc);
        } catch (DataException e) {
            LOGGER.error(e.getId(), "Fail to getRelatedDocReference, entity not loaded.", e);
        }
        return null;
    }

    /**
     * get all available RelatedDocProfile by doc
     * 
     * @param doc
     * @param profiles
     * @return
     */
    private static List<DynamicEntity> filterProfiles(DynamicEntity doc, List<DynamicEntity> profiles) {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        if (CollectionUtils.isNotEmpty(profiles)) {
            for (DynamicEntity profile : profiles) {
                // A profile is kept only when every one of its filters matches the document. A
                // profile with no filters always matches.
                if (match(doc, profile.getEntityCollection("filters"))) {
                    result.add(profile);
                }
            }
        }
        return result;
    }

    private static ViewDefinition constructView(DynamicEntity profile) {
        // construct the ViewDefinition
        try {
            // The view is looked up by the id of the profile's viewId entity. An ActionException
            // leads to a null return.
            return ViewModel.getViewDefinitionById(profile.getEntity("viewId").getId());
        } catch (ActionException e) {
            LOGGER.error(e.getId(), "Fail to retrieve view.", e);
        }
        return null;
    }

    private static boolean match(DynamicEntity doc, Collection<DynamicEntity> filters) {
        // Null or empty filters count as a match.
        if (CollectionUtils.isEmpty(filters)) {
            return true;
        }
        for (DynamicEntity filter : filters) {
            // Filters are combined with AND, and the loop stops at the first condition that fails.
            if (!match(doc, filter.getEntity("conditionId"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean match(DynamicEntity doc, DynamicEntity conditionId) {
        try {
            Condition condition = ConditionService.getInstance().loadConditionByEntity(conditionId);
            // Each condition is evaluated for the currently authenticated user together with the
            // document.
            return condition.isMatched(AuthenticationUtil.getUser(), doc);
        } catch (DataException e) {
            LOGGER.error(e.getId(), "Fail to match condition", e);
        }
        // A condition that fails to load counts as no match, so its profile is excluded.
        return false;
    }

    // filter out the profile user can't access. if one naviEntry represent the
    // view in related doc profile, then profile will be returned
    private static List<DynamicEntity> filterByNavigationEntry(List<DynamicEntity> profiles) {

        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        try {
            // Gathers the non-empty view names from every entry of every navigation module
            // belonging to the current user.
            List<DynamicEntity> naviModules = NaviUtil.getUserNavigationList(AuthenticationUtil.getUser().getId());

            List<String> viewNames = new ArrayList<String>();

            for (DynamicEntity naviModule : naviModules) {
                Collection<DynamicEntity> naviEntities = naviModule
                        .getEntityCollection("entries");
                for (DynamicEntity naviEntry : naviEntities) {
                    if (StringUtils.isNotEmpty(naviEntry.getString("viewName"))) {
                        viewNames.add(naviEntry.getString("viewName"));
                    }
                }

            }

            for (DynamicEntity profile : profiles) {
                DynamicEntity view = profile.getEntity("viewId");
                // A profile survives only if it has a view with a non-empty name that is among the
                // collected navigation view names.
                if (view != null && StringUtils.isNotEmpty(view.getString("name"))
                        && viewNames.contains(view.getString("name"))) {
                    result.add(profile);
                }
            }

            return result;
        } catch (DataException e) {
            LOGGER.error(e.getId(), "Fail to find navigation entry", e);
        } catch (AuthorizationException e) {
            LOGGER.error(e.getId(), "Fail to find navigation entry", e);
        }
        // After an exception this returns whatever was collected before the failure, which is
        // empty when the navigation lookup itself failed.
        return result;
    }
}
