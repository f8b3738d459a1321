/*
 * Tracks one subscriber session of three configured login types ("whiz", "piano", "auth0"), with
 * session flags, credentials and tokens kept in UserPrefs and entitled products in ProductsTable.
 * Each public entry resolves the endpoint the same way: the login URL, or, when that is empty, the
 * authentication URL for "piano" or the authorization URL for "auth0". login posts credentials
 * over HTTPS and stores the returned products. reLogin first calls validateLogin to drop a session
 * whose type differs from the configured one, then replays the whiz login or refreshes a piano
 * token on a background thread through doPianoLogin and parseJson.
 */
package com.calvabex.loginmanager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager extends NetworkHelper {
    /**
     * Returns the user name (if exists) else null
     */
    public static String getLoggedInUserName() {
        // Any failure while reading resources, config or prefs is logged and turns into a null
        // result instead of an exception.
        try {
            // With the noLogin resource flag set, no name is ever reported.
            if (!MFApp.getContext().getResources().getBoolean(R.bool.noLogin)) {
                UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
                String authUrl = AppConfig.getLoginUrl();
                // Example: login URL empty and type "Piano" matches case-insensitively, so the
                // authentication URL is used; any other type leaves the URL empty.
                if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
                    authUrl = AppConfig.getAuthenticationUrl();
                else if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
                    authUrl = AppConfig.getAuthorizationUrl();
                // No name is reported without an endpoint or while the user holds a free-content
                // subscription, even if a session flag is set.
                if (!TextUtils.isEmpty(authUrl) && !userPrefs.isSubscribedToFreeContent()) {
                    // Flags are checked in fixed order (whiz, then piano, then auth0) and the
                    // first one set supplies the name.
                    if (userPrefs.isLoggedIn()) {
                        return userPrefs.getLoginName();
                    } else if (userPrefs.getAuthorisation())
                        return userPrefs.getUser();
                    else if (userPrefs.isAuth0LoggedIn())
                        return userPrefs.getAuth0UserName();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when no session flag is set or a check above ruled the name out.
        return null;
    }

    /**
     * Makes a synchronous server call to verify login information.
     */
    public static boolean login(Context context, String user, String pass, LoginResponseListener listener) {
        // On Android a network call on the main thread raises NetworkOnMainThreadException, which
        // the catch below reports as a failed login.
        try {
            String pubname = AppConfig.getPubWsmName();

            // Build the params string.
            String params = "username=" + URLEncoder.encode(user, "UTF-8");
            params += "&password=" + URLEncoder.encode(pass, "UTF-8");
            params += "&pubname=" + pubname;
            params += "&device=" + "android";

            // The device IP is added only when the useAuthIp resource flag is set.
            if (context.getResources().getBoolean(R.bool.useAuthIp)) {
                params += "&auth_ip=" + Utils.getDeviceIpAddress(context);
            }

            String loginUrl = AppConfig.getLoginUrl();

            // If all three URLs are empty, new URL fails and the catch reports failure to the
            // listener.
            if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
                loginUrl = AppConfig.getAuthenticationUrl();
            else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
                loginUrl = AppConfig.getAuthorizationUrl();

            // Do the login.
            URL url = new URL(loginUrl);
            // The cast needs an https URL; an http URL yields a plain HttpURLConnection and a
            // ClassCastException, which the catch turns into a failure.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " Whiz-App");
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            // Provide username and password
            String userNamePassword = user + ":" + pass;
            // The same credentials also travel in a Basic Authorization header; NO_WRAP keeps the
            // Base64 text on one line, as a line break would split the header.
            String encoded = Base64.encodeToString(userNamePassword.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + encoded);

            // Write the params.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            outputStreamWriter.write(params);
            outputStreamWriter.flush();
            outputStreamWriter.close();

            int responseCode = conn.getResponseCode();

            // Any status other than 200, other 2xx codes included, counts as failure, and the
            // listener receives the server's status message.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                Utils.log("HTTP Error " + responseCode + ": " + responseCode);
                if (listener != null) listener.onLoginResponseReceived(false, conn.getResponseMessage(), false, false);
                return false;
            }

            // Get the stream.
            InputStream is = conn.getInputStream();

            String response;
            // Unzip the stream if is GZIP encoded.
            if ("gzip".equals(conn.getContentEncoding())) {
                // Unzip the stream
                response = readInputStream(new GZIPInputStream(is), 0);
            } else {
                // No need to unzip the stream
                response = readInputStream(is, 0);
            }

            // Convert the response.
            JSONObject json = new JSONObject(response);

            // A missing or non-numeric result field throws, so a malformed reply ends in the catch
            // as a failure.
            int result = Integer.parseInt(json.getString("result"));

            // Only result 1 is success, and only then is the listener told to update subscription
            // details.
            if (result == 1) { // successful login
                // add the products received to local database
                JSONArray jsonArray = json.getJSONArray("response");
                ProductsTable productsTable = new ProductsTable();
                // The whole response array is stored as the user's products, which Subscription
                // later checks product codes against.
                productsTable.addProducts(jsonArray);

                if (listener != null) listener.onLoginResponseReceived(true, null, false, true);
                return true;
            } else if (listener != null) listener.onLoginResponseReceived(false, null, false, false);
        } catch (Exception ex) {
            // Every exception gets the same listener outcome: failure with a null message.
            ex.printStackTrace();
            if (listener != null) listener.onLoginResponseReceived(false, null, false, false);
        }
        // Reached for a result other than 1 and after any exception.
        return false;
    }

    /**
     * Restores the stored session at startup or on demand, choosing the action from the session
     * flags after validateLogin has run.
     */
    public static void reLogin(final Context context) {
        try {
            // Run first so a session of a type no longer configured is cleared before its flags
            // are read below.
            validateLogin(context);
            UserPrefs userPrefs = new UserPrefs(context);
            boolean isLoggedIn = userPrefs.isLoggedIn();
            String authUrl = AppConfig.getLoginUrl();
            if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
                authUrl = AppConfig.getAuthenticationUrl();
            else if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
                authUrl = AppConfig.getAuthorizationUrl();
            boolean hasUrl = authUrl != null && authUrl.length() > 0;

            // Replays the saved whiz credentials without a listener, so the only visible effect is
            // the refreshed product list.
            if (hasUrl && isLoggedIn) {
                login(context, userPrefs.getLoginName(), userPrefs.getPassword(), null);
            } else if (!hasUrl && isLoggedIn) {//"whiz" login not required, but login name is saved, clear these
                // Without an endpoint a saved whiz session cannot be checked, so its flag, name
                // and password are cleared and the analytics property reset.
                userPrefs.setLoggedIn(false);
                userPrefs.setLoginName("");
                FBAnalytics.setLoggedInProperty(false);
                userPrefs.setPassword("");
            } else if (hasUrl && userPrefs.getAuthorisation()) {
                // The piano refresh runs on its own thread, so reLogin returns before the new
                // tokens are stored.
                doPianoLogin(context);
            } else if (hasUrl && userPrefs.isAuth0LoggedIn()) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored refresh token as JSON and hands the reply to parseJson, all off the calling
     * thread.
     */
    private static void doPianoLogin(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    UserPrefs userPrefs = new UserPrefs(context);
                    String refresh_token = userPrefs.getRefreshToken();

                    // Always the authorization URL, whatever the login URL holds.
                    URL url = new URL(AppConfig.getAuthorizationUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    JSONObject userData = new JSONObject();
                    userData.put("refresh_token", refresh_token);

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(userData.toString());
                    wr.flush();
                    wr.close();

                    // getInputStream throws for error status codes; that exception is only logged,
                    // so stored tokens and flags stay as they were.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        response.append(line + '\n');
                    }
                    connection.disconnect();

                    parseJson(context, response.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stores tokens, expiry and products from a refresh reply and returns true only when the
     * result is 1 and every field parsed.
     */
    private static boolean parseJson(Context context, String response) {
        UserPrefs userPrefs = new UserPrefs(context);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // All fields are read before the result is checked, so a rejection lacking tokens
            // throws and reaches the catch, which also clears the authorisation.
            boolean authorised = jsonObject.getInt("result") == 1;
            String access_token = jsonObject.getString("access_token");
            String refresh_token = jsonObject.getString("refresh_token");
            JSONArray array = jsonObject.getJSONArray("response");
            // Expiry and product code come from the first array element only, though the whole
            // array is stored as products.
            jsonObject = array.getJSONObject(0);

            if (authorised) {
                long expiry_date = jsonObject.getLong("expire_date");
                String product_code = jsonObject.getString("product_code");
                userPrefs.setAccessToken(access_token);
                userPrefs.setRefreshToken(refresh_token);
                userPrefs.setAuthorisation(true);
                userPrefs.setExpiryDate(expiry_date + "");
                userPrefs.setProductCode(product_code);
                // add the products received to local database
                ProductsTable productsTable = new ProductsTable();
                productsTable.addProducts(array);

                return true;
            } else {
                userPrefs.setAuthorisation(false);
            }

        } catch (Exception e) {
            // A malformed or empty reply clears the piano authorisation, so the user has to sign
            // in again.
            userPrefs.setAuthorisation(false);
        }
        return false;
    }

    /**
     * Clears a stored session whose login type no longer matches the configured one.
     */
    private static void validateLogin(Context context) {
        // The branches form an else-if chain, so one call clears at most one session type; the
        // auth0 branch casts context to Activity, and any other context makes it throw.
        String authType = AppConfig.getLoginType();
        UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
        // A stale whiz session only loses its flag, while its saved name and password remain.
        if (!TextUtils.isEmpty(authType) && userPrefs.isLoggedIn() && !authType.equalsIgnoreCase("whiz")) {
            userPrefs.setLoggedIn(false);
        } else if (!TextUtils.isEmpty(authType) && userPrefs.getAuthorisation() && !authType.equalsIgnoreCase("piano")) {
            userPrefs.setAuthorisation(false);
            userPrefs.setAccessToken("");
            userPrefs.setRefreshToken("");
            userPrefs.setUser("");
            userPrefs.setExpiryDate("");
            userPrefs.setProductCode("");
            // Entitlements came from the cleared piano session, so every stored product is removed
            // with it.
            new ProductsTable().deleteAll();
        } else if (!TextUtils.isEmpty(authType) && userPrefs.isAuth0LoggedIn() && !authType.equalsIgnoreCase("auth0")) {
            ((MFApp)MFApp.getContext()).doAuth0Logout((Activity)context, new Auth0LoginListener() {
                // Every callback is empty, so the logout result is ignored and validateLogin does
                // not wait for it.
                @Override
                public void onLoginSuccess() {
                }

                @Override
                public void onLoginFailure() {

                }

                @Override
                public void onLogoutSuccess() {
                }

                @Override
                public void onLogoutFailure() {

                }
            });

        }
    }

    /**
     * Receives the outcome of login; a null listener skips notification.
     */
    public interface LoginResponseListener {
        /**
         * login passes updateSubscriptionDetails true only on success, isCaptchaValidated always
         * false, and a message only on an HTTP error.
         */
        void onLoginResponseReceived(boolean success, String message, boolean isCaptchaValidated, boolean updateSubscriptionDetails);
    }
}
