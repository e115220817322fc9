/*
 * Plain data holder for one history row, read by HistoryAdapter through its getters; fields are
 * set through the constructor or the setters, and no value is checked.
 */
package objects;

public class HistoryObject {
    private int _id;
    private String _name;
    private String _cardNumber;
    private String _dateString;
    private String _imageURL;
    private String _chargedAmount;
    private String _technicianId;
    /**
     * HistoryAdapter fills star k when the rating is at least k, so a rating of 4.9 shows four
     * filled stars.
     */
    private float _rating;

    /**
     * Leaves every field at its default: 0 for the id, 0.0 for the rating and null for each
     * string.
     */
    public HistoryObject() {

    }

    /**
     * Sets every field except the technician id, which stays null until setTechnicianId is called;
     * HistoryAdapter builds the avatar URL from it.
     */
    public HistoryObject(int id, String name, String cardNumber, String dateString, String imageUrl, String chargedAmount, float rating) {
        this._id = id;
        this._name = name;
        this._cardNumber = cardNumber;
        this._dateString = dateString;
        this._imageURL = imageUrl;
        this._chargedAmount = chargedAmount;
        this._rating = rating;
    }

    public float getRating() {
        return _rating;
    }

    public void setRating(float _rating) {
        this._rating = _rating;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public String getCardNumber() {
        return _cardNumber;
    }

    public void setCardNumber(String _cardNumber) {
        this._cardNumber = _cardNumber;
    }

    public String getDateString() {
        return _dateString;
    }

    public void setDateString(String _dateString) {
        this._dateString = _dateString;
    }

    public String getImageURL() {
        return _imageURL;
    }

    public void setImageURL(String _imageURL) {
        this._imageURL = _imageURL;
    }

    public String getChargedAmount() {
        return _chargedAmount;
    }

    public void setChargedAmount(String _chargedAmount) {
        this._chargedAmount = _chargedAmount;
    }

    public String getTechnicianId() {
        return _technicianId;
    }

    public void setTechnicianId(String _technicianId) {
        this._technicianId = _technicianId;
    }

}
