/*
 * Stand-in for the Crashlytics kit handed to Fabric.with, which can't be had here.
 */
package com.crashlytics.android;

public class Crashlytics {
}
