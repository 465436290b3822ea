// Stand-in for Google Mobile Ads' ad listener (an ad service, not rebuilt here): the one callback
// the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
