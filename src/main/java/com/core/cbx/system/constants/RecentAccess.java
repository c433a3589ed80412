/*
 * Final class with a private constructor; every member it offers is inherited from the data-layer
 * RecentAccess.
 */
package com.core.cbx.system.constants;

public final class RecentAccess extends com.core.cbx.data.constants.RecentAccess {
	private RecentAccess() {
	};
}
