/*
 * Single-method callback that takes a result object and a second detail object.
 */
package com.samsung.android.sdk.iap.lib.b;

public interface e_2 {
	
	void a(com.samsung.android.sdk.iap.lib.c.b_2 result, com.samsung.android.sdk.iap.lib.c.e_2 errorInfo);
	
}
