/*
 * Orders login rules by priority. Each incoming rule is rewrapped as an LSCRule over the same
 * entity, and the copies are sorted so that higher-priority rules come first.
 */
package com.core.cbx.security.rbes;

import com.core.cbx.rbes.Agenda;
import com.core.cbx.rbes.EntityRule;
import com.core.cbx.rbes.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class implement how to deal with priority list
 * 
 *
 */
public class LSCAgenda implements Agenda {

	@Override
	public List<Rule> managePriority(List<Rule> rules) {
		List<Rule> output = new ArrayList<Rule>();
		for(Rule rule : rules){
			// The cast means every rule passed in must be an EntityRule; otherwise a
			// ClassCastException ends the call.
			LSCRule r = new LSCRule((EntityRule)rule);
			output.add(r);
		}
		// The sort is stable, so rules of equal priority keep their input order. With priority
		// taken from the type ordinal, DENY (2) sorts before ALLOW (1) and NONE (0).
		Collections.sort(output, new LSCRuleComparator());
		return output;
	}
	
	/**
	 * <p>
	 * The LSC Rule Comparator, ordering rules by descending priority. 
	 *
	 */
	private class LSCRuleComparator implements Comparator<Rule>{

		@Override
		public int compare(Rule o1, Rule o2) {
			LSCRule l1 = (LSCRule)o1;
			LSCRule l2 = (LSCRule)o2;
			if(l2.getPriority() > l1.getPriority())
	            return 1;
	        else if(l2.getPriority() < l1.getPriority())
	            return -1;
	        else
	            return 0;
		}
		
	}

}
