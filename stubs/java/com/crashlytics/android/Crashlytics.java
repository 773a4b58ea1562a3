// Stand-in for the Crashlytics kit (outside library): the kit object the app hands to a.a.a.a.c.
package com.crashlytics.android;

public class Crashlytics {
}
