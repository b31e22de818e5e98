// Stand-in for the in-app billing helper's record of a bought item (Google Play billing is a
// service that can't be had here).
package cc.calraria.asensetek.SpectrumGenius.billing.util;

public class Purchase {
    private String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
