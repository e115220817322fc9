/*
 * Keeps the app's session, profile, card and service-request state in one private
 * SharedPreferences file, with one key per value. The constructor opens the file and creates a
 * single Editor that every setter reuses. Each setter stages one value and commits it at once, so
 * every write is synchronous and persisted on its own. Getters read straight from the preferences
 * and fall back to a default when the key is absent. LatLng and Address values are stored as small
 * JSON strings and parsed back on read, and null is used both to clear such a key and to report a
 * missing or unreadable value.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceManager {

    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * MODE_PRIVATE limits the preferences file to this app.
     */
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * PREF_NAME selects the file. The key strings below, not the constant names, are what is
     * stored on disk, so changing one of these strings leaves the value already saved under the
     * old key unreachable.
     */
    private static final String PREF_NAME = "jaguar";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String CUSTOMER_ID = "customerId";
    private static final String TOKEN = "token";
    private static final String FIREBASE_TOKEN = "firebaseToken";
    private static final String STRIPE_TOKEN = "stripeToken";
    private static final String EXPIRES_IN = "expires";
    private static final String IS_REGISTERED = "isRegistered";
    private static final String IS_CARD_ADDED = "isCardAdded";
    private static final String IS_PROFILE_IMAGE_SET = "isProfileImageSet";
    private static final String CUSTOMER_FIRST_NAME = "name";
    private static final String CUSTOMER_LAST_NAME = "lastName";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String FORMATTED_ADDRESS = "formattedAddress";
    private static final String EMAIL_ADDRESS = "emailAddress";
    private static final String CARD_LAST4 = "last4";
    private static final String CARD_TYPE = "cardType";
    private static final String REQUEST_START_TIME = "requestStartTime";
    private static final String REQUEST_ID = "requestId";
    private static final String TECHNICIAN_ID = "technicianId";
    private static final String TECHNICIAN_LATLNG = "technicianLatLng";
    private static final String REQUEST_STATUS = "requestStatus";
    private static final String SERVING_LATLNG = "servingLatLng";
    private static final String SERVING_ADDRESS = "servingAddress";
    private static final String LAST_USED_ADDRESS = "lastUsedAddress";
    private static final String CUSTOMER_TIMEOUT = "customerTimeOut";
    private static final String SHARE_TEXT = "shareTtext";
    private static final String MAX_CUSTOMER_TIMEOUT = "maxCustomerTimeOut";


    public PreferenceManager(Context context) {
        this.mContext = context;
        mPreferences = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // This one Editor is shared by every setter; each commit writes whatever it has staged at
        // that moment.
        mEditor = mPreferences.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        mEditor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        mEditor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install that has never stored this key counts as a first
        // launch until setFirstTimeLaunch(false) is called.
        return mPreferences.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setCustomerId(String customerId) {
        mEditor.putString(CUSTOMER_ID, customerId);
        mEditor.commit();
    }

    /**
     * Like most string getters here, returns null when the value was never set.
     */
    public String getCustomerId() {
        return mPreferences.getString(CUSTOMER_ID, null);
    }

    public void setToken(String token) {
        mEditor.putString(TOKEN, token);
        mEditor.commit();
    }

    public String getToken() {
        return mPreferences.getString(TOKEN, null);
    }

    public void setFirebaseToken(String token) {
        mEditor.putString(FIREBASE_TOKEN, token);
        mEditor.commit();
    }

    public String getFirebaseToken() {
        return mPreferences.getString(FIREBASE_TOKEN, null);
    }

    public void setStripeToken(String token) {
        mEditor.putString(STRIPE_TOKEN, token);
        mEditor.commit();
    }

    public String getStripeToken() {
        return mPreferences.getString(STRIPE_TOKEN, null);
    }

    public void setExpiresIn(long expiresIn) {
        mEditor.putLong(EXPIRES_IN, expiresIn);
        mEditor.commit();
    }

    /**
     * Returns 0 when no expiry was ever stored.
     */
    public long getExpiresIn() {
        return mPreferences.getLong(EXPIRES_IN, 0);
    }

    public void setIsRegistered(boolean isRegistered) {
        mEditor.putBoolean(IS_REGISTERED, isRegistered);
        mEditor.commit();
    }

    public boolean getIsRegistered() {
        return mPreferences.getBoolean(IS_REGISTERED, false);
    }

    public void setIsCardAdded(boolean isCardAdded) {
        mEditor.putBoolean(IS_CARD_ADDED, isCardAdded);
        mEditor.commit();
    }

    public boolean getIsCardAdded() {
        return mPreferences.getBoolean(IS_CARD_ADDED, false);
    }

    public void setIsProfileImageSet(boolean isProfileImageSet) {
        mEditor.putBoolean(IS_PROFILE_IMAGE_SET, isProfileImageSet);
        mEditor.commit();
    }

    public boolean getIsProfileImageSet() {
        return mPreferences.getBoolean(IS_PROFILE_IMAGE_SET, false);
    }

    public void setFirstName(String firstName) {
        mEditor.putString(CUSTOMER_FIRST_NAME, firstName);
        mEditor.commit();
    }

    public void setLastName(String lastName) {
        mEditor.putString(CUSTOMER_LAST_NAME, lastName);
        mEditor.commit();
    }

    public String getFirstName() {
        return mPreferences.getString(CUSTOMER_FIRST_NAME, null);
    }

    public String getLastName() {
        return mPreferences.getString(CUSTOMER_LAST_NAME, null);
    }

    public void setMobileNumber(String phoneNumber) {
        mEditor.putString(PHONE_NUMBER, phoneNumber);
        mEditor.commit();
    }

    public String getMobileNumber() {
        return mPreferences.getString(PHONE_NUMBER, null);
    }

    public void setAddress(String address) {
        mEditor.putString(FORMATTED_ADDRESS, address);
        mEditor.commit();
    }

    public String getAddress() {
        return mPreferences.getString(FORMATTED_ADDRESS, null);
    }

    public void setEmailAddress(String emailAddress) {
        mEditor.putString(EMAIL_ADDRESS, emailAddress);
        mEditor.commit();
    }

    public String getEmailAddress() {
        return mPreferences.getString(EMAIL_ADDRESS, null);
    }

    public void setCardLast4(String last4) {
        mEditor.putString(CARD_LAST4, last4);
        mEditor.commit();
    }

    public String getCardLast4() {
        return mPreferences.getString(CARD_LAST4, null);
    }

    public void setCardType(String cardType) {
        mEditor.putString(CARD_TYPE, cardType);
        mEditor.commit();
    }

    public String getCardType() {
        // Falls back to the generic label "Card" rather than null when no card type has been
        // saved.
        return mPreferences.getString(CARD_TYPE, "Card");
    }

    public void setRequestStartTime(long requestStartTime) {
        mEditor.putLong(REQUEST_START_TIME, requestStartTime);
        mEditor.commit();
    }

    public long getRequestStartTime() {
        return mPreferences.getLong(REQUEST_START_TIME, 0);
    }

    public void setRequestId(String requestId) {
        mEditor.putString(REQUEST_ID, requestId);
        mEditor.commit();
    }

    public String getRequestId() {
        return mPreferences.getString(REQUEST_ID, null);
    }

    public void setTechnicianId(String technicianId) {
        mEditor.putString(TECHNICIAN_ID, technicianId);
        mEditor.commit();
    }

    public String getTechnicianId() {
        return mPreferences.getString(TECHNICIAN_ID, null);
    }

    /**
     * A null location is written with putString(key, null), which SharedPreferences treats as
     * removing the key, so the getter then returns null. Otherwise the point is stored as JSON:
     * LatLng(12.5, -3.25) becomes {"lat":12.5,"lng":-3.25}.
     */
    public void setTechnicianLatlng(LatLng technicianLatlng) {
        if (technicianLatlng == null) {
            mEditor.putString(TECHNICIAN_LATLNG, null);
            mEditor.commit();
        } else {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("lat", technicianLatlng.latitude);
                jObj.put("lng", technicianLatlng.longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mEditor.putString(TECHNICIAN_LATLNG, jObj.toString());
            mEditor.commit();
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored string is not JSON with numeric
     * lat and lng, because the JSONException leaves the variable at its initial null.
     */
    public LatLng getTechnicianLatlng() {
        LatLng technicianLatlng = null;
        String jsonString = mPreferences.getString(TECHNICIAN_LATLNG, null);
        if (jsonString == null) {
            technicianLatlng = null;
        } else {
            try {
                JSONObject jObj = new JSONObject(jsonString);
                technicianLatlng = new LatLng(jObj.getDouble("lat"), jObj.getDouble("lng"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return technicianLatlng;
    }

    public void setRequestStatus(String requestStatus) {
        mEditor.putString(REQUEST_STATUS, requestStatus);
        mEditor.commit();
    }

    public String getRequestStatus() {
        return mPreferences.getString(REQUEST_STATUS, null);
    }

    /**
     * Uses the same JSON encoding and null handling as setTechnicianLatlng, under its own key.
     */
    public void setServingLatlng(LatLng servingLatlng) {
        if (servingLatlng == null) {
            mEditor.putString(SERVING_LATLNG, null);
            mEditor.commit();
        } else {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("lat", servingLatlng.latitude);
                jObj.put("lng", servingLatlng.longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mEditor.putString(SERVING_LATLNG, jObj.toString());
            mEditor.commit();
        }
    }

    /**
     * Mirrors getTechnicianLatlng: it returns null when the key is absent or cannot be parsed.
     */
    public LatLng getServingLatlng() {
        LatLng servingLatlng = null;
        String jsonString = mPreferences.getString(SERVING_LATLNG, null);
        if (jsonString == null) {
            servingLatlng = null;
        } else {
            try {
                JSONObject jObj = new JSONObject(jsonString);
                servingLatlng = new LatLng(jObj.getDouble("lat"), jObj.getDouble("lng"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return servingLatlng;
    }

    /**
     * Keeps only the first address line, locality, admin area and postal code, and drops every
     * other Address field. When one of these four is null, JSONObject.put removes that key, so the
     * saved JSON lacks it.
     */
    public void setServingAddress(Address servingAddress) {
        if (servingAddress == null) {
            mEditor.putString(SERVING_ADDRESS, null);
            mEditor.commit();
        } else {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("addressLine", servingAddress.getAddressLine(0));
                jObj.put("locality", servingAddress.getLocality());
                jObj.put("adminArea", servingAddress.getAdminArea());
                jObj.put("zip", servingAddress.getPostalCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mEditor.putString(SERVING_ADDRESS, jObj.toString());
            mEditor.commit();
        }
    }

    /**
     * Rebuilds an Address with a null locale from the four saved fields. getString throws when a
     * key is missing, so an address saved with any null field comes back as null rather than
     * partly filled.
     */
    public Address getServingAddress() {
        Address servingAddress = null;
        String jsonString = mPreferences.getString(SERVING_ADDRESS, null);
        if (jsonString == null) {
            servingAddress = null;
        } else {
            try {
                JSONObject jObj = new JSONObject(jsonString);
                servingAddress = new Address(null);
                servingAddress.setAddressLine(0, jObj.getString("addressLine"));
                servingAddress.setLocality(jObj.getString("locality"));
                servingAddress.setAdminArea(jObj.getString("adminArea"));
                servingAddress.setPostalCode(jObj.getString("zip"));
            } catch (JSONException e) {
                e.printStackTrace();
                // The Address may already be partly populated when getString throws, so it is
                // reset to keep the all-or-nothing result.
                servingAddress = null;
            }
        }
        return servingAddress;
    }

    public void setLastUsedAddress(String lastUsedAddress) {
        mEditor.putString(LAST_USED_ADDRESS, lastUsedAddress);
        mEditor.commit();
    }

    public String getLastUsedAddress() {
        return mPreferences.getString(LAST_USED_ADDRESS, null);
    }

    public void setCustomerTimeOut(long timeOut) {
        mEditor.putLong(CUSTOMER_TIMEOUT, timeOut);
        mEditor.commit();
    }

    public long getCustomerTimeOut() {
        // A result of -1 means no timeout has been stored, which is distinct from a stored value
        // of 0.
        return mPreferences.getLong(CUSTOMER_TIMEOUT, -1);
    }

    /**
     * Stored with putInt while the customer timeout uses putLong. Reading this key with getLong
     * would throw a ClassCastException, so both sides must keep using int.
     */
    public void setMaxCustomerTimeOut(int timeOut) {
        mEditor.putInt(MAX_CUSTOMER_TIMEOUT, timeOut);
        mEditor.commit();
    }

    public int getMaxCustomerTimeOut() {
        return mPreferences.getInt(MAX_CUSTOMER_TIMEOUT, -1);
    }

    public void setShareText(String shareText) {
        mEditor.putString(SHARE_TEXT, shareText);
        mEditor.commit();
    }

    public String getShareText() {
        // Unlike the other string getters, falls back to "" rather than null when nothing is
        // saved.
        return mPreferences.getString(SHARE_TEXT, "");
    }
}
