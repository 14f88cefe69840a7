// Stand-in for the attribution tracker: created after a purchase, it records and sends nothing.
package com.kochava.android.tracker;

import android.content.Context;

public class Feature {

    public Feature(Context context, String appGuid) {
    }
}
