/*
 * Caches the ids of the user's favourite products. It uses the same scheme as the retailer
 * favourites: a null list means not loaded, and callbacks queue during one request and are all
 * called when it returns. Ids are stored as strings. Adding or removing one also logs an event
 * through AccountManager with a value of +1 or -1.
 */
package com.jaltenix.pocket.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductFavorites {

	static ProductFavorites instance;

	boolean loading;

	List<StatusCallback> listeners;

	List<Object> favoriteIds;

	
	
	private ProductFavorites() {
	}



	public static ProductFavorites getInstance() {

        if (instance != null) {
            return instance;
        }
        instance = new ProductFavorites();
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
				listeners = new ArrayList<StatusCallback>();
			}
			if (listener != null) {
				listeners.add(listener);
			}

			// Later calls during the load only add their listener, so the first call's request
			// serves all of them.
			if (isLoading()) return;
			setLoading(true);
			
			ApiClient.getInstance().getFavorites(new ApiClient.Callback() {
	            @Override
	            public void onResult(String body, Object deserializedBody, int statusCode) {
	            	
	            	// The list is set even on failure, so afterwards loadFavorites answers at once
	            	// with onResult(false) and makes no new request.
	            	setFavoriteIds(new ArrayList<Object>());
	            	if (statusCode == 200 && deserializedBody != null) {
	    	        	// the server answers either with an object or with an array
	    	        	if (body.trim().startsWith("{")) {
	    	        		Map<String,Object> favoriteMap = (Map<String,Object>)deserializedBody;
	    	        		for (String key : favoriteMap.keySet()) {
	    	        			String productId = favoriteMap.get(key).toString();
	    	        			favoriteIds.add(productId);
	    	        		}
	    	        	} else {
	    	        		List<Object> items = (List<Object>)deserializedBody;
	    	        		for (Object item : items) {
	    	        			String productId = item.toString();
	    	        			favoriteIds.add(productId);
	    	        		}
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
	            	// The queue is cleared after notification so that no listener is called twice.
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
		
				// An id already present is ignored, so no event or request is sent twice for the
				// same product.
				if (favoriteIds.contains(id)) return;
				favoriteIds.add(id);
		
				AccountManager.getInstance().sendEvent("Produit", "Favori", id, new Long(1));
				ApiClient.getInstance().putFavorite(id, null);
			}

			@Override
			public void onResultDetailed(boolean hasError,
					boolean hasAuthorizationError) {
			}
		});
	}


	
	public void removeFavorite(final String id) {

		if (id == null) return;
		if (id.equals("")) return;
		
		loadFavorites(new StatusCallback() {			
			@Override
			public void onResult(boolean hasError) {
		
				// An absent id is ignored; otherwise the id leaves the cache before the delete
				// request, whose result is not reported.
				if (!favoriteIds.contains(id)) return;
				favoriteIds.remove(id);
		
				AccountManager.getInstance().sendEvent("Produit", "Favori", id, new Long(-1));
				ApiClient.getInstance().deleteFavorite(id, null);
			}
			
			@Override
			public void onResultDetailed(boolean hasError,
					boolean hasAuthorizationError) {
			}
		});
	}
	
	

	public void checkFavorite(final String id, final StatusCallback listener) {

		if (id == null) return;
		if (id.equals("")) return;
		
		loadFavorites(new StatusCallback() {			
			@Override
			public void onResult(boolean hasError) {
		
				// As with retailers, the first argument to the listener carries membership and the
				// second a failed load.
				if (hasError) {
					if (listener != null) {
						listener.onResultDetailed(false,true);
					}
				} else {
					if (listener != null) {
						listener.onResultDetailed(favoriteIds.contains(id),false);
					}
				}
			}


			@Override
			public void onResultDetailed(boolean hasError,
					boolean hasAuthorizationError) {
			}
		});
	}
}
