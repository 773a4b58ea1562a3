// Stand-in for AdMob's ad size (outside library): the one banner size the app names.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
