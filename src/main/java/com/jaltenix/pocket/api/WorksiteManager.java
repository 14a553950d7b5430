/*
 * Keeps one shared, lazily loaded cache of worksites and, for each worksite, of its item counts.
 * Data is fetched through ApiClient and edited locally, and each change is also sent to the
 * server. Both levels use the same pattern. A load call that finds nothing cached queues its
 * callback, and only the first queued call starts a request. The response notifies every queued
 * callback, then clears the queue and the loading flag. The editing methods all call load first,
 * so they run once data is present, and they leave the cache untouched when that load fails.
 */
package com.jaltenix.pocket.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorksiteManager {

    /**
     * Sole instance, created by the first getInstance call.
     */
    static WorksiteManager instance;
    /**
     * True while the worksite list request is in flight; a load call made meanwhile only queues
     * its callback.
     */
    boolean loading;
    /**
     * Callbacks waiting for the running list request; set to null after each response, so the next
     * request starts a fresh queue.
     */
    List<StatusCallback> listeners;
    /**
     * Null until the list has been fetched successfully; load tests this, not loading, to decide
     * whether to fetch.
     */
    List<Worksite> worksites;

    private WorksiteManager() {
    }

    /**
     * One worksite and its cached item entries, each a map holding a "Ref" string and an "Nb"
     * count stored as a decimal string.
     */
    public static class Worksite {

        List<StatusCallback> listeners;
        boolean loading;
        /**
         * Null until fetched; afterwards holds only entries with a positive count, in server
         * order, with local edits applied in place.
         */
        List<Object> items;
        String id, name;

        public Worksite(String id, String name) {
            setId(id);
            setName(name);
        }

        // Callbacks queued while a request is running are all notified once it completes
        public void load(final StatusCallback callback) {

            if(items == null) {

                if(listeners == null) listeners = new ArrayList<>();
                if(callback != null) listeners.add(callback);

                if(isLoading()) return;
                setLoading(true);

                ApiClient.getInstance().getChantier(id, new ApiClient.Callback() {
                    @Override
                    public void onResult(String type, Object data, int httpCode) {

                        // Items are set only on success; after a failed request they stay null,
                        // so the next load call sends the request again.
                        if(httpCode == 200 && data != null) {
                            setItems(new ArrayList<>());
                            // The response is cast to a list of maps whose "Nb" values are
                            // strings; parseInt throws on a value that is not a whole number.
                            List<Map> arr = (List<Map>) data;
                            for(Map entryObj : arr) {
                                int count = Integer.parseInt((String) entryObj.get("Nb"));
                                // Entries with a zero or negative count are dropped: an entry with
                                // Nb "0" never enters items, while one with "3" does.
                                if(count > 0) {
                                    items.add(entryObj);
                                }
                            }
                            for(StatusCallback cb : listeners) {
                                cb.onResult(false);
                            }
                        } else {
                            for(StatusCallback cb : listeners) {
                                cb.onResult(true);
                            }
                        }

                        // Reset only after all callbacks ran; nulling the listeners lets the next
                        // load that misses create a new queue.
                        setLoading(false);
                        setListeners(null);
                    }
                });

            } else {
                // With items already cached, the callback is answered at once, on the caller's
                // thread, with no error.
                if(callback != null) {
                    callback.onResult(false);
                }
            }

        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Replaces the cached count for ref and posts the new count to the server, but only after
         * the items are loaded.
         */
        public void setCount(final String ref, final int count) {

            if(ref == null) return;
            if(ref.equals("")) return;

            load(new StatusCallback() {
                @Override
                public void onResult(boolean isError) {

                    // Without the items the ref is unknown, so nothing changes or is sent.
                    if(isError) return;

                    int index = -1;
                    for(Object item : items) {
                        Map entryObj = (Map) item;
                        String subRef = (String) entryObj.get("Ref");
                        if(subRef.equals(ref)) {
                            index = items.indexOf(entryObj);
                            break;
                        }
                    }

                    if(index == -1) return;

                    // The old entry is removed, and for a positive count a new map is inserted at
                    // the same index, so order is kept. With [A, B, C], setCount("B", 5) gives [A,
                    // B(5), C], and setCount("B", 0) gives [A, C].
                    items.remove(index);

                    if(count > 0) {
                        Map<String,Object> newEntry = new HashMap<>();
                        newEntry.put("Ref",ref);
                        newEntry.put("Nb",""+count);
                        items.add(index,newEntry);
                    }

                    // Also sent for a zero count, so a removal reaches the server; no reply
                    // callback is passed.
                    ApiClient.getInstance().postChantierEntry(id, ref, count, null);

                }

                @Override
                public void onResultDetailed(boolean isError, boolean isAuthorizationError) {

                }
            });
        }

        /**
         * Setting null makes the next load fetch the items again.
         */
        public void setItems(List<Object> items) {
            this.items = items;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * Returns the cached list itself, not a copy, or null before a successful load.
         */
        public List<Object> getItems() {
            return items;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setListeners(List<StatusCallback> listeners) {
            this.listeners = listeners;
        }

        public String getId() {
            return id;
        }

        /**
         * Adds one to the cached count for ref, creating the entry when absent, and asks the
         * server to add one.
         */
        public void increment(final String ref) {

            if(ref == null) return;
            if(ref.equals("")) return;

            load(new StatusCallback() {
                @Override
                public void onResult(boolean isError) {

                    // Without the items only the server adds one; the next load fetches them.
                    if(isError) {
                        ApiClient.getInstance().putChantierItem(id, ref, null);
                        return;
                    }

                    int index = -1;
                    for(Object item : items) {
                        Map entryObj = (Map) item;
                        String subRef = (String) entryObj.get("Ref");
                        if(subRef.equals(ref)) {
                            index = items.indexOf(entryObj);
                            break;
                        }
                    }

                    // An unknown ref is appended at the end with Nb "1"; a known ref has its
                    // string count raised, so "4" becomes "5".
                    if(index == -1) {
                        Map<String,Object> newEntry = new HashMap<>();
                        newEntry.put("Ref",ref);
                        newEntry.put("Nb","1");
                        items.add(newEntry);
                    } else {
                        Map entry = (Map) items.get(index);
                        int count = Integer.parseInt((String) entry.get("Nb"));
                        entry.put("Nb",""+(count+1));
                        items.set(index, entry);
                    }

                    ApiClient.getInstance().putChantierItem(id, ref, null);
                }

                @Override
                public void onResultDetailed(boolean isError, boolean isAuthorizationError) {

                }
            });
        }


        public String getName() {
            return name;
        }
    }


    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static WorksiteManager getInstance() {
        if (instance != null) return instance;
        instance = new WorksiteManager();
        return instance;
    }

    // Callbacks queued while a request is running are all notified once it completes
    public void load(final StatusCallback callback) {

        if(worksites == null) {

            if(listeners == null) listeners = new ArrayList<>();
            if(callback != null) listeners.add(callback);

            if(isLoading()) return;
            setLoading(true);

            ApiClient.getInstance().getChantiers(new ApiClient.Callback() {
                @Override
                public void onResult(String type, Object data, int httpCode) {

                    // As with a single worksite's items, the list stays null on failure, so the
                    // next load call sends the request again.
                    if(httpCode == 200 && data != null) {

                        worksites = new ArrayList<>();

                        List<Map> arr = (List<Map>) data;
                        for(Map worksiteObj : arr) {

                            // Each worksite starts with no items; they are fetched by its own load
                            // on the first edit.
                            String id = (String) worksiteObj.get("ID_Chantier");
                            String name = "";

                            // Names arrive URL-encoded, so "Site%20A" and "Site+A" both decode to
                            // "Site A". If decoding throws, the name stays empty and the worksite
                            // is still added.
                            try {
                                name = URLDecoder.decode((String) worksiteObj.get("Nom"), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            Worksite newWorksite = new Worksite(id, name);
                            worksites.add(newWorksite);
                        }

                        for(StatusCallback listener : listeners) {
                            listener.onResult(false);
                        }
                    } else {
                        for(StatusCallback listener : listeners) {
                            listener.onResult(true);
                        }
                    }

                    setLoading(false);
                    setListeners(null);

                }
            });

        } else {
            if(callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Removes the first cached worksite with this id, sends an event through AccountManager with
     * value -1, then asks the server to delete it. An unknown id changes nothing and sends
     * nothing.
     */
    public void removeWorksite(final String id) {
        load(new StatusCallback() {
            @Override
            public void onResult(boolean isError) {

                // Without the list there is nothing to remove the worksite from.
                if(isError) return;

                Worksite worksite = null;
                for(Worksite sub : worksites) {
                    if(sub.id.equals(id)) {
                        worksite = sub;
                        break;
                    }
                }

                if(worksite == null) return;
                worksites.remove(worksite);

                AccountManager.getInstance().sendEvent("Chantier","Création", "", new Long(-1));
                ApiClient.getInstance().deleteChantier(id, null);

            }

            @Override
            public void onResultDetailed(boolean isError, boolean isAuthorizationError) {

            }
        });
    }

    /**
     * Loads the list first so the new worksite can be appended to it, then asks the server to
     * create it.
     */
    public void createWorksite(final String name, final StatusCallback callback) {
        load(new StatusCallback() {
            @Override
            public void onResult(boolean isError) {
                // Without the list the worksite cannot be added to it: the creation fails.
                if(isError) {
                    if(callback != null) callback.onResult(true);
                    return;
                }
                ApiClient.getInstance().putChantier(name, new ApiClient.Callback() {
                    @Override
                    public void onResult(String id, Object data, int httpCode) {
                        // The first callback argument carries the new id. Only when it is present
                        // is the worksite added locally and an event with value 1 sent. The
                        // caller's callback reports an error for any status other than 200.
                        if(id != null) {
                            worksites.add(new Worksite(id, name));
                            AccountManager.getInstance().sendEvent("Chantier","Création", "", new Long(1));
                        }
                        if(callback != null) callback.onResult(httpCode != 200);
                    }
                });
            }

            @Override
            public void onResultDetailed(boolean isError, boolean isAuthorizationError) {

            }
        });

    }

    /**
     * Setting null makes the next load fetch the list again.
     */
    public void setWorksites(List<Worksite> worksites) {
        this.worksites = worksites;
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

    /**
     * Returns the cached list itself, or null before a successful load.
     */
    public List<Worksite> getWorksites() {
        return worksites;
    }

}
