/*
 * Stores saved payment cards with their billing addresses in one SQLite table and maps rows to and
 * from PaymentObject. The framework calls onCreate to build the table the first time the database
 * is opened. It calls onUpgrade or onDowngrade when the stored version differs from
 * DATABASE_VERSION, and both of these simply rebuild the table. createPaymentEntry, updatePayment
 * and deletePayment write through a writable database, while getAllPaymentEntries and
 * getOnePayment read rows back column by column into new PaymentObject instances. Both the schema
 * and the row mapping name their columns through the shared COLUMN_NAME constants, so renaming a
 * constant changes both at once.
 */
package utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import objects.PaymentObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jaguar";
    /**
     * Raising or lowering this number makes the framework call onUpgrade or onDowngrade on
     * existing installs, and both drop every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "card_table";

    /**
     * Declared INTEGER PRIMARY KEY AUTOINCREMENT below, so SQLite hands out increasing ids and
     * never reuses the id of a deleted row. Update and delete find rows by this column.
     */
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_CARD_ID = "card_id";
    public static final String COLUMN_NAME_LAST_FOUR = "last_four";
    public static final String COLUMN_NAME_EXPIRY_MONTH = "exp_month";
    public static final String COLUMN_NAME_EXPIRY_YEAR = "exp_year";
    public static final String COLUMN_NAME_CARD_TYPE = "card_type";
    public static final String COLUMN_NAME_STREET_1= "address_1";
    public static final String COLUMN_NAME_STREET_2 = "address_2";
    public static final String COLUMN_NAME_CITY = "city";
    public static final String COLUMN_NAME_STATE = "state";
    public static final String COLUMN_NAME_ZIP_CODE = "zip_code";

    /**
     * Every column except the id and the zip code is TEXT, including expiry month and year, so
     * those come back as strings. IF NOT EXISTS keeps onCreate from failing if the table is
     * already there.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_NAME_CARD_ID + " TEXT,"
                    + COLUMN_NAME_LAST_FOUR + " TEXT,"
                    + COLUMN_NAME_EXPIRY_MONTH + " TEXT,"
                    + COLUMN_NAME_EXPIRY_YEAR + " TEXT,"
                    + COLUMN_NAME_CARD_TYPE + " TEXT,"
                    + COLUMN_NAME_STREET_1 + " TEXT,"
                    + COLUMN_NAME_STREET_2 + " TEXT,"
                    + COLUMN_NAME_CITY + " TEXT,"
                    + COLUMN_NAME_STATE + " TEXT,"
                    + COLUMN_NAME_ZIP_CODE + " INTEGER)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All saved cards are discarded before the table is recreated; existing rows are not
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default downgrade throws, so routing to onUpgrade instead leaves an
        // empty, freshly built table when an older schema version is installed.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns the new row's _id, or -1 when SQLite rejects the insert. The object's own id is
     * never written, so each insert gets a fresh id even for an object read from the table.
     */
    public long createPaymentEntry(PaymentObject paymentObject) {

        // get writable database object
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CARD_ID,paymentObject.getCardId());
        values.put(COLUMN_NAME_CARD_TYPE,paymentObject.getCardType());
        values.put(COLUMN_NAME_EXPIRY_MONTH,paymentObject.getExpiryMonth());
        values.put(COLUMN_NAME_EXPIRY_YEAR,paymentObject.getExpiryYear());
        values.put(COLUMN_NAME_LAST_FOUR,paymentObject.getLastFour());
        values.put(COLUMN_NAME_STREET_1,paymentObject.getStreet1Address());
        values.put(COLUMN_NAME_STREET_2,paymentObject.getStreet2Address());
        values.put(COLUMN_NAME_CITY,paymentObject.getCity());
        values.put(COLUMN_NAME_STATE,paymentObject.getState());
        values.put(COLUMN_NAME_ZIP_CODE,paymentObject.getZipCode());

        // insert row
        long paymentId = db.insert(TABLE_NAME, null, values);

        return paymentId;
    }

    public ArrayList<PaymentObject> getAllPaymentEntries() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        ArrayList<PaymentObject> paymentList = new ArrayList<PaymentObject>();
        Cursor c = db.rawQuery(selectQuery, null);

        // For an empty table moveToFirst is false, which skips the loop and returns an empty list
        // rather than null.
        if (c.moveToFirst()) {
            do {
                PaymentObject paymentObject = new PaymentObject();
                // Columns are looked up by name through getColumnIndex, so reordering columns in
                // CREATE_TABLE does not break this mapping.
                paymentObject.setId(c.getInt(c.getColumnIndex(COLUMN_NAME_ID)));
                paymentObject.setCardId(c.getString(c.getColumnIndex(COLUMN_NAME_CARD_ID)));
                paymentObject.setCardType(c.getString(c.getColumnIndex(COLUMN_NAME_CARD_TYPE)));
                paymentObject.setExpiryMonth(c.getString(c.getColumnIndex(COLUMN_NAME_EXPIRY_MONTH)));
                paymentObject.setExpiryYear(c.getString(c.getColumnIndex(COLUMN_NAME_EXPIRY_YEAR)));
                paymentObject.setLastFour(c.getString(c.getColumnIndex(COLUMN_NAME_LAST_FOUR)));
                paymentObject.setStreet1Address(c.getString(c.getColumnIndex(COLUMN_NAME_STREET_1)));
                paymentObject.setStreet2Address(c.getString(c.getColumnIndex(COLUMN_NAME_STREET_2)));
                paymentObject.setCity(c.getString(c.getColumnIndex(COLUMN_NAME_CITY)));
                paymentObject.setState(c.getString(c.getColumnIndex(COLUMN_NAME_STATE)));
                // Apart from the id, the zip code is the only field read with getInt, matching its
                // INTEGER column.
                paymentObject.setZipCode(c.getInt(c.getColumnIndex(COLUMN_NAME_ZIP_CODE)));

                // adding to payment list
                paymentList.add(paymentObject);
            } while (c.moveToNext());
        }
        c.close();
        return paymentList;
    }

    /**
     * Reads the row whose _id equals id into a new PaymentObject, which stays empty when no row
     * has that id.
     */
    public PaymentObject getOnePayment(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The int id is concatenated into the SQL text; because _id is the primary key, the query
        // matches at most one row.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        PaymentObject paymentObject = new PaymentObject();
        if (c != null) {
            if (c.moveToFirst()) {
                paymentObject.setId(c.getInt(c.getColumnIndex(COLUMN_NAME_ID)));
                paymentObject.setCardId(c.getString(c.getColumnIndex(COLUMN_NAME_CARD_ID)));
                paymentObject.setCardType(c.getString(c.getColumnIndex(COLUMN_NAME_CARD_TYPE)));
                paymentObject.setExpiryMonth(c.getString(c.getColumnIndex(COLUMN_NAME_EXPIRY_MONTH)));
                paymentObject.setExpiryYear(c.getString(c.getColumnIndex(COLUMN_NAME_EXPIRY_YEAR)));
                paymentObject.setLastFour(c.getString(c.getColumnIndex(COLUMN_NAME_LAST_FOUR)));
                paymentObject.setStreet1Address(c.getString(c.getColumnIndex(COLUMN_NAME_STREET_1)));
                paymentObject.setStreet2Address(c.getString(c.getColumnIndex(COLUMN_NAME_STREET_2)));
                paymentObject.setCity(c.getString(c.getColumnIndex(COLUMN_NAME_CITY)));
                paymentObject.setState(c.getString(c.getColumnIndex(COLUMN_NAME_STATE)));
                paymentObject.setZipCode(c.getInt(c.getColumnIndex(COLUMN_NAME_ZIP_CODE)));
            }

            // The cursor is closed whether or not a row matched.
            c.close();
        }

        return paymentObject;
    }

    /**
     * Overwrites every data column of the row whose _id equals paymentObject.getId(). Returns true
     * only when a row with that id existed and was updated, and false when none matched.
     */
    public boolean updatePayment(PaymentObject paymentObject){
        // get writable database as we want to write data
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COLUMN_NAME_CARD_ID,paymentObject.getCardId());
        values.put(COLUMN_NAME_CARD_TYPE,paymentObject.getCardType());
        values.put(COLUMN_NAME_EXPIRY_MONTH,paymentObject.getExpiryMonth());
        values.put(COLUMN_NAME_EXPIRY_YEAR,paymentObject.getExpiryYear());
        values.put(COLUMN_NAME_LAST_FOUR,paymentObject.getLastFour());
        values.put(COLUMN_NAME_STREET_1,paymentObject.getStreet1Address());
        values.put(COLUMN_NAME_STREET_2,paymentObject.getStreet2Address());
        values.put(COLUMN_NAME_CITY,paymentObject.getCity());
        values.put(COLUMN_NAME_STATE,paymentObject.getState());
        values.put(COLUMN_NAME_ZIP_CODE,paymentObject.getZipCode());

        // updating row
        int result = db.update(TABLE_NAME, values, COLUMN_NAME_ID + " =? ",
                new String[]{String.valueOf(paymentObject.getId())});

        return result > 0;
    }

    /**
     * Returns true when a row with this _id was removed and false when none matched, so deleting
     * the same id twice gives true and then false.
     */
    public boolean deletePayment(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete(TABLE_NAME, COLUMN_NAME_ID + " =? ", new String[]{String.valueOf(id)});
        return result > 0;
    }
}
