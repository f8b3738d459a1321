/*
 * Rates access to a product or content item as no subscription, limited or subscribed. The checks
 * open access first: a free-content purchase with in-app billing on, no configured login endpoint,
 * unpaid content, or no product code each return subscribed. Otherwise a user with any of the
 * three session flags set gets subscribed or limited depending on whether ProductsTable lists the
 * product code.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Subscription {
    /**
     * SOURCE retention means the annotation is dropped at compile time; values are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        /**
         * Limited means logged in without owning the product; no subscription means no session at
         * all.
         */
        int SL_SUBSCRIBED = 2;
        int SL_NO_SUBSCRIPTION = 0;
        int SL_LIMITED = 1;
    }

    /**
     * @param productCode product code
     * @return Subscription status information
     */

    public static int getStatus(Context context, String productCode) {
        // Both short overloads delegate to the three-argument form, passing null for the missing
        // argument.
        return getStatus(context, null, productCode);
    }

    /**
     * @param contentItem content item to check the subscription status
     * @return Subscription status information
     */
    public static int getStatus(Context context, ContentTable.ContentItem contentItem) {
        return getStatus(context, contentItem, null);
    }


    /**
     * @param contentItem content item to get the status
     * @param productCode product code, used when no content item section supplies one
     * @return Subscription status information
     */
    public static int getStatus(Context context, ContentTable.ContentItem contentItem, String productCode) {
        try {
            UserPrefs userPrefs = new UserPrefs(context);
            // Free content through in-app billing outranks every other check.
            if (IABConfig.useIAP(context) && new UserPrefs(context).isSubscribedToFreeContent()) {
                return Status.SL_SUBSCRIBED;
            }
            String authUrl = AppConfig.getLoginUrl();
            if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano"))
                authUrl = AppConfig.getAuthenticationUrl();
            else if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0"))
                authUrl = AppConfig.getAuthorizationUrl();
            // With no endpoint resolved, login is not in use and everything is open.
            if (authUrl == null || authUrl.length() == 0) return Status.SL_SUBSCRIBED;

            if (contentItem != null) {
                if (!contentItem.isPaid()) return Status.SL_SUBSCRIBED;
                SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                // The section's product code replaces the argument when the section is found;
                // otherwise the argument stays.
                productCode = (section != null) ? section.mProductCode : productCode;
            }
            // The literal text "null", in any case, is treated like a missing product code.
            if (TextUtils.isEmpty(productCode) || productCode.equalsIgnoreCase("null")) return Status.SL_SUBSCRIBED;
            boolean loggedIn = userPrefs.isLoggedIn() || userPrefs.getAuthorisation() || userPrefs.isAuth0LoggedIn();
            if (loggedIn) {
                ProductsTable productsTable = new ProductsTable();
                // The product list is read from storage before the lookup.
                productsTable.readProductList();
                return productsTable.isSubscribedProduct(productCode) ? Status.SL_SUBSCRIBED : Status.SL_LIMITED;
            }
            return Status.SL_NO_SUBSCRIPTION;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception rates the user as unsubscribed.
        return Status.SL_NO_SUBSCRIPTION;
    }
}
