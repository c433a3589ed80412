/*
 * Keeps each user's recent-access list in an in-memory map keyed by user name, backed by one
 * RecentAccess entity per user whose records field holds the list as XStream XML.
 * getRecentAccessList returns the cached list or loads it, and creates and saves an empty list
 * when none is stored. Persisting writes the list and then drops the cache entry, so the next read
 * reloads it from the database.
 */
package com.core.cbx.doc;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.thoughtworks.xstream.XStream;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class RecentAccessManager {
    private static final CNTLogger LOGGER = LogFactory.getLogger(RecentAccessManager.class);
    
    private final Map<String, List<Recent>> recentStore = Collections.synchronizedMap(new HashMap<String, List<Recent>>());
    private final XStream xstream = createXStream();
    
    private RecentAccessManager() {
    }

    /**
     * Applies XStream's default security, then allows only Recent, DateTime and types under
     * com.core.cbx, so reading XML that names any other class is rejected.
     */
    private static XStream createXStream() {
        XStream xs = new XStream();
        XStream.setupDefaultSecurity(xs);
        xs.allowTypes(new Class[] {Recent.class, DateTime.class});
        xs.allowTypesByWildcard(new String[] {"com.core.cbx.**"});
        return xs;
    }
    
    /**
     * Holder class: the singleton is created the first time getInstance loads it.
     */
    static class SingletonHolder {
        static RecentAccessManager instance = new RecentAccessManager();
    }
    
    public static RecentAccessManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * On a cache miss the list is loaded from the database, or a new empty list is saved. A stored
     * value that is empty or not a List counts as missing. The caller gets the list it loaded,
     * which may differ from the cached one if another thread stored a list first.
     */
    public List<Recent> getRecentAccessList(String userName) throws DataException {
        List<Recent> ral = null;
        
        ral = recentStore.get(userName);
        
        if (ral == null) {
            ral = loadRecentAccessList(userName);
            if (ral == null) {
                ral = initRecentAccessList(userName);
            }
            if (ral != null) {
                fillRecentStore(userName, ral);
            }
        }
            
        return ral;
    }
    
    private List<Recent> initRecentAccessList(String userName) throws DataException {
        List<Recent> ral = new LinkedList<Recent>();
        persistRecentAccessList(userName, ral);
        return ral;
    }

    public void persistUserRecent(String userName) throws DataException {
        if (recentStore.containsKey(userName)) {
            persistRecentAccessList(userName, recentStore.get(userName));
        }
    }
    
    /**
     * Finds the user's RecentAccess entity or creates one with version 1, revision 0 and creator
     * system, then stores the XML. A failed save is only logged as a warning, and the cache entry
     * is removed in both cases.
     */
    public void persistRecentAccessList(String userName, List<Recent> ral) throws DataException {
        String records = xstream.toXML(ral);
        
        Criterion c = new Criterion("RecentAccess");
        c.addRestriction(Restriction.eq("userName", userName));
        
        DynamicEntity ra = DynamicEntityModel.findUniqueBy(c, false);
        if (ra == null) {
            ra = DynamicEntityModel.createDynamicEntity("RecentAccess");
            ra.setEntityVersion(1);
            ra.setRevision(0l);
            ra.putValue("userName", userName);
            ra.putValue("createUser", "system");
            ra.putValue("createdOn", DateTime.now());
        }
        
        ra.putValue("records", records);
        
        try {
            DynamicEntityModel.saveEntity(ra);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Cannot save the RecentAccessEntity: " + ra, e);
        }
        
        synchronized (recentStore) {
            recentStore.remove(userName);
        }

    }
    
    @SuppressWarnings("unchecked")
    private List<Recent> loadRecentAccessList(String userName) throws DataException {
        List<Recent> ral = null;

        Criterion c = new Criterion("RecentAccess");
        c.addRestriction(Restriction.eq("userName", userName));
        
        DynamicEntity ra = DynamicEntityModel.findUniqueBy(c, false);
        if (ra != null) {
            String recordXml = (String)ra.get("records");
            if (StringUtils.isNotEmpty(recordXml)) {
                Object records = xstream.fromXML(recordXml);
                if (records instanceof List) {
                    ral = (List<Recent>)records;
                }
            }
        }
        
        return ral;
    }

    /**
     * Puts only when no entry exists, so a list another thread has already cached is kept.
     */
    private void fillRecentStore(String storeKey, List<Recent> ral) {
        synchronized (recentStore) {
            if (!recentStore.containsKey(storeKey)) {
                recentStore.put(storeKey, ral);
            }
        }
    }
}
