package com.core.cbx.password;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * MinimumLifetimeValidator.
 * 
 */
public class MinimumLifetimeValidator implements PasswordPolicyValidator {

	@Override
	public PasswordValidateResult validate(DynamicEntity user,
			DynamicEntity policy) {
		PasswordValidateResult result = PasswordValidateResult.SUCCESS;
		// passwordModifiedDate is converted using the JVM default time zone before days are
		// counted.
		DateTime modifiedDate = user
				.getDateTime("passwordModifiedDate");
		// A minLifetime of 0 or missing skips this check entirely.
		Long minLifetime = policy.getLong(
				"minLifetime", 0L);
		// 如果最小生命周期大于0, 且修改密码的时间与当前系统时间之差小于最小生命周期, 提示未满最小生命周期
		if (minLifetime > 0
				&& calTwoDatesIntoDays(
						new Date(modifiedDate.getMilliseconds(TimeZone
								.getDefault())), Calendar.getInstance()
								.getTime()) < minLifetime) {
			result = PasswordValidateResult.ERROR_MIN_LIFETIME;
		}
		return result;
	}
	
	/**
     * calculate the time difference in days of two dates.
     * 
     * @param start
     *        start date
     * @param end
     *        end date
     * @return the number of days
     */
    private int calTwoDatesIntoDays(Date start, Date end) {
        // Counts whole elapsed days, truncated toward zero. For example, 36 hours gives 1 and a
        // negative span gives 0 or less.
        long startDateTime = start.getTime();
        long endDateTime = end.getTime();
        final long milPerDay = 86400000L;
        int numOfDays = (int) ((endDateTime - startDateTime) / milPerDay);
        return numOfDays;
    }

}
