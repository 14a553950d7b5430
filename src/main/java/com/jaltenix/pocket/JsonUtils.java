/*
 * Turns org.json trees into plain Java collections. toList and toMap call each other recursively,
 * so nested arrays become lists and nested objects become maps. Maps are LinkedHashMaps and keep
 * the order in which the object's keys iterate.
 */
package com.jaltenix.pocket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	    public static List<Object> toList(JSONArray array) throws JSONException {
	        List<Object> list = new ArrayList<Object>();
	        for(int i = 0; i < array.length(); i++) {
	            // Leaf values such as strings, numbers, booleans and JSONObject.NULL are added as
	            // they are.
	            Object value = array.get(i);
	            if(value instanceof JSONArray) {
	                value = toList((JSONArray) value);
	            }

	            else if(value instanceof JSONObject) {
	                value = toMap((JSONObject) value);
	            }
	            list.add(value);
	        }
	        return list;
	    }

		/**
		 * Gives an empty map instead of converting when the object is missing (null).
		 */
		public static Map<String, Object> toMapOrEmpty(JSONObject object) throws JSONException{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			// A fresh empty map is returned for both Java null and JSONObject.NULL, so callers can
			// read keys without a null check.
			if(object != null && object != JSONObject.NULL)
				return toMap(object);
			else 
				return map;
		}
	    @SuppressWarnings("unchecked")
		public static Map<String, Object> toMap(JSONObject object) throws JSONException {
	        Map<String, Object> map = new LinkedHashMap<String, Object>();
	        Iterator<String> keysItr = object.keys();
	        while(keysItr.hasNext()) {
	            String key = keysItr.next();
	            Object value = object.get(key);
	            if(value instanceof JSONArray) {
	                value = toList((JSONArray) value);
	            }
	            else if(value instanceof JSONObject) {
	            	if(value == JSONObject.NULL)
	            		continue;
	            	value = toMap((JSONObject) value);
	            }
	            map.put(key, value);
	        }
	        return map;
	    }

}
