// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
