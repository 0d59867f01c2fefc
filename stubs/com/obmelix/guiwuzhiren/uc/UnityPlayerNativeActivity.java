package com.obmelix.guiwuzhiren.uc;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is not part of this project:
 * a plain Activity, so that the launcher and the notifications have their target.
 */
public class UnityPlayerNativeActivity extends Activity {
}
