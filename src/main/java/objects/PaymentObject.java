/*
 * Holds one saved payment card with its billing address and can be passed between Android
 * components as a Parcelable. Only five string fields cross a Parcel: card id, card type, card
 * number and the two street lines. The id, expiry, last four, city, state and zip come back as
 * null or 0 after a round trip. PaymentListAdapter reads the card type, last four and street
 * lines.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentObject implements Parcelable {
    public static final int VISA_CARD = 0;
    public static final int MASTER_CARD = 1;
    public static final int MAESTRO_CARD = 2;
    /**
     * Android unparcels through this public static field named CREATOR; createFromParcel hands the
     * parcel to the protected constructor.
     */
    public static final Parcelable.Creator<PaymentObject> CREATOR
            = new Parcelable.Creator<PaymentObject>() {
        public PaymentObject createFromParcel(Parcel in) {
            return new PaymentObject(in);
        }

        public PaymentObject[] newArray(int size) {
            return new PaymentObject[size];
        }
    };
    private int _id;
    private String _cardId;
    private String _cardType;
    private String _cardNumber;
    private String _expiryMonth;
    private String _expiryYear;
    private String _lastFour;
    private String _street1Address;
    private String _street2Address;
    private String _city;
    private String _state;
    /**
     * Stored as an int, so it defaults to 0 and is not written to a Parcel.
     */
    private int _zipCode;

    public PaymentObject() {

    }

    /**
     * Sets only the type, number and street lines; the card id and last four stay null.
     */
    public PaymentObject(String cardType, String cardNumber, String street1Address,
                         String street2Address) {
        this._cardType = cardType;
        this._cardNumber = cardNumber;
        this._street1Address = street1Address;
        this._street2Address = street2Address;
    }

    /**
     * Reads must follow the exact order of writeToParcel, since a Parcel carries no field names:
     * card id, type, number, street 1, street 2.
     */
    protected PaymentObject(Parcel in) {
        _cardId = in.readString();
        _cardType = in.readString();
        _cardNumber = in.readString();
        _street1Address = in.readString();
        _street2Address = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any field added here must be read at the same point in the Parcel constructor, or every
        // later field shifts.
        parcel.writeString(_cardId);
        parcel.writeString(_cardType);
        parcel.writeString(_cardNumber);
        parcel.writeString(_street1Address);
        parcel.writeString(_street2Address);
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public String getCardId() {
        return _cardId;
    }

    public void setCardId(String _cardId) {
        this._cardId = _cardId;
    }

    public String getCardType() {
        return _cardType;
    }

    public void setCardType(String _cardType) {
        this._cardType = _cardType;
    }

    public String getCardNumber() {
        return _cardNumber;
    }

    public void setCardNumber(String _cardNumber){
        this._cardNumber = _cardNumber;
    }

    public String getExpiryMonth() {
        return _expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this._expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return _expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this._expiryYear = expiryYear;
    }

    public String getLastFour() {
        return _lastFour;
    }

    public void setLastFour(String lastFour) {
        this._lastFour = lastFour;
    }

    public String getStreet1Address() {
        return _street1Address;
    }

    public void setStreet1Address(String street1Address) {
        this._street1Address = street1Address;
    }

    public String getStreet2Address() {
        return _street2Address;
    }

    public void setStreet2Address(String street2Address) {
        this._street2Address = street2Address;
    }

    public String getCity() {
        return _city;
    }

    public void setCity(String _city) {
        this._city = _city;
    }

    public String getState() {
        return _state;
    }

    public void setState(String _state) {
        this._state = _state;
    }

    public int getZipCode() {
        return _zipCode;
    }

    public void setZipCode(int zipCode) {
        this._zipCode = zipCode;
    }


}
