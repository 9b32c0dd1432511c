// Stand-in for HockeyApp's crash reporting SDK (net.hockeyapp.android.CrashManagerListener), not
// served: the app only declares a field of this type and never registers a crash manager.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
}
