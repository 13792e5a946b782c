/*
 * Single-method callback that takes only an integer error code.
 */
package com.samsung.android.sdk.iap.lib.b;

public interface c_2 {
	
	void a(int errorCode);
	
}
