/*
 * Selects the login allow or deny rules that apply to a login attempt. match runs every rule from
 * the repository through isWithinRule, reading the domainId, loginId and ip facts from working
 * memory. isWithinRule checks the rule entity's domain first, then its member type and id against
 * the login id, then its IP pattern against the client IP. resolveConflict then narrows the
 * matches to a single rule.
 */
package com.core.cbx.security.rbes;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.rbes.EntityRule;
import com.core.cbx.rbes.PatternMatcher;
import com.core.cbx.rbes.Rule;
import com.core.cbx.rbes.RuleRepository;
import com.core.cbx.rbes.WorkingMemory;
import com.core.cbx.security.acl.UserUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The login white list or black list matcher component.
 * <p>
 * This pattern matcher could match the rules after user authenticate:
 * <ol>
 * <li><b>Domain Matching:</b> domainId</li>
 * <li><b>Matching User:</b> memberType, memberId</li>
 * <li><b>IP Matching: ip</b> ANY, a fixed IP such as 10.120.151.16, a wildcard such as 10.120.151.* or a range such as 10.120.151.10~10.120.151.100</li>
 * </ol>
 * When several rules match, a DENY rule wins, otherwise the first matched rule is used.
 * 
 *
 */
public class LSCPatternMatcher implements PatternMatcher {
	
	/**
	 * Member type codes read from the rule's memberType: 0 applies to all users, 1 to a single
	 * login id, and 2 to members of a group.
	 */
	public static final long USER_TYPE_ALL = 0;
	
	public static final long USER_TYPE_USER = 1;
	
	public static final long USER_TYPE_GROUP = 2;
	
	public static final String ALL_USER = "$ALL$";	
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(LSCPatternMatcher.class);
	
	private static final String ANY_IP = "ANY";
	
	/**
	 * Four dot-separated runs of digits. A pattern of this shape is compared to the IP as an exact
	 * string.
	 */
	private static final String REG_FIXED_IP = "\\d\\d*\\.\\d\\d*\\.\\d\\d*\\.\\d\\d*";
	private static final String REG_WILDCARD = "*";
	private static final String REG_WILDCARD_IP_DIGIT = "\\d\\d*";
	private static final String REG_WILDCARD_IP_SEP = "\\.";
	private static final String REG_RANGE = "~";
	
	/**
	 * Each octet is left-padded to three digits, so the joined octets compare numerically in IP
	 * order.
	 */
	private static final int PAD_SIZE = 3;
	private static final String PAD_ZERO = "0";

	@Override
	public List<Rule> match(WorkingMemory workingMemory, RuleRepository rr) {
		List<Rule> result = new ArrayList<Rule>();
		List<Rule> ruleset = rr.getAllRules();
		synchronized (ruleset) {
			for(Rule r : ruleset){
				if(isWithinRule(workingMemory, r)){
					result.add(r);
				}
			}
		}
		return result;
	}

	@Override
	public List<Rule> resolveConflict(List<Rule> matchedPolicies, WorkingMemory workingMemory,
			RuleRepository rr) {
		// With zero or one match there is nothing to resolve, and the same list is returned.
		if(matchedPolicies.size() <= 1)
			return matchedPolicies;
		
		List<Rule> output = new ArrayList<Rule>();
		synchronized (matchedPolicies) {
			for(Rule r : matchedPolicies){
				// The first DENY found wins at once. With no DENY, only the first match is kept.
				if(r.getType() == LSCRule.AccessType.DENY.ordinal()){
					output.add(r);
					return output;
				}
			}
			output.add(matchedPolicies.get(0));
		}
		return output;
	}
	
	private boolean isWithinRule(WorkingMemory workingMemory, Rule r) {
		EntityRule er = (EntityRule)r;
		DynamicEntity entity = er.getEntity();
		//match domain id
		if(!StringUtils.equals((String)workingMemory.getFact("domainId"), entity.getString("domainId"))){
			return false;
		}
		//match user type
		if(!isUserMatch(entity.getLong("memberType", Long.valueOf(0L)), entity.getString("memberId"), (String)workingMemory.getFact("domainId"), (String)workingMemory.getFact("loginId"))){
			return false;
		}
		//match ip
		return isIpPatternMatch(entity.getString("ip"), ((String)workingMemory.getFact("ip")));
	}
	
	private boolean isIpPatternMatch(String pattern, String ip){
		if(StringUtils.isEmpty(pattern))
			return false;
		
		if(StringUtils.equalsIgnoreCase(ANY_IP, pattern))
			return true;
		
		//match 192.168.0.156
		if(Pattern.matches(REG_FIXED_IP, pattern))
			return StringUtils.equals(pattern, ip);
		
		//match 192.168.0.*
		if(StringUtils.contains(pattern, REG_WILDCARD)){
			pattern = pattern.replace(REG_WILDCARD, REG_WILDCARD_IP_DIGIT);
			pattern = pattern.replace(".", REG_WILDCARD_IP_SEP);
			return Pattern.matches(pattern, ip);
		}
		
		//match range: 10.70.85.11~10.70.85.155 
		if(StringUtils.contains(pattern, REG_RANGE)){
			// Anything other than exactly one "~" separating two ends yields no match.
			String[] rangeIp = pattern.split(REG_RANGE);
			if(rangeIp.length != 2)
				return false;
			
			BigDecimal rangeIpFrom = getNumericValue(rangeIp[0]);
			BigDecimal rangeIpTo = getNumericValue(rangeIp[1]);
			BigDecimal numIp = getNumericValue(ip);
			return numIp.longValue() >= rangeIpFrom.longValue() && numIp.longValue() <= rangeIpTo.longValue();
		}
		
		return false;
	}
	
	private BigDecimal getNumericValue(String ip){
		String[] m = ip.split("\\.");
		for(int i=0; i<m.length; i++){
			m[i] = StringUtils.leftPad(m[i], PAD_SIZE, PAD_ZERO);
		}
		String v = StringUtils.join(m);
		return new BigDecimal(v);
	}

	private boolean isUserMatch(long memberType, String memberId, String domainId, String userId){
		
		// A rule with member type 0, or a login id of $ALL$ in any letter case, matches whatever
		// the member id.
		if(memberType == USER_TYPE_ALL || StringUtils.equalsIgnoreCase(ALL_USER, userId))
			return true;
		
		if(memberType == USER_TYPE_USER)
			return StringUtils.equalsIgnoreCase(userId, memberId);
		
		if(memberType == USER_TYPE_GROUP){
			try {
				// A lookup failure is logged, and the user is treated as not matching.
				return UserUtil.isGroupUser(memberId, userId);
			} catch (DataException e) {
				LOGGER.warn(e.getId(), e.getMessage(), e);
			}
		}
		return false;
	}
}
