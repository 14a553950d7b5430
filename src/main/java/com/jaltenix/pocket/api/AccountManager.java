/*
 * Keeps one shared copy of the signed-in user's session and profile and syncs it with the server
 * through ApiClient. login first asks for the current server session, falls back to a credential
 * login, restores the profile fields from the returned map, and then chains into loading fidelity
 * points, the premium flag and the logo before it reports a status. saveProfile applies edits
 * locally right away and queues one upload Runnable per changed field. Each upload's callback
 * calls runNextSync, so uploads run one after another, and a rejected upload rolls its field back.
 * Analytics hits go through getTracker, which tags them with profile data while logged in.
 */
package com.jaltenix.pocket.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaltenix.pocket.NavigationController;
import com.jaltenix.pocket.SLVApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountManager
{
    /**
     * Gets the result, object and code of the last upload, plus the map keys of the fields whose
     * uploads were rejected. When nothing changed, it gets "ok", null and 200 with an empty list.
     */
    public interface SyncCallback
    {
        void onSynced(String result, Object object, int code, List<String> failedFields);
    }

    /**
     * Gets the value of getAvailablePoints, which is fidelity points minus the basket total, not
     * the raw balance.
     */
    public interface PointsCallback
    {
        void onPointsLoaded(int points);
    }

    /**
     * The shared instance. It is assigned only in getInstance, on first use.
     */
    static AccountManager instance;

    String login;
    /**
     * Kept in memory for the login fallback and compared against in changePassword.
     */
    String password;

    /**
     * Set to true by restoreProfile and to false by a logout that returns 200. login and logout
     * read it to decide whether to skip the network call.
     */
    boolean loggedIn;
    /**
     * Set by loadFidelityPoints from the server's premium entry, or to false when the response has
     * no map.
     */
    boolean premium;

    /**
     * restoreProfile fills these fields with "" for missing values. saveProfile overwrites them at
     * once and restores the old value if the server rejects the upload.
     */
    String lastName;
    String firstName;
    String company;
    String activity;
    String country;
    String postalCode;
    String city;
    String address;
    String mobile;
    String email;
    String website;

    /**
     * These fields are handled the same way as the profile fields above, under the keys juridique,
     * siret and tva.
     */
    String legalForm;
    String siret;
    String vatNumber;

    /**
     * Replaced from a background thread in loadLogo, so it can still be null after loadLogo's
     * callback has run.
     */
    Bitmap logo;
    /**
     * The raw balance from the server. It becomes 0 when the server value cannot be parsed, and
     * keeps its old value when the key is absent.
     */
    int fidelityPoints;

    /**
     * Created anew by each saveProfile call. It collects the map keys of rejected uploads and is
     * handed to SyncCallback once the queue is empty.
     */
    List<String> failedFields;
    /**
     * The queue of upload tasks for the current saveProfile batch. runNextSync sets it to null
     * when the queue runs out, so only saveProfile may start a chain, because it allocates the
     * list first.
     */
    List<Runnable> pendingTasks;

    private AccountManager()
    {
    }

    public static AccountManager getInstance()
    {
        if (instance != null)
        {
            return instance;
        }
        instance = new AccountManager();
        return instance;
    }

    /**
     * Packs the values under the keys that saveProfile and restoreProfile read. The logo stays a
     * Bitmap and every other value is a String. A null argument means saveProfile leaves that
     * field unchanged, because it skips null entries.
     */
    public static Map<String, Object> buildProfileMap(String lastName, String firstName, String company, String activity, String country, String postalCode, String city, String address, String mobile, String email, String website, String legalForm, String siret, String vatNumber, Bitmap logo)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("activite", activity);
        map.put("cp", postalCode);
        map.put("mail", email);
        map.put("mobile", mobile);
        map.put("nom", lastName);
        map.put("pays", country);
        map.put("prenom", firstName);
        map.put("societe", company);
        map.put("ville", city);
        map.put("adresse", address);
        map.put("site", website);
        map.put("juridique", legalForm);
        map.put("siret", siret);
        map.put("tva", vatNumber);
        map.put("logo", logo);
        return map;
    }

    /**
     * Returns getAvailablePoints at once, computed from the balance held before this request. The
     * updated value arrives later through the callback. A response with a code other than 200
     * changes nothing and never calls the callback.
     */
    public int loadFidelityPoints(final PointsCallback callback)
    {
        ApiClient.getInstance().getTravelInfos(new ApiClient.Callback()
        {
            @Override
            public void onResult(String result, Object object, int code)
            {
                if (code == 200)
                {
                    Map map = (Map) object;
                    if (map != null)
                    {
                        if (map.containsKey("fid_pts"))
                        {
                            int points;
                            try
                            {
                                // A missing, non-numeric or non-String value lands in the catch;
                                // for example, "abc" throws NumberFormatException and gives 0
                                // points.
                                points = Integer.parseInt((String) map.get("fid_pts"));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                points = 0;
                            }
                            setFidelityPoints(points);
                        }
                        // The premium flag is true only when the lowercased value equals "oui", so
                        // "OUI" also counts. A missing key gives false.
                        setPremium(map.containsKey("premium") ? "oui".equals(((String) map.get("premium")).toLowerCase()) : false);
                    }
                    else
                    {
                        setPremium(false);
                    }
                    if (callback != null)
                    {
                        // This runs after setFidelityPoints, so the callback sees the new balance
                        // minus the current basket cost.
                        callback.onPointsLoaded(getAvailablePoints());
                    }
                }
            }
        });
        return getAvailablePoints();
    }

    public void setFidelityPoints(int points)
    {
        fidelityPoints = points;
    }

    public void setLogo(Bitmap logo)
    {
        this.logo = logo;
    }

    /**
     * Refreshes the points first and only then asks the server for the logo path. The callback
     * fires as soon as the path is handled, before any download thread finishes, so getLogo may
     * still return null when the caller is notified.
     */
    void loadLogo(final StatusCallback callback)
    {
        loadFidelityPoints(new PointsCallback()
        {
            @Override
            public void onPointsLoaded(int points)
            {
                ApiClient.getInstance().getUserLogo(new ApiClient.Callback()
                {
                    @Override
                    public void onResult(String result, Object object, int code)
                    {
                        // A null or empty path clears the logo and skips the download.
                        if (result != null && !"".equals(result))
                        {
                            URL url;
                            try
                            {
                                // The path is relative to ApiClient.getBaseUrl. A result of
                                // "img/a.png" becomes base + "/img/a.png".
                                url = new URL(ApiClient.getBaseUrl() + "/" + result);
                            }
                            catch (MalformedURLException e)
                            {
                                e.printStackTrace();
                                url = null;
                            }
                            // Cleared first so that getLogo returns null, not the previous image,
                            // until the download completes. A download that fails also leaves it
                            // null.
                            setLogo(null);
                            if (url != null)
                            {
                                final URL logoUrl = url;
                                // openStream blocks on the network, so the read runs on its own
                                // thread. Android does not allow network access on the main
                                // thread.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            BufferedInputStream in = new BufferedInputStream(logoUrl.openStream());
                                            // decodeStream returns null for data it cannot decode,
                                            // and that null is stored as the logo.
                                            setLogo(BitmapFactory.decodeStream(in));
                                            in.close();
                                        }
                                        catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                        else
                        {
                            setLogo(null);
                        }
                        if (callback != null)
                        {
                            // Reports false on every path through this method. The login and
                            // logout code pass true only on failure paths.
                            callback.onResult(false);
                        }
                    }
                });
            }
        });
    }

    // Runs the next queued upload; once the queue is empty, reports the fields that failed.
    void runNextSync(final SyncCallback callback, String result, Object object, int code)
    {
        // The head is removed before it runs. That task's API callback calls runNextSync again,
        // which makes the uploads strictly sequential. If an API call never calls back, the chain
        // stops and SyncCallback is never called.
        if (pendingTasks.size() > 0)
        {
            Runnable runnable = pendingTasks.get(0);
            pendingTasks.remove(0);
            runnable.run();
        }
        else
        {
            // Nulling the queue marks the batch as finished. The result, object and code passed on
            // come from the last upload, or are "ok", null and 200 when saveProfile found nothing
            // to upload.
            pendingTasks = null;

            if (callback != null)
            {
                callback.onSynced(result, object, code, failedFields);
            }
        }
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    /**
     * currentPassword must be non-null and match the in-memory password, or the caller gets "no"
     * with code 200 and no request is made. A new password equal to the current one returns "ok"
     * with 200, also without a request. callback must be non-null because every branch calls it.
     */
    public void changePassword(final String newPassword, String currentPassword, final ApiClient.Callback callback)
    {
        if (currentPassword.equals(password))
        {
            if (!newPassword.equals(password))
            {
                ApiClient.getInstance().changePassword(password, newPassword, new ApiClient.Callback()
                {
                    @Override
                    public void onResult(String result, Object object, int code)
                    {
                        if (code == 200 && "ok".equals(result))
                        {
                            // The stored password changes only after the server returns 200 with
                            // "ok", so the credential fallback in login then uses the new
                            // password.
                            setPassword(newPassword);
                        }
                        callback.onResult(result, object, code);
                    }
                });
            }
            else
            {
                callback.onResult("ok", null, 200);
            }
        }
        else
        {
            callback.onResult("no", null, 200);
        }
    }

    /**
     * value is optional; passing null leaves the event's value unset instead of sending 0.
     */
    public void sendEvent(String category, String action, String label, Long value)
    {
        Tracker tracker = getTracker();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(category);
        event.setAction(action);
        event.setLabel(label);
        if (value != null)
        {
            event.setValue(value.longValue());
        }
        tracker.send(event.build());
    }

    /**
     * Marks the user as logged in and sends the connection event before reading any field. Each
     * value goes through toString, and both a missing key and the literal text "null" become "".
     * For example, {"cp":"null"} sets postalCode to "".
     */
    void restoreProfile(Map<String, String> map)
    {
        setLoggedIn(true);
        sendEvent("Utilisateur", "Connexion", "", null);
        Object value;

        value = map.get("activite");
        setActivity(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("cp");
        setPostalCode(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("mail");
        setEmail(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("mobile");
        setMobile(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("nom");
        setLastName(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("pays");
        setCountry(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("prenom");
        setFirstName(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("societe");
        setCompany(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("ville");
        setCity(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("adresse");
        setAddress(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("site");
        setWebsite(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("juridique");
        setLegalForm(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("siret");
        setSiret(value != null && !value.toString().equals("null") ? value.toString() : "");

        value = map.get("tva");
        setVatNumber(value != null && !value.toString().equals("null") ? value.toString() : "");
    }

    // Applies changed fields locally and queues one upload per field; a rejected upload restores the previous value.
    public void saveProfile(final Map<String, Object> map, final SyncCallback callback)
    {
        // Both lists are replaced on every call. runNextSync and the upload callbacks below use
        // these fields, not locals.
        failedFields = new ArrayList<String>();
        pendingTasks = new ArrayList<Runnable>();

        // The new value is compared with equals against the current field. An equal value is
        // skipped, so no upload is queued; for example, cp "75001" when postalCode is already
        // "75001" queues nothing.
        if (map.get("activite") != null && !map.get("activite").equals(activity))
        {
            // The old value is captured before the local write so that the upload callback can
            // roll back to it.
            final String previousActivity = activity;
            setActivity(map.get("activite").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    // The upload reads the field when the task runs, not the map value. This
                    // equals the value set above unless something changed the field in between.
                    ApiClient.getInstance().postUserActivity(activity, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            // Only the result string decides failure; code is not checked. A
                            // result of "no_format" with code 200 counts as rejected, while "ok"
                            // with code 500 counts as accepted.
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("activite");
                                setActivity(previousActivity);
                            }
                            // Called on both outcomes, so one rejected field does not stop the
                            // uploads that remain.
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        // The remaining blocks follow the same pattern. They are queued, and so uploaded, in
        // source order: activite, cp, mail, mobile, nom, pays, prenom, societe, ville, adresse,
        // site, juridique, siret, tva, then logo.
        if (map.get("cp") != null && !map.get("cp").equals(postalCode))
        {
            final String previousPostalCode = postalCode;
            setPostalCode(map.get("cp").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserZip(postalCode, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("cp");
                                setPostalCode(previousPostalCode);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("mail") != null && !map.get("mail").equals(email))
        {
            final String previousEmail = email;
            setEmail(map.get("mail").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserMail(email, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("mail");
                                setEmail(previousEmail);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("mobile") != null && !map.get("mobile").equals(mobile))
        {
            final String previousMobile = mobile;
            setMobile(map.get("mobile").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserMobile(mobile, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("mobile");
                                setMobile(previousMobile);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("nom") != null && !map.get("nom").equals(lastName))
        {
            final String previousLastName = lastName;
            setLastName(map.get("nom").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserName(lastName, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("nom");
                                setLastName(previousLastName);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("pays") != null && !map.get("pays").equals(country))
        {
            final String previousCountry = country;
            setCountry(map.get("pays").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserCountry(country, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("pays");
                                setCountry(previousCountry);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("prenom") != null && !map.get("prenom").equals(firstName))
        {
            final String previousFirstName = firstName;
            setFirstName(map.get("prenom").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserFirstName(firstName, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("prenom");
                                setFirstName(previousFirstName);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("societe") != null && !map.get("societe").equals(company))
        {
            final String previousCompany = company;
            setCompany(map.get("societe").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserCompany(company, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("societe");
                                setCompany(previousCompany);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("ville") != null && !map.get("ville").equals(city))
        {
            final String previousCity = city;
            setCity(map.get("ville").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserCity(city, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("ville");
                                setCity(previousCity);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("adresse") != null && !map.get("adresse").equals(address))
        {
            final String previousAddress = address;
            setAddress(map.get("adresse").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserAddress(address, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("adresse");
                                setAddress(previousAddress);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("site") != null && !map.get("site").equals(website))
        {
            final String previousWebsite = website;
            setWebsite(map.get("site").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserSite(website, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("site");
                                setWebsite(previousWebsite);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("juridique") != null && !map.get("juridique").equals(legalForm))
        {
            final String previousLegalForm = legalForm;
            setLegalForm(map.get("juridique").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserLegalForm(legalForm, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("juridique");
                                setLegalForm(previousLegalForm);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("siret") != null && !map.get("siret").equals(siret))
        {
            final String previousSiret = siret;
            setSiret(map.get("siret").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserSiret(siret, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("siret");
                                setSiret(previousSiret);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        if (map.get("tva") != null && !map.get("tva").equals(vatNumber))
        {
            final String previousVatNumber = vatNumber;
            setVatNumber(map.get("tva").toString());
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.getInstance().postUserVat(vatNumber, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("tva");
                                setVatNumber(previousVatNumber);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        // The logo is compared by reference, not by pixel content. Passing the same Bitmap object
        // queues nothing, while a new Bitmap with identical pixels is uploaded.
        Bitmap bitmap = (Bitmap) map.get("logo");
        if (bitmap != null && bitmap != logo)
        {
            final Bitmap previousLogo = logo;
            setLogo(bitmap);
            pendingTasks.add(new Runnable()
            {
                @Override
                public void run()
                {
                    // Sends the logo field as it is when the task runs, which is the bitmap set
                    // just above.
                    ApiClient.getInstance().uploadLogo(logo, new ApiClient.Callback()
                    {
                        @Override
                        public void onResult(String result, Object object, int code)
                        {
                            if (result == null || result.startsWith("no"))
                            {
                                failedFields.add("logo");
                                setLogo(previousLogo);
                            }
                            runNextSync(callback, result, object, code);
                        }
                    });
                }
            });
        }
        // Starts the chain. When tasks are queued, the arguments here are ignored and the first
        // task runs. With an empty queue, the callback gets "ok", null, 200 and an empty
        // failedFields at once.
        runNextSync(callback, "ok", null, 200);
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    public String getLogin()
    {
        return login;
    }

    /**
     * Tries three steps in turn: reuse a server session through getUser, log in with the stored
     * login and password, then, if that login returned 200 without a profile, call getUser again.
     * Each success restores the profile and continues through loadLogo, which sends the final
     * status.
     */
    public void login(final StatusCallback callback)
    {
        if (!isLoggedIn())
        {
            ApiClient.getInstance().getUser(new ApiClient.Callback()
            {
                @Override
                public void onResult(String result, Object object, int code)
                {
                    if (object != null)
                    {
                        restoreProfile((Map<String, String>) object);
                        loadLogo(callback);
                    }
                    else
                    {
                        // Uses the credentials set through setLogin and setPassword. If they were
                        // never set, null values are sent.
                        ApiClient.getInstance().login(login, password, new ApiClient.Callback()
                        {
                            @Override
                            public void onResult(String result, Object object, int code)
                            {
                                if (object != null)
                                {
                                    restoreProfile((Map<String, String>) object);
                                    loadLogo(callback);
                                }
                                else if (code != 200)
                                {
                                    if (callback != null)
                                    {
                                        callback.onResult(true);
                                    }
                                }
                                else
                                {
                                    ApiClient.getInstance().getUser(new ApiClient.Callback()
                                    {
                                        @Override
                                        public void onResult(String result, Object object, int code)
                                        {
                                            if (object != null)
                                            {
                                                restoreProfile((Map<String, String>) object);
                                                loadLogo(callback);
                                            }
                                            else if (callback != null)
                                            {
                                                // Only a 500 reports true. Any other code without a
                                                // profile reports false, even though the user is
                                                // still not logged in.
                                                callback.onResult(code == 500);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
        else if (callback != null)
        {
            // Already logged in: reports false at once without a network call and without
            // refreshing the profile.
            callback.onResult(false);
        }
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPremium(boolean premium)
    {
        this.premium = premium;
    }

    /**
     * Local data is cleared only when the server answers 200. Any other code keeps the user logged
     * in with cached data, and the callback gets true.
     */
    public void logout(final StatusCallback callback)
    {
        if (isLoggedIn())
        {
            ApiClient.getInstance().logout(new ApiClient.Callback()
            {
                @Override
                public void onResult(String result, Object object, int code)
                {
                    if (code == 200)
                    {
                        // Clears the cached product and pro favorites, the worksites and the
                        // basket selections so that the next user does not see them. The basket is
                        // cleared with clear() on the list that getSelections returns.
                        ProductFavorites.getInstance().setFavoriteIds(null);
                        WorksiteManager.getInstance().setWorksites(null);
                        ProFavorites.getInstance().setFavoriteIds(null);
                        Basket.getInstance().getSelections().clear();
                        setLoggedIn(false);
                        sendEvent("Utilisateur", "Déconnexion", "", null);
                    }
                    if (callback != null)
                    {
                        callback.onResult(code != 200);
                    }
                }
            });
        }
        else if (callback != null)
        {
            callback.onResult(false);
        }
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public String getCompany()
    {
        return company;
    }

    public void setActivity(String activity)
    {
        this.activity = activity;
    }

    public String getActivity()
    {
        return activity;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getCountry()
    {
        return country;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getCity()
    {
        return city;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public String getWebsite()
    {
        return website;
    }

    public void setLegalForm(String legalForm)
    {
        this.legalForm = legalForm;
    }

    public String getLegalForm()
    {
        return legalForm;
    }

    public void setSiret(String siret)
    {
        this.siret = siret;
    }

    public String getSiret()
    {
        return siret;
    }

    public void setVatNumber(String vatNumber)
    {
        this.vatNumber = vatNumber;
    }

    public String getVatNumber()
    {
        return vatNumber;
    }

    /**
     * The screen name is set on the shared tracker before the hit is built, so later hits sent
     * through it also carry this name.
     */
    public void sendScreen(String screenName)
    {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public Bitmap getLogo()
    {
        return logo;
    }

    public boolean isPremium()
    {
        return premium;
    }

    public int getFidelityPoints()
    {
        return fidelityPoints;
    }

    /**
     * For example, 500 points with a basket total of 120 gives 380. The result is negative when
     * the basket costs more than the balance.
     */
    public int getAvailablePoints()
    {
        return getFidelityPoints() - Basket.getInstance().getTotalCost();
    }

    // For a logged-in user, tags hits with the first two digits of the postal code and the activity.
    public Tracker getTracker()
    {
        // The tracker is owned by the application, reached through NavigationController. The same
        // object is returned on every call, so values set on it carry over to later hits.
        Tracker tracker = ((SLVApplication) NavigationController.getInstance().getApplication()).getTracker();
        if (isLoggedIn())
        {
            String zip = postalCode;

            // Takes up to the first two characters: "75001" gives "75", "7" gives "7", and null
            // gives "".
            String cd1 = (zip != null ? zip.substring(0, Math.min(zip.length(), 2)) : "");
            String cd2 = (activity != null ? activity : "");

            // These are set only while logged in. When logged out, nothing here sets or clears
            // them.
            tracker.set("&cd1", cd1);
            tracker.set("&cd2", cd2);
        }
        return tracker;
    }
}
