/*
 * Drives PurchaseActivity under Robolectric and checks the PREF_UNLOCK_PPE flag read from S.pref,
 * first after buying and then after restoring the one listed product. IabHelper.markPurchased
 * turns the helper's answer from unpaid to paid. NAME_ASCENDING runs "itemIs..." before
 * "restore..." because i sorts before r.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cc.calraria.asensetek.SpectrumGenius.billing.util.IabHelper;

// The test-marked purchase stays marked for the JVM: the unpaid case must run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String SKU_UNLOCKPPE = "com.asensetek.spectrumgeniusal.unlockppe";

    @Test
    public void itemIsListedAndPurchaseEndsUnpaidUntilBought() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Runs the work queued on the main looper during setup, so the list is filled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.purchase_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(SKU_UNLOCKPPE, ((TextView) row.findViewById(R.id.title_textview)).getText().toString());

        // Before markPurchased the purchase ends unpaid, so the flag must still be false
        // afterwards.
        row.findViewById(R.id.cost_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(S.pref.getBoolean("PREF_UNLOCK_PPE", false));

        IabHelper.markPurchased(SKU_UNLOCKPPE);
        row.findViewById(R.id.cost_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(S.pref.getBoolean("PREF_UNLOCK_PPE", false));
    }

    @Test
    public void restoreUnlocksAnItemBoughtBefore() {
        IabHelper.markPurchased(SKU_UNLOCKPPE);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Marking the item does not unlock it when the screen opens; only the restore button below
        // sets the flag.
        assertFalse(S.pref.getBoolean("PREF_UNLOCK_PPE", false));

        // The right button of the custom action bar starts the restore.
        activity.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(S.pref.getBoolean("PREF_UNLOCK_PPE", false));
        // The spaces in " 1 " make 1 match only as its own word, so a message containing 10 or 21
        // would not pass.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" 1 "));
    }
}
