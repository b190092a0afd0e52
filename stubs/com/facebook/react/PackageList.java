// Stand-in for React Native, whose runtime cannot load on a JVM: only the members this app calls.
// The autolinking output: no autolinked libraries here.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
