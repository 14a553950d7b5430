/*
 * Caches the ids of the user's favourite retailers, loaded once from the API and then changed
 * locally. A null favoriteIds means not loaded. loadFavorites queues callbacks while its single
 * request is in flight and calls all of them when it returns. addFavorite, removeFavorite and
 * checkFavorite all act through loadFavorites, so they run once the list exists. Changes update
 * the cached list at once and send their request without reporting its result.
 */
package com.jaltenix.pocket.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProFavorites {

    static ProFavorites instance;

    /**
     * This flag is true from the start of the request until its answer has been handled, which
     * stops a second request.
     */
    boolean loading;

    /**
     * Holds the callbacks waiting for the current load; it is null outside a load.
     */
    List<StatusCallback> listeners;

    List<Object> favoriteIds;



    private ProFavorites() {
    }



    public static ProFavorites getInstance() {

        if (instance != null) {
            return instance;
        }
        instance = new ProFavorites();
        return instance;
    }



    public void setFavoriteIds(List<Object> favoriteIds) {
        this.favoriteIds = favoriteIds;
    }



    public void setLoading(boolean loading) {
        this.loading = loading;
    }



    public void setListeners(List<StatusCallback> listeners) {
        this.listeners = listeners;
    }



    public boolean isLoading() {
        return loading;
    }



    public List<Object> getFavoriteIds() {
        return favoriteIds;
    }



    public void loadFavorites(StatusCallback listener) {

        if (favoriteIds == null) {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            if (listener != null) {
                listeners.add(listener);
            }

            // A call made while loading only queues its listener: if A starts the request and B
            // arrives before it returns, both get the result, A first.
            if (isLoading()) return;
            setLoading(true);

            ApiClient.getInstance().getMyDistribs(new ApiClient.Callback() {
                @Override
                public void onResult(String body, Object deserializedBody, int statusCode) {

                    // The list is set to empty even when the request fails, so any later call
                    // takes the else branch and gets onResult(false) at once, with no new request.
                    setFavoriteIds(new ArrayList<Object>());
                    if (statusCode == 200 && deserializedBody != null) {
                        List<Map> items = (List<Map>)deserializedBody;
                        for (Map item : items) {
                            // Each item contributes its "Id_pro" value, stored as the deserializer
                            // returned it.
                            Object retailerId = item.get("Id_pro");
                            favoriteIds.add(retailerId);
                        }
                        for (StatusCallback cb : listeners) {
                            cb.onResult(false);
                        }
                    } else {
                        for (StatusCallback cb : listeners) {
                            cb.onResult(true);
                        }
                    }
                    setLoading(false);
                    setListeners(null);
                }
            });
        } else {
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }



    public void addFavorite(final String id) {

        if (id == null) return;
        if (id.equals("")) return;

        loadFavorites(new StatusCallback() {
            @Override
            public void onResult(boolean hasError) {

                // This runs whether or not the load failed; an id already in the list is not sent
                // again.
                if (favoriteIds.contains(id)) return;
                favoriteIds.add(id);

                ApiClient.getInstance().putMyDistrib(id, null);
            }

            @Override
            public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
            }
        });
    }



    public void removeFavorite(final String id) {

        if (id == null) return;
        if (id.equals("")) return;

        loadFavorites(new StatusCallback() {
            @Override
            public void onResult(boolean hasError) {

                if (!favoriteIds.contains(id)) return;
                favoriteIds.remove(id);

                ApiClient.getInstance().deleteMyDistrib(id, null);
            }

            @Override
            public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
            }
        });
    }



    public void checkFavorite(final String id, final StatusCallback listener) {

        if (id == null) return;
        if (id.equals("")) return;

        loadFavorites(new StatusCallback() {
            @Override
            public void onResult(boolean hasError) {
                // The listener gets membership as the first argument and a failed load as the
                // second, so a failure gives (false, true).
                if (hasError) {
                    if (listener != null) {
                        listener.onResultDetailed(false, true);
                    }
                } else {
                    if (listener != null) {
                        listener.onResultDetailed(favoriteIds.contains(id), false);
                    }
                }
            }

            @Override
            public void onResultDetailed(boolean hasError, boolean hasAuthorizationError) {
            }
        });
    }
}
