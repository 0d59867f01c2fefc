/*
 * Activity class that adds nothing to UnityPlayerNativeActivity.
 */
package com.obmelix.guiwuzhiren.uc;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {


}
