// Stand-in for the Crashlytics kit (outside library): the kit object the app hands to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
