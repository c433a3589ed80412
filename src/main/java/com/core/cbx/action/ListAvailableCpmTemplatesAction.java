/*
 * Lists the active, latest CPM templates for the document's module and domain, optionally narrowed
 * by apply level and a name search. It then orders them by how well their matching rules fit the
 * current user and document. Each template's score is the sum of the priorities of its rules whose
 * condition matches. Every template found is returned, and the score only sets the order, highest
 * first. A data failure becomes an action error that names the document id.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListAvailableCpmTemplates;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ListAvailableCpmTemplatesAction extends BaseAction<ListAvailableCpmTemplates> {

  @Override
  protected void process(ListAvailableCpmTemplates actionContext) throws ActionException {

    final List<DynamicEntity> matchedTempls = new ArrayList<DynamicEntity>();

    DynamicEntity doc = actionContext.getDoc();

    try {
      String moduleCode = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());
      Criterion criterion = new Criterion("CpmTempl");
      criterion.addRestriction(Restriction.eq("applyModule", moduleCode));
      criterion.addRestriction(Restriction.eq("docStatus", "active"));
      // A blank list level or search string means no such filter, so the query covers all apply
      // levels or all names.
      if (!StringUtils.isBlank(actionContext.getListLevel())) {
        criterion
            .addRestriction(Restriction.eq("applyLevel", actionContext.getListLevel()));
      }
      criterion.addRestriction(Restriction.eq("domainId", doc.get("domainId")));
      if (StringUtils.isNotBlank(actionContext.getSearchStr())) {
        criterion.addRestriction(Restriction.like("name", actionContext.getSearchStr()));
      }
      criterion.addRestriction(Restriction.eq("isLatest", true));
      List<DynamicEntity> cpmTempls = DynamicEntityModel.findEntities(criterion, true);

      CntUser user = AuthenticationUtil.getUser();

      // sort cpm template based on total score
      final Map<DynamicEntity, Long> totalScoreMap = new HashMap<DynamicEntity, Long>();

      for (DynamicEntity cpmTempl : cpmTempls) {
        List<DynamicEntity> cpmTemplMatchingRules =
            (List<DynamicEntity>) cpmTempl.get("cpmTemplMatchRules");

        long totalScore = 0L;
        for (DynamicEntity cpmTemplMatchingRule : cpmTemplMatchingRules) {
          String conditionId =
              ObjectUtils.toString(cpmTemplMatchingRule.get("conditionId"));

          Condition matchingRule = ConditionService.getInstance().loadConditionById(conditionId);
          // A rule counts only when its condition matches both this user and this document, and a
          // rule with no priority adds nothing. For example, matched priorities 3 and 5 plus an
          // unmatched 7 give a score of 8.
          boolean isMatched = matchingRule.isMatched(user, doc);
          if (isMatched) {
            Long priority = cpmTemplMatchingRule.getLong("priority");
            if (priority != null) {
              totalScore = totalScore + priority.intValue();
            }
          }
        }

        // Templates with no matching rule still enter the list, with a score of zero.
        totalScoreMap.put(cpmTempl, totalScore);
        matchedTempls.add(cpmTempl);
      }

      // Sorts by descending score with null scores last, so scores 8, 0 and 5 come out as 8, 5, 0.
      // Ties keep the query's order because the list sort is stable.
      Collections.sort(matchedTempls, new Comparator<DynamicEntity>() {
        @Override
        public int compare(DynamicEntity o1, DynamicEntity o2) {
          Long s1 = totalScoreMap.get(o1);
          Long s2 = totalScoreMap.get(o2);
          if (s1 == null && s2 != null) {
            return 1;
          } else if (s2 == null && s1 != null) {
            return -1;
          } else if (s1 == null && s2 == null) {
            return 0;
          } else {
            return s2.compareTo(s1);
          }
        }
      });
      // sort end

      actionContext.setResult("result", matchedTempls);

    } catch (DataException e) {
      throw new ActionException("010029",
          "Fail to list available CPM templates with document ID : " + doc.getId(), e);
    }
  }

  @Override
  protected void preAuthorize(ListAvailableCpmTemplates actionContext) throws ActionException {

  }

  @Override
  protected void postAuthorize(ListAvailableCpmTemplates actionContext) throws ActionException {

  }

}
