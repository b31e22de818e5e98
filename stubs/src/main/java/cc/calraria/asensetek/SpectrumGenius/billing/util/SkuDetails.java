// Stand-in for the in-app billing helper's store listing of one item (Google Play billing is a
// service that can't be had here): what Inventory.getSkuDetails returns to PurchaseActivity.
package cc.calraria.asensetek.SpectrumGenius.billing.util;

public class SkuDetails {
    private String mTitle;
    private String mPrice;
    private String mDescription;

    SkuDetails(String title, String price, String description) {
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
