/*
 * Final class with a private constructor; every member it offers is inherited from the data-layer
 * Favorite.
 */
package com.core.cbx.system.constants;

public final class Favorite extends com.core.cbx.data.constants.Favorite{
	private Favorite() {
	};
}
