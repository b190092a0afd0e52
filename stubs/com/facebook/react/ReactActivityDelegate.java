// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }
}
