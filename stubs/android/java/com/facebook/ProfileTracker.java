// Stand-in for the Facebook SDK's ProfileTracker: the app only names the type. Not the real SDK.
package com.facebook;

public abstract class ProfileTracker {
}
