/*
 * Reads the mobile app's saved session from an MMKV store and queries the dashboard HTTP API to
 * produce the values the widget displays. The constructor opens the store and derives the base
 * URL, auth cookie, organization, network and app version, and getViewData then fetches three
 * endpoints synchronously on the calling thread. Each response is reduced to one of the STATUS_*
 * strings. Missing store entries, malformed JSON and network errors are logged and turned into an
 * empty string or STATUS_NONE instead of being thrown.
 */
package com.renmetro.go;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoWidgetAPI class should interact with Dashboard Mobile APIs.
 * It retrieves the session details from the MMKV store,
 * Transforms some of the information to support
 * Dashboard Go for an interactive Widget experience.
 */
public class GoWidgetAPI {
    //region constants
    public static final String LOG_TAG = "GoWidget";
    public static final String HTTP_REGEX = "^https?://.*";
    /**
     * Returned whenever a status cannot be determined; the widget shows the neutral icon for it.
     */
    public static final String STATUS_NONE = "none";
    public static final String STATUS_GOOD = "good";
    public static final String STATUS_ALERT = "alert";
    public static final String STATUS_WARNING = "warning";
    //endregion

    //region request properties
    private final OkHttpClient client;
    private final Context mContext;
    /**
     * Opened once per instance; every session read in this class goes through it.
     */
    private final MMKV storage;

    // These variables are for need for constructing the request URL and headers
    private String baseURL;
    private String dashAuth;
    /**
     * Used both in the organization-level request paths and in getOrgName's lookup.
     */
    private String orgId;
    private String networkId;
    private String version;
    /**
     * Every request builds its headers in getRequestWithHeader instead of reading this map.
     */
    private Map<String, String> headers;
    //endregion

    //region constructors
    // Instantiate the API Class with the Application Context
    public GoWidgetAPI(Context context) {
        // The order matters because setupRequestParams reads the store and the package manager
        // through these fields.
        mContext = context;
        storage = getMMKVStorage(mContext);
        client = new OkHttpClient();
        try {
            // If this throws before baseURL is assigned, baseURL stays null and getViewData skips
            // all network calls.
            setupRequestParams();
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.e(LOG_TAG, "Exception on setting up request params", e);
        }
    }
    //endregion

    //region helper methods
    public HashMap<String, String> getViewData() {
        HashMap<String, String> data = new HashMap<>();
        data.put("orgName", getOrgName());
        // A null baseURL means setup failed, so all three statuses fall back to STATUS_NONE
        // without any request.
        if (baseURL != null && Pattern.matches(HTTP_REGEX, baseURL)) {
            // Each status call is one blocking HTTP request, for three round trips per call.
            data.put("uplink", getUplinkStatus());
            data.put("hardware", getHardwareStatus());
            data.put("clients", getClientsStatus());
        }else {
            data.put("uplink", STATUS_NONE);
            data.put("hardware", STATUS_NONE);
            data.put("clients", STATUS_NONE);
            // The organization name may still be filled even when this branch is taken, since it
            // comes only from local storage.
            Log.e(LOG_TAG, "Request rejected due to base URL being " + baseURL);
        }
        return data;
    }

    private static MMKV getMMKVStorage(Context context) {
        // initialize must run before the store is opened; calling it again on each widget update
        // is part of this path.
        MMKV.initialize(context);
        // The third argument is MMKV's crypt key, so the store is opened with the device's
        // ANDROID_ID as its encryption key.
        return MMKV.mmkvWithID("mki-store", MMKV.SINGLE_PROCESS_MODE, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private String getDashAuth() throws JSONException {
        // A missing entry defaults to an empty string, which the JSONObject constructor rejects
        // with a JSONException.
        JSONObject cookies = new JSONObject(Objects.requireNonNull(storage.getString("cookies", "")));
        // The dash_auth entry is itself a JSON string that must be parsed again to reach its value
        // field.
        JSONObject dashAuth = new JSONObject(cookies.getString("dash_auth"));
        return dashAuth.getString("value");
    }

    private JSONObject getMkiconf() throws JSONException {
        JSONObject mki_store = new JSONObject(Objects.requireNonNull(storage.getString("persist:root", "")));
        // mkiconf is stored as a JSON string nested inside the persisted root object, so it is
        // parsed twice.
        return new JSONObject(mki_store.getString("mkiconf"));
    }

    /**
     * getOrgName returns the organization name which can be found under
     * `mkiconf.currentOrganization` and `api.orgs`.
     *
     * @return The organization name
     */
    private String getOrgName() {
        try {
            JSONObject mki_store = new JSONObject(Objects.requireNonNull(storage.getString("persist:root", "")));
            JSONObject mkiconf = new JSONObject(mki_store.getString("mkiconf"));
            JSONObject api = new JSONObject(mki_store.getString("api"));
            // orgs is also a string-encoded array inside the api object.
            JSONArray orgs = new JSONArray(api.getString("orgs"));

            String currentOrganization = mkiconf.getString("currentOrganization");
            // Returns the first org whose id equals currentOrganization; with no match the loop
            // ends and the empty string is returned.
            for (int i = 0; i < orgs.length(); i++) {
                JSONObject orgObject = orgs.getJSONObject(i);
                if (currentOrganization.equals(orgObject.getString("id"))) {
                    return orgObject.getString("name");
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception on JSON API request", e);
        }
        return "";
    }

    private void setupRequestParams() throws JSONException, PackageManager.NameNotFoundException {
        // Each getString below throws if its key is absent, which aborts setup and leaves baseURL
        // null.
        JSONObject mkiconf = getMkiconf();
        String shard = mkiconf.getString("currentShardId");
        dashAuth = getDashAuth();
        baseURL = "https://n" + shard +".renmetro.com/api/v1";
        orgId = mkiconf.getString("currentOrganization");
        networkId = mkiconf.getString("currentNetwork");
        // The version name is sent as the user-agent version header on every request.
        version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
    }

    private JSONObject getJSONObjResponse(String url) {
        Request req =  getRequestWithHeader(url);
        JSONObject returnObj;
        try {
            // The HTTP status code is not checked; an error page whose body is not JSON ends in
            // the catch and an empty object.
            Response response = client.newCall(req).execute();
            returnObj = new JSONObject(Objects.requireNonNull(response.body()).string());
        } catch (IOException | JSONException e) {
            Log.e(LOG_TAG, "Exception on JSON API request", e);
            // An empty object makes the callers' getJSONObject lookups throw, so they report
            // STATUS_NONE.
            returnObj = new JSONObject();
        }
        return returnObj;
    }

    private JSONArray getJSONArrResponse(String url){
        Request req =  getRequestWithHeader(url);
        JSONArray returnArr;
        try {
            Response response = client.newCall(req).execute();
            returnArr = new JSONArray(Objects.requireNonNull(response.body()).string());
        } catch (IOException | JSONException e) {
            Log.e(LOG_TAG, "Exception on JSON API request", e);
            // An empty array has length zero, so getUplinkStatus returns STATUS_NONE.
            returnArr = new JSONArray();
        }
        return returnArr;
    }

    private Request getRequestWithHeader(String url) {
        // The dash_auth cookie carries the session; the API level and user-agent headers identify
        // the client.
        return new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("Cookie", "dash_auth="+dashAuth)
                .addHeader("x-dashboard-mobile-api-level", "7")
                .addHeader("x-renmetro-user-agent", "DashboardMobile.go")
                .addHeader("x-renmetro-user-agent-version", this.version)
                .build();
    }

    private String getUplinkStatus() {
        // Only the first appliance in the returned array is inspected; any further entries are
        // ignored.
        JSONArray uplinkStatusesArr = getJSONArrResponse(baseURL+"/organizations/"+orgId+"/appliance/uplink/statuses");
        try {
            if (uplinkStatusesArr.length() > 0) {
                JSONObject requiredObj = uplinkStatusesArr.getJSONObject(0);
                JSONArray uplinksArr = requiredObj.getJSONArray("uplinks");

                // Severity only rises as uplinks are scanned: alert beats warning, warning beats
                // good, and "not connected" changes nothing. For example active, failed, then an
                // unknown status gives good, then alert, and alert stays.
                String status = STATUS_NONE;
                for(int j = 0; j < uplinksArr.length(); j++){
                    JSONObject uplinkObj = uplinksArr.getJSONObject(j);
                    String uplinkStatus = uplinkObj.getString("status");

                    int statusValue;
                    // Maps known uplink status strings to codes; any unrecognized string becomes
                    // -1 and counts as a warning.
                    switch (uplinkStatus) {
                        case "not connected":
                            statusValue = 0;
                            break;
                        case "failed":
                            statusValue = 1;
                            break;
                        case "ready":
                            statusValue = 2;
                            break;
                        case "active":
                            statusValue = 3;
                            break;
                        default:
                            statusValue = -1;
                    }
                    switch (statusValue) {
                        case 0:
                            // Do nothing
                            break;
                        case 1:
                            // Status is alert
                            status = STATUS_ALERT;
                            break;
                        case 2:
                        case 3:
                            // Status is good
                            if (status.equals(STATUS_NONE)) {
                                status = STATUS_GOOD;
                            }
                            break;
                        default:
                            // Status is warning
                            if (status.equals(STATUS_NONE) || status.equals(STATUS_GOOD)) {
                                status = STATUS_WARNING;
                            }
                            break;
                    }
                }
                // If every uplink is "not connected" or the list is empty, the result stays
                // STATUS_NONE.
                return status;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception on Uplink status", e);
        }
        return STATUS_NONE;
    }

    private String getHardwareStatus() {
        JSONObject hardwareStatusesObj = getJSONObjResponse(baseURL+"/organizations/"+orgId+"/devices/statuses/overview");
        try {
            // A missing counts or byStatus key throws and yields STATUS_NONE.
            JSONObject countsObj = hardwareStatusesObj.getJSONObject("counts");
            JSONObject statusObj = countsObj.getJSONObject("byStatus");
            // Checks run in priority order: any alerting device wins, then offline plus dormant,
            // then online; for example alerting 0, offline 1, dormant 0 gives warning.
            if (statusObj.getInt("alerting") > 0) {
                return STATUS_ALERT;
            }else if ((statusObj.getInt("offline") + statusObj.getInt("dormant")) > 0) {
                return STATUS_WARNING;
            }else if (statusObj.getInt("online") > 0) {
                // With every count at zero, control falls through to STATUS_NONE.
                return STATUS_GOOD;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception on Hardware status", e);
        }
        return STATUS_NONE;
    }

    private String getClientsStatus() {
        JSONObject clientsOverviewObj = getJSONObjResponse(baseURL+"/networks/"+networkId+"/clients/overview");
        try {
            JSONObject clientsCounts = clientsOverviewObj.getJSONObject("counts");
            // Heavy usage wins over the total, so 3 heavy clients out of 40 is an alert.
            if (clientsCounts.getInt("withHeavyUsage") > 0) {
                return STATUS_ALERT;
            }else if (clientsCounts.getInt("total") > 0) {
                return STATUS_GOOD;
            }
            // Reached when the counts parse but the total is zero or negative, so an empty network
            // shows a warning, not STATUS_NONE.
            return STATUS_WARNING;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception on Client status", e);
        }
        return STATUS_NONE;
    }
    //endregion
}
