package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The "productCodes" table: the products the logged-in user is entitled to, as the login server
 * last listed them, each with its expiry date.
 */
public class ProductsTable {

    public static final String PRODUCTS_TABLE = "productCodes";

    public static final String KEY_PRODUCT_CODE = "product_code";
    public static final String KEY_EXPIRE_DATE = "expire_date";

    // product code -> expire date, filled by readProductList
    private final HashMap<String, String> mProducts = new HashMap<>();

    public void createProductsTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PRODUCTS_TABLE + " ("
                    + KEY_PRODUCT_CODE + " TEXT PRIMARY KEY, "
                    + KEY_EXPIRE_DATE + " TEXT)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored products with the login response's list of
     * {"product_code": ..., "expire_date": ...} objects.
     */
    public void addProducts(JSONArray products) {
        SQLiteDatabase db = Database.getDB();
        try {
            db.beginTransaction();
            db.delete(PRODUCTS_TABLE, null, null);
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(KEY_PRODUCT_CODE, product.getString(KEY_PRODUCT_CODE));
                values.put(KEY_EXPIRE_DATE, product.optString(KEY_EXPIRE_DATE));
                db.insertWithOnConflict(PRODUCTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    public void readProductList() {
        mProducts.clear();
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query(PRODUCTS_TABLE, new String[]{KEY_PRODUCT_CODE, KEY_EXPIRE_DATE},
                    null, null, null, null, null);
            while (cursor.moveToNext())
                mProducts.put(cursor.getString(0), cursor.getString(1));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * True when readProductList found the code and its expire date (epoch seconds or
     * milliseconds) has not passed. A product listed without an expire date counts; one whose
     * date cannot be read does not.
     */
    public boolean isSubscribedProduct(String productCode) {
        if (productCode == null || !mProducts.containsKey(productCode))
            return false;
        String expireDate = mProducts.get(productCode);
        if (expireDate == null || expireDate.trim().isEmpty())
            return true;
        long expiry;
        try {
            expiry = Long.parseLong(expireDate.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (expiry < 100000000000L)
            expiry *= 1000;
        return expiry > System.currentTimeMillis();
    }

    public void deleteAll() {
        try {
            Database.getDB().delete(PRODUCTS_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
