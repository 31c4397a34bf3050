// Stand-in for Google Play services' ads: an empty banner view that takes its request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /**
     * attrs pass only to View; the library's view also reads its ad size and unit id from them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Kept as the view's tag, where the request can be seen.
        setTag(request);
    }
}
