/*
 * Application class built on MultiDexApplication, adding no behaviour of its own.
 */
package ua.com.telvolio.gscafe;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
}
