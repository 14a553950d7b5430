/*
 * Decides whether an advert may be shown and, if so, fetches its HTML from the API and presents it
 * in a web screen fragment. The time of the last advert is kept in private shared preferences. It
 * is read once when the single instance is built and rewritten each time an advert is presented.
 */
package com.jaltenix.pocket.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltenix.pocket.NavigationController;
import com.jaltenix.pocket.WebScreenFragment;

import java.util.Date;

public class AdvertisingManager {

    static AdvertisingManager instance;

    SharedPreferences preferences;

    Date lastAdvertisingDate;



    private AdvertisingManager(Context context) {

        preferences = context.getSharedPreferences("advertising",Context.MODE_PRIVATE);
        // A missing key gives 0, the epoch, so before any advert is stored the one-day check
        // passes.
        lastAdvertisingDate = new Date(preferences.getLong("lastAdvertisingDate",0));
    }



    public static AdvertisingManager getInstance(Context context) {

        if (instance != null) {
            return instance;
        }
        instance = new AdvertisingManager(context);
        return instance;
    }



    // The ad may appear if
    // - at least a day has passed since the last one
    // - the toolbar is shown
    // - no fragment is currently presented
    // - the user is logged in
    boolean canShowAdvertising() {

        Date now = new Date();
        // 24*60*60*1000 is 86,400,000 ms, so an advert stored at 10:00 blocks another until 10:00
        // the next day.
        if (now.getTime()-lastAdvertisingDate.getTime() < 24*60*60*1000) {
            return false;
        }

        NavigationController navigationController = NavigationController.getInstance();
        if (navigationController.isToolbarHidden()) {
            return false;
        }
        if (navigationController.getPresentedFragment() != null) {
            return false;
        }

        AccountManager accountManager = AccountManager.getInstance();
        if (!accountManager.isLoggedIn()) {
            return false;
        }

        return true;
    }



    public void showAdvertising() {

        if (!canShowAdvertising()) return;

        ApiClient.getInstance().getAds(new ApiClient.Callback() {

            @Override
            public void onResult(String body, Object deserializedBody, int statusCode) {

                if (body == null) {
                    return;
                } else if ("".equals(body)) {
                    return;
                }

                // The conditions are checked again because the toolbar, presented fragment or
                // login state may have changed while the request was in flight.
                if (!canShowAdvertising()) return;

                // the body holds the advert HTML displayed by the web screen
                lastAdvertisingDate = new Date();
                // The date is saved before presenting, so the one-day wait starts from this
                // advert; a null or empty body returns earlier and leaves the stored date
                // unchanged.
                preferences
                        .edit()
                        .putLong("lastAdvertisingDate", lastAdvertisingDate.getTime()).commit();
                WebScreenFragment fragment = new WebScreenFragment();
                fragment.setAdvertHtml(body);
                NavigationController.getInstance().presentFragment(fragment);
            }
        });
    }
}
