/*
 * Sends every request to the catalogue server through one shared singleton that builds
 * percent-encoded API paths, runs them on a resizable thread pool and reports back through
 * Callback. The public request methods all build a path with buildPath or buildPlainPath, plus an
 * optional body map, and hand them to executeRequest. executeRequest first answers from a cached
 * PDF file recorded in the "server" preferences when one exists; otherwise it runs an AsyncTask.
 * The task sends the request with the shared cookies, follows redirects itself, parses JSON and
 * stores PDF responses. It then calls back on the UI thread and shrinks the queue capacity that a
 * rejected submission had doubled.
 */
package com.jaltenix.pocket.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jaltenix.pocket.JsonUtils;
import com.jaltenix.pocket.Localization;
import com.jaltenix.pocket.NavigationController;
import com.support.concurrent.queue.ResizableBlockingQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with the servers, through a dedicated API.
 * <p/>
 * This class uses AsyncTask, so it can only be called by the UI thread.
 * It makes heavy use of Callback instances for network calls.
 */
@SuppressWarnings("WeakerAccess")
public class ApiClient {

	/** A callback that will be called when a network operation ends (or fails). */
	public interface Callback {

		/**
		 * Called with the response text (or the path of a cached PDF file), the
		 * parsed JSON response (a map or a list, or null when the response is not
		 * JSON) and the HTTP status code (500 when the URL could not be built).
		 */
		void onResult(String result, Object jsonObject, int responseCode);

	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/** The instance of this singleton. */
	static ApiClient instance;

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/** The cookie manager used for each HTTP and HTTPS request. */
	CookieManager cookieManager;

	/** The thread pool for each HTTP and HTTPS request. */
	ThreadPoolExecutor executor;

	/** Thread pool sizing; the queue capacity grows when requests are rejected. */
	private static int KEEP_ALIVE_TIME = 30;
	/**
	 * Together with KEEP_ALIVE_TIME, this sets how long idle threads above the core size live
	 * before the pool ends them.
	 */
	private static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	/**
	 * With a bounded queue, ThreadPoolExecutor runs 8 threads and then fills the queue. It adds
	 * threads up to 17 only while the queue is full, and rejects a task when both are full.
	 */
	private static int CORE_POOL_SIZE = 8, MAXIMUM_POOL_SIZE = 17;
	/**
	 * queueCapacity is static and mutable: executeRequest doubles it on each rejection, and
	 * deliverResult halves it again, never below DEFAULT_QUEUE_CAPACITY, once the queue drains.
	 */
	static int DEFAULT_QUEUE_CAPACITY = 128, queueCapacity = DEFAULT_QUEUE_CAPACITY;

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the instance of this singleton, creating it on the first call.
	 */
	public static ApiClient getInstance() {
		// Creation is lazy and uses no locking, so every caller shares one cookie store and one
		// executor for the life of the process.
		if (instance != null) {
			return instance;
		}
		// The constructor reads queueCapacity at this moment, so the first queue starts at
		// whatever capacity the static field holds, normally 128.
		instance = new ApiClient();
		return instance;
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	private ApiClient() {
		// The cookie manager is used only as a cookie store: executeRequest copies Set-Cookie
		// headers into it by hand and writes the Cookie header itself.
		cookieManager = new CookieManager();
		// The queue type is kept so that executeRequest and deliverResult can cast
		// executor.getQueue() back to it and change its capacity.
		executor = new ThreadPoolExecutor(
			CORE_POOL_SIZE,
			MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT,
			new ResizableBlockingQueue<Runnable>(queueCapacity)
		);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Main
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the base URL of the app API.
	 */
	public static String getBaseUrl() {
		// A "pocket.baseUrl" system property overrides the default host. executeRequest appends
		// the store path and the API path to this value with no separator of its own, so the value
		// must not end with "/".
		return System.getProperty("pocket.baseUrl", "http://www.mobile-catalog.example");
	}

	// //////////////////////////////////////////////////////////////////////////
	// HTTP requests
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Builds a GET request that searches distributors by department.
	 *
	 * @param query The query to search.
	 */
	public void searchDistribByDept(String query, Callback callback) {
		// The query is split on "/" by buildPath, so a query containing "/" becomes several path
		// segments instead of one encoded segment.
		executeRequest(buildPath("distrib/rech_dept2/" + query), "GET", null, callback);
	}

	/** Builds a GET request that auto completes the specified distributor name. */
	public void autocompleteDistribName(String query, Callback callback) {
		executeRequest(buildPath("distrib/auto_nom/" + query), "GET", null, callback);
	}

	/**
	 * Builds a PUT request that adds the specified distributor to the favorites.
	 *
	 * @param id The distributor id.
	 */
	public void putFavorite(String id, Callback callback) {
		// PUT and DELETE share the "favoris/{id}" path; only the HTTP method tells the server
		// whether to add or remove.
		executeRequest(buildPath("favoris/" + id), "PUT", null, callback);
	}

	/**
	 * Builds a DELETE request that removes the specified distributor from the
	 * favorites.
	 *
	 * @param id The distributor id.
	 */
	public void deleteFavorite(String id, Callback callback) {
		executeRequest(buildPath("favoris/" + id), "DELETE", null, callback);
	}

	/**
	 * Builds a PUT request that adds the specified distributor to the
	 * distributors.
	 *
	 * @param id The distributor id.
	 */
	public void putMyDistrib(String id, Callback callback) {
		executeRequest(buildPath("mesdistrib/" + id), "PUT", null, callback);
	}

	/**
	 * Builds a DELETE request that removes the specified distributor from the
	 * distributors.
	 *
	 * @param id The distributor id.
	 */
	public void deleteMyDistrib(String id, Callback callback) {
		executeRequest(buildPath("mesdistrib/" + id), "DELETE", null, callback);
	}

	/** Builds a PUT request that adds the specified project. */
	public void putChantier(String id, Callback callback) {
		executeRequest(buildPath("chantier/" + id), "PUT", null, callback);
	}

	/** Builds a DELETE request that removes the specified project. */
	public void deleteChantier(String id, Callback callback) {
		executeRequest(buildPath("chantier/" + id), "DELETE", null, callback);
	}

	/** Builds a GET request that returns information of the specified project. */
	public void getChantier(String id, Callback callback) {
		executeRequest(buildPath("chantier/" + id), "GET", null, callback);
	}

	/**
	 * Each postUser* method sends the new value as the last path segment of a bodyless POST.
	 * Because extra is null, executeRequest never opens an output stream for these requests.
	 */
	public void postUserName(String value, Callback callback) {
		executeRequest(buildPath("user/nom/" + value), "POST", null, callback);
	}

	public void postUserFirstName(String value, Callback callback) {
		executeRequest(buildPath("user/prenom/" + value), "POST", null, callback);
	}

	public void postUserCompany(String value, Callback callback) {
		executeRequest(buildPath("user/ste/" + value), "POST", null, callback);
	}

	public void postUserMail(String value, Callback callback) {
		executeRequest(buildPath("user/mail/" + value), "POST", null, callback);
	}

	public void postUserAddress(String value, Callback callback) {
		executeRequest(buildPath("user/adresse/" + value), "POST", null, callback);
	}

	public void postUserZip(String value, Callback callback) {
		executeRequest(buildPath("user/cp/" + value), "POST", null, callback);
	}

	public void postUserCity(String value, Callback callback) {
		executeRequest(buildPath("user/ville/" + value), "POST", null, callback);
	}

	public void postUserCountry(String value, Callback callback) {
		executeRequest(buildPath("user/pays/" + value), "POST", null, callback);
	}

	public void postUserMobile(String value, Callback callback) {
		executeRequest(buildPath("user/mobile/" + value), "POST", null, callback);
	}

	public void postUserActivity(String value, Callback callback) {
		executeRequest(buildPath("user/activite/" + value), "POST", null, callback);
	}

	public void postUserSite(String value, Callback callback) {
		executeRequest(buildPath("user/site/" + value), "POST", null, callback);
	}

	public void postUserLegalForm(String value, Callback callback) {
		executeRequest(buildPath("user/juridique/" + value), "POST", null, callback);
	}

	public void postUserSiret(String value, Callback callback) {
		executeRequest(buildPath("user/siret/" + value), "POST", null, callback);
	}

	public void postUserVat(String value, Callback callback) {
		executeRequest(buildPath("user/tva/" + value), "POST", null, callback);
	}

	/** Builds a GET request that auto completes the specified city. */
	public void autocompleteGeolocCity(String query, Callback callback) {
		executeRequest(buildPath("geoloc/auto_ville/" + query), "GET", null, callback);
	}

	/**
	 * Builds and returns the API sub-path for the specified parameter, with the
	 * language prefix when needed. This sub-path is URL-encoded.
	 *
	 * @param path The given sub-path (separated with "/").
	 * @return The encoded sub-path (separated with "/" as well).
	 */
	String buildPath(String path) {
		// Builds the path by encoding each segment separately so that the "/" separators survive.
		// For example, "distrib/auto_nom/saint étienne" becomes
		// "app/mobile/distrib/auto_nom/saint+%C3%A9tienne", because URLEncoder turns a space into
		// "+".
		try {
			String apiLanguagePrefix = "app/mobile";
			// In multi-language mode the language code is appended directly after "be", with no
			// separator, to form one prefix segment. The prefix itself is never encoded.
			if (Localization.isMultiLanguage()) {
				apiLanguagePrefix = "app/mobile/be" + Localization.getInstance().getLanguage();
			}
			// String.split drops trailing empty strings, so a trailing "/" adds nothing. An inner
			// "//" yields an empty part, which is emitted as an empty segment.
			String[] parts = path.split("/");
			String finalPathEncoded = apiLanguagePrefix;
			for (String part : parts) {
				String partEncoded = URLEncoder.encode(part, "utf-8");
				finalPathEncoded = String.format("%s/%s", finalPathEncoded, partEncoded);
			}
			return finalPathEncoded;
		}
		catch (UnsupportedEncodingException e) {
			// On failure the caller receives an empty path, and executeRequest then requests the
			// bare store path. With "utf-8" this branch is only reachable if the charset were
			// unsupported.
			e.printStackTrace();
		}
		// failed to encode it
		return "";
	}

	/**
	 * Builds a GET request that searches distributors around a position.
	 *
	 * @param latitude  The latitude of the center of the circle in which to
	 *                  search.
	 * @param longitude The longitude of the center of the circle in which to
	 *                  search.
	 * @param radius    The radius in which to search, or 0 to search without a
	 *                  radius.
	 */
	public void searchDistribByRadius(float latitude, float longitude, int radius, Callback callback) {
		String path;
		// Any radius of 0 or below selects the unbounded search. For example, radius 10 at 48.5,
		// -1.25 gives "distrib/rech_rayon/10/48.5/-1.25". URLEncoder leaves "." and "-" unchanged.
		if (radius > 0) {
			path = "distrib/rech_rayon/" + radius + "/" + latitude + "/" + longitude;
		}
		else {
			path = "distrib/rech_geo2/" + latitude + "/" + longitude;
		}
		executeRequest(buildPath(path), "GET", null, callback);
	}

	/**
	 * Posts the specified travel form to the server.
	 *
	 * @param dates      An integer representing the dates of the travel.
	 * @param city       The name of the city.
	 */
	public void postTravelForm(int dates, String city, Callback callback) {
		// The fields travel as a JSON object in the request body under "postdata". executeRequest
		// still labels the body application/x-www-form-urlencoded, because no "form" entry is
		// present.
		Map<String, Object> indexes = new HashMap<>();
		indexes.put("dates", dates);
		indexes.put("ville", city);
		String json = new JSONObject(indexes).toString();
		Map<String, Object> extra = new HashMap<>();
		// getBytes() uses the platform default charset here, unlike the explicit UTF-8 used for
		// the Base64 paths elsewhere.
		extra.put("postdata", json.getBytes());
		executeRequest(buildPath("prog_fid/voyage_form"), "POST", extra, callback);
	}

	/**
	 * Uploads the specified logo image to the server.
	 *
	 * @param bitmap The image to upload.
	 */
	public void uploadLogo(Bitmap bitmap, Callback callback) {
		Map<String, Object> extra = new HashMap<>();
		HashMap<String, String> fields = new HashMap<>();
		Map<String, Map<String, Object>> uploads = new HashMap<>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is re-encoded as JPEG at quality 60, whatever its source format. The bytes are
		// held fully in memory before the multipart body is built.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		Map<String, Object> info = new HashMap<>();
		info.put("Content-Type", "image/jpeg");
		info.put("data", baos.toByteArray());
		info.put("filename", "logo.jpeg");
		uploads.put("logo", info);
		// The text-field map is empty, so the body holds only the "logo" file part followed by the
		// closing boundary.
		byte[] form = buildMultipartBody(fields, uploads);
		extra.put("form", form);
		executeRequest(buildPath("user/logo"), "POST", extra, callback);
	}

	/**
	 * Uploads the specified invoice bitmap to the server.
	 *
	 * @param bitmap The invoice image to upload.
	 * @param amount The amount ("montant").
	 */
	public void uploadInvoiceImage(Bitmap bitmap, String amount, Callback callback) {
		Map<String, Object> extra = new HashMap<>();
		Map<String, String> fields = new HashMap<>();
		// The amount travels as a plain multipart text field, written before the "facture" file
		// part.
		fields.put("montant", amount);
		Map<String, Map<String, Object>> uploads = new HashMap<>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		Map<String, Object> info = new HashMap<>();
		info.put("Content-Type", "image/jpeg");
		info.put("data", baos.toByteArray());
		info.put("filename", "facture.jpeg");
		uploads.put("facture", info);
		byte[] form = buildMultipartBody(fields, uploads);
		extra.put("form", form);
		executeRequest(buildPath("prog_fid/facture"), "POST", extra, callback);
	}

	/** Logs out the user from the server. */
	public void logout(Callback callback) {
		executeRequest(buildPath("user/logout"), "GET", null, callback);
	}

	/**
	 * Uploads the specified invoice to the server.
	 *
	 * @param file   The invoice (PDF) to upload.
	 * @param amount The amount ("montant").
	 */
	public void uploadInvoicePdf(File file, String amount, Callback callback) {
		Map<String, Object> extra = new HashMap<>();
		Map<String, String> fields = new HashMap<>();
		fields.put("montant", amount);
		Map<String, Map<String, Object>> uploads = new HashMap<>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream inputStream = null;
		// If the file cannot be opened or read, the request is still sent. The "facture" part then
		// carries whatever bytes were read, possibly none, because an empty byte array still
		// passes buildMultipartBody's null checks.
		try {
			inputStream = new BufferedInputStream(new FileInputStream(file));
		}
		catch (FileNotFoundException exception) {
			exception.printStackTrace();
		}
		if (inputStream != null) {
			try {
				int bytesRead;
				byte[] buffer = new byte[16384];
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
					baos.write(buffer, 0, bytesRead);
			}
			catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		Map<String, Object> info = new HashMap<>();
		info.put("Content-Type", "application/pdf");
		// A 16 KB buffer copies the file in chunks, so the whole PDF ends up in memory, and then
		// again inside the multipart array.
		info.put("data", baos.toByteArray());
		info.put("filename", "facture.pdf");
		uploads.put("facture", info);
		byte[] form = buildMultipartBody(fields, uploads);
		extra.put("form", form);
		executeRequest(buildPath("prog_fid/facture"), "POST", extra, callback);
	}

	/** Request a new password to the server. */
	public void requestPasswordReset(String email, Callback callback) {
		// The email is a raw path segment that buildPath encodes, so an "@" is sent as "%40".
		executeRequest(buildPath("user/mdp_perdu/" + email), "POST", null, callback);
	}

	/** Builds a POST request that appends the specified project entry to the project. */
	public void postChantierEntry(String id, String positionId, int quantity, Callback callback) {
		// The quantity is converted to text in the path, e.g. id "12", position "A3" and quantity
		// 4 give "chantier/12/A3/4".
		String path = "chantier/" + id + "/" + positionId + "/" + quantity;
		executeRequest(buildPath(path), "POST", null, callback);
	}

	/** Sends a login request to the server. */
	public void login(String userName, String password, Callback callback) {
		// the credentials are sent Base64-encoded as one percent-encoded segment of the request path,
		// so that a "/" of the Base64 alphabet stays inside it
		String credentials = userName + "\\" + password;
		try {
			// NO_WRAP keeps the Base64 text on one line with no trailing newline, so trim() here
			// only guards against stray whitespace.
			credentials = android.util.Base64.encodeToString(credentials.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
			credentials = credentials.trim();
			executeRequest(buildPath("user/login") + "/" + URLEncoder.encode(credentials, "utf-8"), "GET", null, callback);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a user creation request to the server.
	 * <p/>
	 * This will send a PUT request to "user/new/{Base64([JSON])}", whereas
	 * [JSON] holds the given fields and the Base64 text is one percent-encoded
	 * path segment.
	 *
	 * @param lastName        The last name.
	 * @param firstName       The first name.
	 * @param companyName     The company name.
	 * @param activity        The activity ID.
	 * @param email           The email of the user.
	 * @param address         The address line.
	 * @param postalCode      The postal code.
	 * @param city            The city name.
	 * @param country         The country name.
	 * @param phone           The phone number.
	 * @param password        The password of the user.
	 * @param deliveryAddress The delivery address line.
	 * @param deliveryCity    The delivery city name.
	 * @param deliveryCountry The delivery country code.
	 * @param callback        The callback.
	 */
	public void createUser(String lastName, String firstName, String companyName, String activity, String email, String address, String postalCode, String city, String country, String phone, String password, String deliveryAddress, String deliveryCity, String deliveryCountry, Callback callback) {
		// The map is serialised by JSONObject, so a null argument has no key at all in the sent
		// JSON rather than a JSON null.
		Map<String, Object> indexes = new HashMap<>();
		indexes.put("nom", lastName);
		indexes.put("prenom", firstName);
		indexes.put("mail", email);
		indexes.put("societe", companyName);
		indexes.put("adresse", address);
		indexes.put("cp", postalCode);
		indexes.put("ville", city);
		indexes.put("pays", country);
		indexes.put("mobile", phone);
		indexes.put("activite", activity);
		indexes.put("mdp", password);
		indexes.put("adresse", deliveryAddress);
		indexes.put("ville", deliveryCity);
		indexes.put("pays", deliveryCountry);
		// Base64 of the JSON is then percent-encoded, so "+", "/" and "=" become %2B, %2F and %3D.
		// The whole object stays one path segment appended after buildPath's output.
		JSONObject jsonObject = new JSONObject(indexes);
		String credentials = "";
		try {
			credentials = jsonObject.toString();
			credentials = android.util.Base64.encodeToString(credentials.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
			credentials = URLEncoder.encode(credentials.trim(), "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If encoding failed, credentials is still empty or partial, and the request goes to
		// "user/new/" with that text.
		executeRequest(buildPath("user/new") + "/" + credentials, "PUT", null, callback);
	}

	/**
	 * Executes the specified HTTP method on the specified HTTP path.
	 * <p/>
	 * A PDF response is saved in the cache directory and its file path is
	 * remembered, so that later requests for the same path are answered with
	 * the cached file while it exists.
	 *
	 * @param path     The part after the base URL.
	 * @param method   One of "GET", "PUT", "POST" or "DELETE".
	 * @param extra    Extra data sent with the request: "form" holds a
	 *                 multipart body, "postdata" raw bytes, and "query" a map of
	 *                 key/value pairs to be URL-encoded in the body.
	 * @param callback Called on the UI thread with the result.
	 */
	@SuppressWarnings("unchecked")
	void executeRequest(final String path, final String method, Map<String, Object> extra, final Callback callback) {
		// NavigationController.getInstance() serves as the Context for preferences and the cache
		// directory, so it must exist before any request is made.
		final Context context = NavigationController.getInstance();
		// a previously downloaded PDF for this path is answered from the cache
		final SharedPreferences preferences = context.getSharedPreferences("server", Context.MODE_PRIVATE);
		// The cache key is the API path alone, without host or store prefix. Switching between
		// single- and multi-language mode therefore maps both to the same cached file.
		String resultPath = preferences.getString(path, null);
		if (resultPath != null) {
			File file = new File(resultPath);
			// A cache hit never touches the network or the executor. The callback runs
			// synchronously, before executeRequest returns, with the file path as result and a
			// fixed 200.
			if (file.exists()) {
				String result = null;
				BufferedReader in = null;
				try {
					in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// The file is read as text line by line only to try JSON parsing. A PDF does not
				// start with "{" or "[", so json is normally null here.
				if (in != null) {
					StringBuilder buffer = new StringBuilder();
					try {
						String line;
						while ((line = in.readLine()) != null) {
							buffer.append(line);
							buffer.append("\n");
						}
						in.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					result = buffer.toString();
				}
				Object json = null;
				if (result != null) {
					result = result.trim();
					json = parseJson(result);
				}
				if (callback != null) {
					// The first argument is the cached file path, not its contents, matching what
					// the network branch sets after saving a PDF.
					callback.onResult(resultPath, json, 200);
				}
				return;
			}
			else {
				// A stale entry whose file was deleted, for example by the system clearing the
				// cache, is removed so that the request below can fetch and store a fresh copy.
				preferences.edit().remove(path).commit();
			}
		}
		// The task is built before the URL is known. The URL, method, body map and callback are
		// passed as execute parameters and cast back by position in doInBackground.
		final AsyncTask<Object, Void, Map<String, Object>> task = new AsyncTask<Object, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Object[] parameters) {
				URL url = (URL) parameters[0];
				String method = (String) parameters[1];
				Map<String, Object> extra = (Map<String, Object>) parameters[2];
				Callback callback = (Callback) parameters[3];
				// responseCode stays 0 if the connection fails before a status is read, and result
				// stays null unless a 200 body is read.
				int responseCode = 0;
				String result = null;
				byte[] byteArray = null;
				try {
					// sends request and gathers response
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(15000 /* milliseconds */);
					connection.setConnectTimeout(15000 /* milliseconds */);
					connection.setRequestMethod(method);
					// The URL path begins with "/app/mobile" only when the store path is "/", so
					// gzip is requested only in multi-language mode, where the path starts with
					// "/backoffice_be/".
					if (!url.getPath().startsWith("/app/mobile")) {
						connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
					}
					byte[] formData = null, postData = null;
					@SuppressWarnings("unchecked")
					Map<String, String> query = null;
					// Any non-null extra map, even an empty one, switches the request to sending a
					// body. The Content-Type is multipart only when a "form" entry exists.
					if (extra != null) {
						formData = (byte[]) extra.get("form");
						postData = (byte[]) extra.get("postdata");
						query = (Map<String, String>) extra.get("query");
						// The boundary in this header must match the "0xBOUNDARY" delimiter that
						// buildMultipartBody writes, or the server cannot split the parts.
						connection.setRequestProperty("Content-Type", formData != null ? "multipart/form-data; boundary=0xBOUNDARY" : "application/x-www-form-urlencoded");
					}
					else {
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					// Every stored cookie is sent to every host, joined with ";" using
					// HttpCookie.toString(). The header is omitted when the store is empty.
					String cookieString = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
					if (cookieManager.getCookieStore().getCookies().size() > 0) {
						connection.setRequestProperty("Cookie", cookieString);
					}
					connection.setRequestProperty("Accept-Language", "fr-fr");
					connection.setRequestProperty("Accept", "*/*");
					connection.setRequestProperty("Connection", "keep-alive");
					// Redirects are followed by hand in the loop below, so that Set-Cookie headers
					// from each hop are stored and sent on the next request.
					connection.setInstanceFollowRedirects(false);
					connection.setUseCaches(false);
					connection.setDoInput(true);
					// The body is written before getResponseCode(), which is the call that
					// actually sends the request. The priority is form, then postdata, then query.
					if (extra != null) {
						connection.setDoOutput(true);
						OutputStream outputStream = connection.getOutputStream();
						if (formData != null) {
							outputStream.write(formData);
						}
						else if (postData != null) {
							outputStream.write(postData);
						}
						else if (query != null) {
							// Builds "key=value&key=value" with both sides URL-encoded. For
							// example, {a: "x y"} gives "a=x+y". The order follows the map's key
							// set.
							String bufferQuery = "";
							Set<String> set = query.keySet();
							for (String key : set) {
								String keyEncoded = URLEncoder.encode(key, "utf-8");
								String valueEncoded = URLEncoder.encode(query.get(key), "UTF-8");
								if (bufferQuery.equals("")) {
									bufferQuery = keyEncoded + "=" + valueEncoded;
								}
								else {
									bufferQuery += "&" + keyEncoded + "=" + valueEncoded;
								}
							}
							formData = bufferQuery.getBytes();
							outputStream.write(formData);
						}
					}
					// Only these three codes loop. Other non-200 codes, such as 307 or 404, exit
					// the loop with result null and the real code for the callback.
					List<Integer> redirectCodes = Arrays.asList(302, 301, 303);
					while (true) {
						responseCode = connection.getResponseCode();
						// Each Set-Cookie header is parsed and only its first cookie is stored.
						// The null URI files it as a cookie for no specific host.
						List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
						if (cookies != null) {
							for (String cookie : cookies) {
								List<HttpCookie> listCookies = HttpCookie.parse(cookie);
								// Storing a cookie with the same name, domain and path replaces
								// the earlier one, so a refreshed session cookie overwrites the
								// old value.
								cookieManager.getCookieStore().add(null, listCookies.get(0));
							}
						}
						if (responseCode != HttpURLConnection.HTTP_OK) {
							// responseCode = 302 or 301 or 303 --> follow the redirect with a GET request
							switch (responseCode) {
								case 301:
								case 302:
								case 303:
									// A redirect without a Location header makes new URL(null)
									// throw MalformedURLException. That exception is an
									// IOException, so it ends the task with result null and the
									// redirect code.
									url = new URL(connection.getHeaderField("Location"));
									connection = (HttpURLConnection) url.openConnection();
									connection.setReadTimeout(15000 /* milliseconds */);
									connection.setConnectTimeout(15000 /* milliseconds */);
									// Every hop is re-sent as a bodyless GET, whatever the
									// original method, and with the cookies collected so far,
									// including those from the response just read.
									connection.setRequestMethod("GET");
									if (!url.getPath().startsWith("/app/mobile")) {
										connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
									}
									connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
									cookieString = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
									if (cookieManager.getCookieStore().getCookies().size() > 0) {
										connection.setRequestProperty("Cookie", cookieString);
									}
									connection.setRequestProperty("Accept-Language", "fr-fr");
									connection.setRequestProperty("Accept", "*/*");
									connection.setRequestProperty("Connection", "keep-alive");
									connection.setInstanceFollowRedirects(false);
									connection.setUseCaches(false);
									connection.setDoInput(true);
									break;
							}
						}
						else {
							// a failed read leaves an empty result
							result = "";
							// Any IOException while reading leaves result as the empty string set
							// just above, so the callback gets "" with code 200.
							InputStream inputStream = connection.getInputStream();
							// Only a "gzip" Content-Encoding is unwrapped; any other encoding is
							// read as it arrives.
							if ("gzip".equals(connection.getContentEncoding())) {
								inputStream = new GZIPInputStream(inputStream);
							}
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							int bytesRead;
							byte[] buffer = new byte[16384];
							while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
								byteArrayOutputStream.write(buffer, 0, bytesRead);
							byteArray = byteArrayOutputStream.toByteArray();
							// The raw bytes are kept in byteArray as well, because a PDF must be
							// written from the original bytes, not from this UTF-8 decoded text.
							result = new String(byteArray, "UTF-8");
						}
						// After a 200 this always breaks. After a redirect, the new connection set
						// up above is sent on the next pass through getResponseCode().
						if (!redirectCodes.contains(responseCode)) {
							break;
						}
					}
				}
				catch (ProtocolException exception) {
					exception.printStackTrace();
				}
				catch (UnsupportedEncodingException exception) {
					exception.printStackTrace();
				}
				catch (IOException exception) {
					exception.printStackTrace();
				}
				// Parsing works on the trimmed text, but result itself keeps its original
				// whitespace unless the string-literal branch below replaces it.
				Object jsonObject = null;
				if (result != null) {
					String trimmed = result.trim();
					jsonObject = parseJson(trimmed);
					// A body that is a bare JSON string, e.g. "\"done\"", is wrapped as {"value":
					// "done"} and unwrapped, so that the callback receives done without quotes and
					// jsonObject stays null.
					if (jsonObject == null && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
						try {
							JSONObject jo = new JSONObject("{ \"value\" : " + result + " }");
							Map<String, Object> map = JsonUtils.toMapOrEmpty(jo);
							result = map.get("value").toString();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// A response counts as a PDF when "%PDF-" appears anywhere in its text, not
					// only at the start.
					if (result.contains("%PDF-")) {
						// the response is a PDF file: it is saved in the cache and its path becomes the result
						File file = null;
						try {
							file = context.getCacheDir();
							if (!file.exists()) {
								file.mkdirs();
							}
							// The file name is the API path with "/" replaced by "_" plus ".pdf",
							// so each path has exactly one cache file, which is overwritten on
							// every new download.
							file = new File(file.getAbsolutePath() + "/" + path.replace("/", "_") + ".pdf");
							if (file.exists()) {
								file.delete();
							}
							FileOutputStream fileOutputStream = new FileOutputStream(file);
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
							// The original response bytes are written, so binary PDF content is
							// not damaged by the UTF-8 text conversion.
							bufferedOutputStream.write(byteArray);
							fileOutputStream.flush();
							bufferedOutputStream.flush();
							// The buffered stream is flushed first so that every byte has reached
							// the file stream before sync() forces it to storage.
							fileOutputStream.getFD().sync();
							fileOutputStream.close();
							bufferedOutputStream.close();
						}
						catch (IOException exception) {
							exception.printStackTrace();
						}
						// If writing failed but an older or partial file exists, its path is still
						// returned and recorded.
						if (file != null && file.exists()) {
							result = file.getAbsolutePath();
							// commit() writes the preference synchronously on this background
							// thread, so the entry is stored before the callback runs.
							preferences.edit().putString(path, result).commit();
						}
					}
				}
				// The result travels to onPostExecute as a map. The callback is carried with it
				// because the task only has its parameters to get it back.
				Map<String, Object> params = new HashMap<>();
				params.put("result", result);
				params.put("jsonObject", jsonObject);
				params.put("responseCode", responseCode);
				params.put("callback", callback);
				return params;
			}

			@Override
			protected void onPostExecute(Map<String, Object> parameters) {
				// onPostExecute runs on the UI thread, so Callback.onResult is always invoked
				// there for network results.
				deliverResult(parameters);
			}

			protected void deliverResult(Map<String, Object> parameters) {
				String result = (String) parameters.get("result");
				Object jsonObject = parameters.get("jsonObject");
				int responseCode = (Integer) parameters.get("responseCode");
				Callback callback = (Callback) parameters.get("callback");
				if (callback != null) {
					callback.onResult(result, jsonObject, responseCode);
				}
				// The queue is checked after the callback, once per finished request, to undo the
				// growth caused by earlier rejections.
				ResizableBlockingQueue<Runnable> queue = (ResizableBlockingQueue<Runnable>) executor.getQueue();
				// The capacity halves one step per completed request while it is above 128 and the
				// queue is less than half full. For example, capacity 512 with 100 queued becomes
				// 256.
				if (queueCapacity > DEFAULT_QUEUE_CAPACITY && queue.size() < queueCapacity / 2) {
					queueCapacity /= 2;
					queue.setCapacity(queueCapacity);
				}
			}
		};
		// The full URL is the base URL, then the store path, then the API path. For example, in
		// single-language mode "app/mobile/user" becomes ".../app/mobile/user".
		try {
			final String serverHost = getBaseUrl();
			// The store path is chosen at each call, so changing the multi-language setting
			// affects only requests made afterwards.
			final String storePath = (Localization.isMultiLanguage() ? "/backoffice_be/" : "/");
			URL url = new URL(serverHost + storePath + path);
			// The executor is passed explicitly so that tasks run on this pool and not on
			// AsyncTask's shared executor.
			task.executeOnExecutor(executor, url, method, extra, callback);
		}
		catch (RejectedExecutionException exception) {
			exception.printStackTrace();
			// the executor queue is full: double its capacity and retry
			ResizableBlockingQueue<Runnable> queue = (ResizableBlockingQueue<Runnable>) executor.getQueue();
			// Doubling means 128 becomes 256, then 512, with no upper bound.
			queueCapacity *= 2;
			queue.setCapacity(queueCapacity);
			// The retry re-runs the whole method, including the cache check, and builds a new
			// task, because this one cannot be executed a second time.
			executeRequest(path, method, extra, callback);
		}
		catch (MalformedURLException exception) {
			exception.printStackTrace();
			// The 500 is produced locally, with no network call, and reaches the callback
			// synchronously on the calling thread.
			if (callback != null) {
				callback.onResult(null, null, 500);
			}
		}
	}

	/**
	 * Builds a POST request that posts the provided order form.
	 *
	 * @param indexes  The key-value pairs of the order form.
	 * @param callback The callback.
	 */
	public void postOrder(Map<String, Object> indexes, Callback callback) {
		// The order map becomes JSON, then Base64, then one percent-encoded path segment of a
		// bodyless POST, the same layout as createUser.
		JSONObject jsonObject = new JSONObject(indexes);
		String order = "";
		try {
			order = jsonObject.toString();
			order = android.util.Base64.encodeToString(order.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
			order = order.trim();
			// URLEncoder turns the Base64 "+", "/" and "=" into escapes, so the whole order stays
			// one segment after "prog_fid/commande".
			executeRequest(buildPath("prog_fid/commande") + "/" + URLEncoder.encode(order, "utf-8"), "POST", null, callback);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** Builds the multipart body of the given form into a byte array. */
	byte[] buildMultipartBody(Map<String, String> keyValuePairs, Map<String, Map<String, Object>> fileParts) {
		// Writes text fields first, then file parts, each opened by "--0xBOUNDARY\r\n", and ends
		// with "--0xBOUNDARY--\r\n". For example, montant "12.50" becomes
		// "--0xBOUNDARY\r\nContent-Disposition: form-data; name=\"montant\"\r\n\r\n12.50\r\n".
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// A null field value is written as the text "null", since it is concatenated into the
			// string.
			for (String key : keyValuePairs.keySet()) {
				outputStream.write("--0xBOUNDARY\r\n".getBytes());
				outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes());
				outputStream.write((keyValuePairs.get(key) + "\r\n").getBytes());
			}
			// Part order follows each map's key set, so with several uploads the order of the file
			// parts is not fixed.
			for (String key : fileParts.keySet()) {
				Map<String, Object> info = fileParts.get(key);
				String contentType = (String) info.get("Content-Type");
				byte[] data = (byte[]) info.get("data");
				String fileName = (String) info.get("filename");
				// A file part missing its content type, its data or its file name is skipped
				// silently, with no error for the caller.
				if (contentType == null || data == null || fileName == null) {
					continue;
				}
				// Each file part carries its own Content-Type line and a blank line before the raw
				// bytes. The "\r\n" after the data separates it from the next boundary.
				outputStream.write("--0xBOUNDARY\r\n".getBytes());
				outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
				outputStream.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());
				outputStream.write(data);
				outputStream.write("\r\n".getBytes());
			}
			// The closing boundary is always written, so even two empty maps give a valid, empty
			// multipart body.
			outputStream.write("--0xBOUNDARY--\r\n".getBytes());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream.toByteArray();
	}

	/**
	 * Builds and returns the API sub-path for the given parameter, without the
	 * language prefix.
	 *
	 * @param path The given sub-path (separated with "/").
	 * @return The encoded sub-path (separated with "/" as well).
	 */
	String buildPlainPath(String path) {
		// Unlike buildPath, this never adds the multi-language prefix, so the path starts with
		// "app/mobile" in every language. For example, "i18n/trads.json" becomes
		// "app/mobile/i18n/trads.json".
		try {
			String apiLanguagePrefix = "app/mobile";
			String[] parts = path.split("/");
			String finalPathEncoded = apiLanguagePrefix;
			for (String part : parts) {
				String partEncoded = URLEncoder.encode(part, "utf-8");
				finalPathEncoded = String.format("%s/%s", finalPathEncoded, partEncoded);
			}
			return finalPathEncoded;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// failed to encode it
		return "";
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/** Builds a GET request that returns the current user. */
	public void getUser(Callback callback) {
		// The cookie store holds the session from login, and every request sends it. This call
		// returns the user for the current session.
		executeRequest(buildPath("user"), "GET", null, callback);
	}

	/** Builds a GET request that resolves a product with the specified ID. */
	public void getProduct(String id, Callback callback) {
		executeRequest(buildPath("produit/" + id), "GET", null, callback);
	}

	/** Builds a PUT request that adds the specified project entry to the project. */
	public void putChantierItem(String chantierId, String itemPositionId, Callback callback) {
		String path = String.format("chantier/%s/%s", chantierId, itemPositionId);
		executeRequest(buildPath(path), "PUT", null, callback);
	}

	/**
	 * Parses the server response.
	 *
	 * @param responseText The server response.
	 * @return The parsed object, or null when the response is not JSON.
	 */
	Object parseJson(String responseText) {
		// Returns a map for "{...}" text, the unwrapped list value for "[...]" text, and null for
		// anything else or for malformed JSON.
		Object jsonObject = null;
		Map<String, Object> map;
		JSONObject json;
		try {
			// Only the first character is checked, so the caller must pass trimmed text; a leading
			// space makes a valid object return null.
			if (responseText.startsWith("{")) {
				json = new JSONObject(responseText);
				jsonObject = JsonUtils.toMapOrEmpty(json);
			}
			else if (responseText.startsWith("[")) {
				// A top-level array is wrapped as {"array": [...]}, so that JSONObject and
				// JsonUtils can parse it, and then taken back out of the map.
				json = new JSONObject("{ \"array\" : " + responseText + " }");
				map = JsonUtils.toMapOrEmpty(json);
				jsonObject = map.get("array");
			}
		}
		catch (JSONException exception) {
			exception.printStackTrace();
		}
		return jsonObject;
	}

	/** Builds a GET request that returns the logo of the user. */
	public void getUserLogo(Callback callback) {
		executeRequest(buildPath("user/logo"), "GET", null, callback);
	}

	/** Builds a GET request that resolves photos of the specified product, given its ID. */
	public void getProductPhotos(String id, Callback callback) {
		executeRequest(buildPath("produit/photos/" + id), "GET", null, callback);
	}

	/** Builds a POST request that changes the password of the user. */
	public void changePassword(String oldPassword, String newPassword, Callback callback) {
		try {
			// Each password is Base64-encoded and then percent-encoded separately, so each stays
			// exactly one path segment.
			oldPassword = URLEncoder.encode(android.util.Base64.encodeToString(oldPassword.getBytes("UTF-8"), android.util.Base64.NO_WRAP).trim(), "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			newPassword = URLEncoder.encode(android.util.Base64.encodeToString(newPassword.getBytes("UTF-8"), android.util.Base64.NO_WRAP).trim(), "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The new password comes before the old one in the path: "user/mdp/{new}/{old}".
		executeRequest(buildPath("user/mdp") + "/" + newPassword + "/" + oldPassword, "POST", null, callback);
	}

	/** Builds a GET request that returns a list of new products. */
	public void getNewProducts(Callback callback) {
		executeRequest(buildPath("produit/nouveautes"), "GET", null, callback);
	}

	/**
	 * Builds a GET request that returns ambiance photos of a product, given its ID.
	 *
	 * @param id the ID of the product to search
	 */
	public void getProductAmbiances(String id, Callback callback) {
		executeRequest(buildPath("produit/ambiances/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of the families / sub-families. */
	public void getFamilies(Callback callback) {
		executeRequest(buildPath("famille"), "GET", null, callback);
	}

	/** Builds a GET request that resolves extra photos of the specified product, given its ID. */
	public void getProductExtraPhotos(String id, Callback callback) {
		executeRequest(buildPath("produit/photos_suppl/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns the new families. */
	public void getNewFamilies(Callback callback) {
		executeRequest(buildPath("famille/nouveautes"), "GET", null, callback);
	}

	/** Builds a GET request that resolves application photos of the specified product, given its ID. */
	public void getProductAppPhotos(String id, Callback callback) {
		executeRequest(buildPath("produit/photos_app/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of the distributors marked as favorites. */
	public void getFavorites(Callback callback) {
		executeRequest(buildPath("favoris"), "GET", null, callback);
	}

	/** Builds a GET request that returns the availability of the given product, based on its ID. */
	public void getProductAvailability(String id, Callback callback) {
		executeRequest(buildPath("produit/dispo/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of the distributors the user is working with. */
	public void getMyDistribs(Callback callback) {
		executeRequest(buildPath("mesdistrib"), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of products given a search string. */
	public void searchProductByName(String query, Callback callback) {
		executeRequest(buildPath("produit/rech_nom/" + query), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of projects. */
	public void getChantiers(Callback callback) {
		executeRequest(buildPath("chantier"), "GET", null, callback);
	}

	/** Builds a GET request that resolves specifications of the specified product, given its ID. */
	public void getProductSpecs(String id, Callback callback) {
		executeRequest(buildPath("produit/spec/" + id), "GET", null, callback);
	}

	/** Builds a GET request returning a list of ads. */
	public void getAds(Callback callback) {
		executeRequest(buildPath("pub"), "GET", null, callback);
	}

	/** Builds a GET request that resolves resources of the specified product, given its ID. */
	public void getProductSources(String id, Callback callback) {
		executeRequest(buildPath("produit/sources/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns information about the loyalty program. */
	public void getTravelInfos(Callback callback) {
		executeRequest(buildPath("prog_fid/infos"), "GET", null, callback);
	}

	/** Builds a GET request resolving accessories related to the specified product, given its ID. */
	public void getProductAccessories(String id, Callback callback) {
		executeRequest(buildPath("produit/accessoires/" + id), "GET", null, callback);
	}

	/** Builds a POST request that sends a contact request for the loyalty program. */
	public void postContact(Callback callback) {
		executeRequest(buildPath("prog_fid/contact"), "POST", null, callback);
	}

	/** Builds a GET request that downloads the specified product to a PDF, with its photos. */
	public void getProductPdfWith(String id, Callback callback) {
		// A PDF answer is saved to the cache and its file path returned. Later calls with the same
		// id are answered from that file without a network request while it exists.
		executeRequest(buildPath("produit/pdf_avec/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of the travel dates. */
	public void getTravelDates(Callback callback) {
		executeRequest(buildPath("prog_fid/voyages_dates"), "GET", null, callback);
	}

	/** Builds a GET request that downloads the specified product to a PDF, without its photos. */
	public void getProductPdfWithout(String id, Callback callback) {
		executeRequest(buildPath("produit/pdf_sans/" + id), "GET", null, callback);
	}

	/** Builds a GET request that downloads the file "i18n/trads.json", without the language prefix. */
	public void getTranslations(Callback callback) {
		// This request uses buildPlainPath, so the translations file is fetched from the same path
		// whichever language is active.
		executeRequest(buildPlainPath("i18n/trads.json"), "GET", null, callback);
	}

	/** Builds a GET request that resolves technical documents of the specified product, given its ID. */
	public void getProductNotices(String id, Callback callback) {
		executeRequest(buildPath("produit/notices/" + id), "GET", null, callback);
	}

	/** Builds a GET request that resolves installation documents of the specified product, given its ID. */
	public void getProductPercage(String id, Callback callback) {
		executeRequest(buildPath("produit/percage/" + id), "GET", null, callback);
	}

	/** Builds a GET request that resolves declaration documents of the specified product, given its ID. */
	public void getProductDeclce(String id, Callback callback) {
		executeRequest(buildPath("produit/declce/" + id), "GET", null, callback);
	}

	/** Builds a GET request that searches the specified product by reference. */
	public void searchProductByRef(String query, Callback callback) {
		executeRequest(buildPath("produit/rech_ref/" + query), "GET", null, callback);
	}

	/** Builds a GET request that searches the specified product by EAN code. */
	public void searchProductByEan(String query, Callback callback) {
		executeRequest(buildPath("produit/rech_ean/" + query), "GET", null, callback);
	}

	/** Builds a GET request that auto completes the specified product. */
	public void autocompleteProductName(String query, Callback callback) {
		executeRequest(buildPath("produit/auto_nom/" + query), "GET", null, callback);
	}

	/** Builds a GET request that resolves information about a category (i.e. a family or a sub-family). */
	public void getFamily(String id, Callback callback) {
		executeRequest(buildPath("famille/" + id), "GET", null, callback);
	}

	/** Builds a GET request that resolves products of a section, given the section ID. */
	public void getFamilyProducts(String id, Callback callback) {
		executeRequest(buildPath("famille/produits/" + id), "GET", null, callback);
	}

	/**
	 * Builds a GET request that resolves new products of a section, given the section ID.
	 *
	 * @param id the ID of section to search
	 */
	public void getFamilyNewProducts(String id, Callback callback) {
		executeRequest(buildPath("famille/produits/nouveautes/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns information about a distributor, given its ID. */
	public void getDistrib(String id, Callback callback) {
		executeRequest(buildPath("distrib/" + id), "GET", null, callback);
	}

	/** Builds a GET request that returns a list of distributors, given a search string. */
	public void searchDistribByName(String query, Callback callback) {
		executeRequest(buildPath("distrib/rech_nom/" + query), "GET", null, callback);
	}

	/** Builds a GET request that searches distributors by city. */
	public void searchDistribByCity(String query, Callback callback) {
		executeRequest(buildPath("distrib/rech_ville2/" + query), "GET", null, callback);
	}

	/** Builds a GET request that searches distributors by postal code. */
	public void searchDistribByZip(String query, Callback callback) {
		executeRequest(buildPath("distrib/rech_cp2/" + query), "GET", null, callback);
	}
}
