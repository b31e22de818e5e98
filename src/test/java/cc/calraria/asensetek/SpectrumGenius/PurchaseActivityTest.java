package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cc.calraria.asensetek.SpectrumGenius.billing.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String SKU_UNLOCKPPE = "com.asensetek.spectrumgeniusal.unlockppe";

    @Test
    public void itemIsListedAndPurchaseEndsUnpaidUntilBought() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.purchase_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(SKU_UNLOCKPPE, ((TextView) row.findViewById(R.id.title_textview)).getText().toString());

        row.findViewById(R.id.cost_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(S.pref.getBoolean("PREF_UNLOCK_PPE", false));

        IabHelper.markPurchased(SKU_UNLOCKPPE);
        row.findViewById(R.id.cost_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(S.pref.getBoolean("PREF_UNLOCK_PPE", false));
    }
}
