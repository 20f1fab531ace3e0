/*
 * Stand-in for the Helpshift support SDK, a client of a vendor's service that needs an account's
 * keys and servers. It keeps the breadcrumbs and logs which support screen was asked for.
 */
package com.helpshift;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Helpshift {
    private static final String TAG = "Helpshift";
    public static final List<String> breadCrumbs = Collections.synchronizedList(new ArrayList<String>());

    public static void leaveBreadCrumb(String breadCrumb) {
        breadCrumbs.add(breadCrumb);
    }

    /**
     * Both show methods only log in this stub, whereas the Helpshift SDK opens its FAQ and
     * conversation screens.
     */
    public static void showFAQs(Activity activity) {
        Log.i(TAG, "FAQs asked for by " + activity.getClass().getSimpleName());
    }

    public static void showConversation(Activity activity) {
        Log.i(TAG, "Conversation asked for by " + activity.getClass().getSimpleName());
    }
}
