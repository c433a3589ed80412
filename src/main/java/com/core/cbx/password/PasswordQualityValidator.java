/*
 * Scores a password against four character classes: upper case, lower case, digit and punctuation.
 * Each class whose match count reaches the policy minimum counts as one met rule. The password
 * fails with ERROR_QUALITY when fewer rules are met than numOfRules.
 */
package com.core.cbx.password;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PasswordQualityValidator.
 *
 */
public class PasswordQualityValidator implements PasswordPolicyValidator {

	/**
	 * The regex expression of upper case.
	 */
	private static final String UPPER_CASE_EXP = "[A-Z]";

	/**
	 * The regex expression of lower case.
	 */
	private static final String LOWER_CASE_EXP = "[a-z]";

	/**
	 * The regex expression of digit.
	 */
	private static final String DIGIT_EXP = "\\d";

	/**
	 * The regex expression of punctuation.
	 */
	private static final String PUNCTUCATION_EXP = "[^\\s\\w]";

	@Override
	public PasswordValidateResult validate(DynamicEntity user,
			DynamicEntity policy) {
		PasswordValidateResult result = PasswordValidateResult.SUCCESS;
		String pwd = user.getString("password");
		// Missing policy values default to 0, and a minimum of 0 always passes, so with all
		// defaults meetRules ends at 4.
		Long zero = (long) 0;
		Long upperCase = policy.getLong("upperCaseChars",
				zero);
		Long lowerCase = policy.getLong("lowerCaseChars",
				zero);
		Long digit = policy.getLong("digit", zero);
		Long punctuation = policy.getLong("punctuation", zero);
		Long rules = policy.getLong("numOfRules",
				zero);
		// 校验至少提供多少种规则
		int meetRules = 0;
		Pattern pattern = Pattern.compile(UPPER_CASE_EXP);
		Matcher matcher = pattern.matcher(pwd);
		// Example: with minimums of 1 upper, 1 lower, 2 digits and 1 punctuation and numOfRules 3,
		// "Abcd1!" meets upper, lower and punctuation but not digits, giving 3 and so success.
		if (matchTimes(matcher) >= upperCase) {
			meetRules++;
		}
		pattern = Pattern.compile(LOWER_CASE_EXP);
		matcher = pattern.matcher(pwd);
		if (matchTimes(matcher) >= lowerCase) {
			meetRules++;
		}
		pattern = Pattern.compile(DIGIT_EXP);
		matcher = pattern.matcher(pwd);
		if (matchTimes(matcher) >= digit) {
			meetRules++;
		}
		// The class matches any character that is neither whitespace nor a word character, so an
		// underscore never counts as punctuation.
		pattern = Pattern.compile(PUNCTUCATION_EXP);
		matcher = pattern.matcher(pwd);
		if (matchTimes(matcher) >= punctuation) {
			meetRules++;
		}
		if (meetRules < rules) {
			result = PasswordValidateResult.ERROR_QUALITY;
		}
		return result;
	}

	/**
	 * Counts the non-overlapping matches found by find; since each pattern matches one character,
	 * this is the number of characters in that class.
	 */
	private int matchTimes(Matcher matcher) {
		int result = 0;
		while (matcher.find()) {
			result++;
		}
		return result;
	}

}
