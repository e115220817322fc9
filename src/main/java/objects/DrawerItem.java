package objects;

/**
 * This is an object class for each list item
 *
 */
public class DrawerItem {

    /**
     * Type, title and drawable resource id for one drawer row. CustomDrawerAdapter sets the row
     * icon only when the type is 1.
     */
    private int _itemType;
    private String _itemTitle;
    private int _itemResource;

    public DrawerItem(int type, String title, int resource) {
        this._itemType = type;
        this._itemTitle = title;
        this._itemResource = resource;
    }

    /**
     * sets the item type
     */
    public void setItemType(int type) {
        _itemType = type;
    }

    /**
     * get item type
     *
     * @return item type
     */
    public int getItemType() {
        return (this._itemType);
    }

    /**
     * Stores the drawable resource id that CustomDrawerAdapter sets on the row icon.
     */
    public void setItemResource(int resource) {
        _itemResource = resource;
    }

    /**
     * @return resource id
     */
    public int getItemResource() {
        return (this._itemResource);
    }

    public void setItemTitle(String title) {
        _itemTitle = title;
    }

    public String getItemTitle() {
        return (this._itemTitle);
    }
}
