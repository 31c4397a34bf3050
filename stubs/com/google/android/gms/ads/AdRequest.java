// Stand-in for Google Play services' ads: a request that carries nothing, since no ad service runs here.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * The library's Builder also takes keywords and test devices; this one only builds an empty
     * request.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
