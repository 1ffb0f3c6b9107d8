/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: it fetches and shows no ad.
 * Only the members that the app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
