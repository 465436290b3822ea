// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt here): an empty view
// that holds the banner's place in the layout. It fetches and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches no ad, unlike the library's loadAd.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Drops the listener, so no load callback ever fires, unlike the library.
     */
    public void setAdListener(AdListener adListener) {
    }
}
