/*
 * Application subclass that adds nothing to MultiDexApplication, which installs multidex support
 * when the app starts.
 */
package com.rentavan.clevx.otg.android.app;

import androidx.multidex.MultiDexApplication;

public class ClevXApplication extends MultiDexApplication {

}
