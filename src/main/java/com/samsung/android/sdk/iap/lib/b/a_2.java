/*
 * Single-method callback that takes a result object and a list of entries.
 */
package com.samsung.android.sdk.iap.lib.b;

import java.util.ArrayList;

public interface a_2 {
	
	void a(com.samsung.android.sdk.iap.lib.c.b_2 result, ArrayList<com.samsung.android.sdk.iap.lib.c.c_2> list);
	
}
