// Stand-in for Umeng's common analytics SDK (not served on Maven Central): it keeps the privacy
// consent that the app hands it and sends nothing anywhere.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    /** The last consent handed in; null while the app has told it nothing. */
    public static Boolean policyGrantResult;

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGrantResult = granted;
    }
}
