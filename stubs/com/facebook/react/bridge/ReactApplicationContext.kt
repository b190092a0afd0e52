// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
