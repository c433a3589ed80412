/*
 * Loads the current user's navigation modules and puts them under "result", with one module marked
 * as the default. Each module goes through clone(); the "entries" removal and the isDefault flags
 * are then applied to those returned values. The default id comes from the user's own default
 * module first, then from the domain-wide NaviDefault record. If neither gives an id, no module
 * gets an isDefault value. DataException and AuthorizationException both become ActionException
 * 010061.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadNaviModules;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.NaviUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class LoadNaviModulesAction extends BaseAction<LoadNaviModules>{
    private final static CNTLogger LOGGER = LogFactory.getLogger(LoadNaviModulesAction.class);
    @SuppressWarnings("unchecked")
    @Override
    public void process(LoadNaviModules actionContext) throws ActionException{
        try{
        CntUser user = AuthenticationUtil.getUser();
        List<DynamicEntity> modules = NaviUtil.getUserNavigationList(user.getId());
        
        // A null isLoadChildren counts as false, so by default every returned module has its
        // "entries" removed.
        Boolean loadChild = BooleanUtils.toBooleanDefaultIfNull(actionContext.getIsLoadChildren(), false);
        List<DynamicEntity> returnList = new ArrayList();
        for (DynamicEntity module : modules) {
            DynamicEntity returnModule = module.clone();
            returnList.add(returnModule);
            if (!loadChild) {
                returnModule.remove("entries");
            }           
        }
        
        // This runs after the loop, so it flags the entries in returnList rather than the list
        // that NaviUtil returned.
        setDefault(returnList);
        actionContext.setResult("result", returnList);
        }catch(DataException e){
            throw new ActionException("010061", "Fail to load navigation modules", e);
        }catch(AuthorizationException e){
            throw new ActionException("010061", "Fail to load navigation modules", e);
        }
    }
    
    /**
     * Sets isDefault on every module once a default id is known. For ids [A, B, C] and default
     * "B", only B is true. For default "Z", all three are set false and then A is set true. An
     * empty list is left as it is.
     */
    private void setDefault(List<DynamicEntity> returnList) throws DataException {
        String defaultNaviModuleId = retrieveUserDefaultNaviModule();
        
        if(StringUtils.isBlank(defaultNaviModuleId)) {
            defaultNaviModuleId = retrieveDomainDefaultNaviModule();
        }
        
        if(StringUtils.isNotBlank(defaultNaviModuleId)){
            LOGGER.info("+++++++++++++++++++++++++++++++++++++resetDefault: " + defaultNaviModuleId);
        }else{
            // With no default id at all, the modules keep no isDefault key.
            return;
        }
       
        boolean hasDefault = false;
        for(DynamicEntity module : returnList){
            if(StringUtils.equals(module.getString("id"), defaultNaviModuleId)){
                module.putValue("isDefault", Boolean.TRUE);
                hasDefault = true;
            }else{
                module.putValue("isDefault", Boolean.FALSE);
            }
        }
        
        if(!hasDefault && returnList.size() > 0){
            returnList.get(0).putValue("isDefault", Boolean.TRUE);
        }
    }
    
    /**
     * Returns the "code" of the user's defaultModule entity, or null when the user has none.
     * setDefault compares this value against each module's "id".
     */
    private String retrieveUserDefaultNaviModule(){
        LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveUserDefaultNaviModule");
        CntUser user = AuthenticationUtil.getUser();
        DynamicEntity userDefaultModule = user.getUserEntity().getEntity("defaultModule");
        
        if(userDefaultModule != null){
            LOGGER.info("++++++++++++++++++++++++++++++++++++UserDefaultNaviModule: " + userDefaultModule);
            return userDefaultModule.getString("code");
        }
        
        return null;
    }
    
    /**
     * Looks up the single NaviDefault record whose naviType is "NaviModule" and returns its
     * naviId. It returns null when no record is found.
     */
    private String retrieveDomainDefaultNaviModule() throws DataException{
        LOGGER.info("+++++++++++++++++++++++++++++++++++++retrieveDomainDefaultNaviModule");
        Criterion criterion = new Criterion("NaviDefault");
        criterion.addRestriction(Restriction.eq("naviType", "NaviModule"));
        DynamicEntity naviDefault = DynamicEntityModel.findUniqueBy(criterion, false);
        
        LOGGER.info("+++++++++++++++++++++++++++++++++++++naviDefault:\n" + naviDefault);
        
        if(naviDefault != null){
            return naviDefault.getString("naviId");
        }
        
        return null;
    }
}
