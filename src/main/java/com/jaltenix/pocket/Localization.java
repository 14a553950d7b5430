/*
 * Singleton that chooses the UI language and maps text keys to translations. The translations come
 * from a JSON document stored in the "localization" preferences or, failing that, from the bundled
 * asset localization/trads.json. The constructor resolves the language, sets the default Locale
 * and loads the map. The static translate helpers read the static map, so getInstance must have
 * run before they are used. saveJson stores a newer document and setLanguage persists a new
 * choice; both rebuild the map.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Localization {

	/**
	 * Language order: the stored preference, else the device language if the document lists it,
	 * else the first listed language; the choice is then saved so later launches skip detection.
	 * Example: the device says "de" and the list is ["fr","nl"], so "fr" is chosen and stored.
	 */
	private Localization() {
		SharedPreferences preferences = NavigationController.getInstance().getSharedPreferences("localization", Context.MODE_PRIVATE);
		language = preferences.getString("Language", null);
		if (language == null) {
			language = Locale.getDefault().getLanguage();
			if (!getLanguages().contains(language)) {
				language = getLanguages().get(0);
			}
			preferences.edit().putString("Language", language).commit();
		}
		
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
		
		loadTranslations();
	}
	
	String language;
		
	/**
	 * A key with no translation comes back unchanged, so untranslated text shows the key itself.
	 */
	public static String translate(String txt) {
		String translated = translations.get(txt);
		
		if (translated == null) {
			return txt;
		}
		
		return translated;
	}
	
	/**
	 * Replaces every "xxx" in the translation with arg; when the key is missing, the key is
	 * returned without substitution.
	 */
	public static String translateWithArg(String txt, String arg) {
		String translated = translations.get(txt);
		
		if (translated == null) {
			return txt;
		}
		
		return translated.replace("xxx", arg);
	}
	
	public static String translateCase(String txt, boolean lower) {
		String translated = translations.get(txt);
		
		if (translated == null) {
			return txt;
		}
		
		if (lower) {
			return translated.toLowerCase();
		} else {
			return translated.toUpperCase();
		}
	}
	
	/**
	 * Expects {"trad": {key: {"be<lang>": text}}}. Entries that are not objects, or that lack a
	 * field for the current language, are skipped. Each translation is trimmed and its first
	 * character upper-cased, for example " bonjour " under "befr" becomes "Bonjour"; an empty
	 * string stays empty. LinkedHashMap keeps the document's key order.
	 */
	private Map<String, String> parseTranslations(JSONObject obj)
	{
		Map<String, String> kVPairs = new LinkedHashMap<String, String>();
		if ((obj != null) && obj.has("trad"))
		{
			JSONObject trads = obj.optJSONObject("trad");
			
			@SuppressWarnings("unchecked")
			Iterator<String> keys = trads.keys();
			
			while (keys.hasNext()) {
				String key = keys.next();
				
				if (trads.opt(key) instanceof JSONObject) {
					JSONObject child = trads.optJSONObject(key);
					
					if (child.has("be" + language)) {
						
						String translation = child.optString("be" + language).trim();
						if (translation.length() >= 1) {
							translation = translation.substring(0, 1).toUpperCase() + translation.substring(1);
						}
						
						kVPairs.put(key, translation);
					}
				}
			}
		}
		
		return kVPairs;
	}
	
	static Map<String, String> translations;
	
	public static boolean isMultiLanguage() {
		return true;
	}

	static Localization instance;
	
	public static Localization getInstance() {
		if (instance != null) {
			return instance;
		}
		
		instance = new Localization();
		return instance;
	}

	public static String translateClean(String txt) {
		return translate(txt).replace(":", "").replace("*", "");
	}

	public static String translateCaseClean(String txt, boolean lower) {
		return translateCase(txt, lower).replace(":", "").replace("*", "");
	}
	
	/**
	 * A stored document takes priority over the asset. Asset lines are joined without line breaks.
	 * The result is never null: if neither source yields text, the empty string is returned.
	 */
	private String loadJson() {
		
		SharedPreferences preferences = NavigationController.getInstance().getSharedPreferences("localization", Context.MODE_PRIVATE);
		String json = preferences.getString("LanguageJson", null);
		Log.d("DEV", "READ " + (json == null));
		if (json == null) {
			
			String line = null;
			StringBuilder sb = new StringBuilder();
			try {
				InputStream stream = NavigationController.getInstance().getAssets().open("localization/trads.json");
				BufferedReader input = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				while ((line = input.readLine()) != null) {
					sb.append(line);
				}
				input.close();
				json = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
				json = line;
			}
			if (json == null) {
				json = "";
			}
		}
		return json;
	}
	
	/**
	 * Every "be" is removed from each entry of the "langues" array, so "befr" becomes "fr". A
	 * parse failure, a missing array (whose NullPointerException is caught here) or an empty array
	 * all yield {"fr"}.
	 */
	private String[] loadLanguages() {
		String json = loadJson();
		try {
			JSONObject object = new JSONObject(json);
			if (object != null) {
				JSONArray array = object.optJSONArray("langues");
				String[] result = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					result[i] = array.optString(i).replace("be", "");
				}
				
				if (result.length != 0) {
					return result;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return new String[] { "fr" };
	}
	
	/**
	 * If parsing fails, the previously loaded map stays in use.
	 */
	void loadTranslations() {
		String json = loadJson();
		if (json != null) {
			try {
				translations = parseTranslations(new JSONObject(json));
			} catch (Exception e) {
				e.printStackTrace();
				// Without any translations loaded yet, the keys are shown.
				if (translations == null) {
					translations = new LinkedHashMap<String, String>();
				}
			}
		}
	}

	/**
	 * Only documents longer than 10 characters are stored. apply updates the in-memory preferences
	 * at once, so the reload below already reads the new document.
	 */
	void saveJson(String json) {
		SharedPreferences preferences = NavigationController.getInstance().getSharedPreferences("localization", Context.MODE_PRIVATE);
		if (json != null && json.length() > 10) {
			preferences.edit().putString("LanguageJson", json).apply();
		}
		loadTranslations();
	}
	
	/**
	 * isMultiLanguage always returns true, so the full list is returned; each call re-reads and
	 * re-parses the JSON.
	 */
	public List<String> getLanguages() {
		if (isMultiLanguage()) {
			return Arrays.asList(loadLanguages());
		} else {
			return Arrays.asList(loadLanguages()[0]);
		}
	}

	/**
	 * The language is not checked against getLanguages(); an unlisted value makes
	 * parseTranslations find no "be"+language fields, leaving an empty map.
	 */
	public void setLanguage(String language) {
		this.language = language;
		SharedPreferences preferences = NavigationController.getInstance().getSharedPreferences("localization", Context.MODE_PRIVATE);
		preferences.edit().putString("Language", language).commit();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
		loadTranslations();
	}

	public String getLanguage() {
		return language;
	}
}
