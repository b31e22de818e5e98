/*
 * Lists the in-app products fetched from the billing service and lets the user buy or restore
 * them, which sets the PREF_UNLOCK_PPE flag through S.pref. onCreate prepares the product lists,
 * builds the billing public key from an asset and string resources, shows a progress dialog, and
 * starts IabHelper setup. On success, the inventory query fills titles, prices, descriptions and
 * ownership flags, then reloads the table. A row tap calls purchase, which starts the purchase
 * flow; the result returns through onActivityResult to IabHelper and then to
 * mPurchaseFinishedListener. mHelper is disposed and nulled in onDestroy, and the callbacks check
 * for that.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.calraria.asensetek.SpectrumGenius.billing.util.IabHelper;
import cc.calraria.asensetek.SpectrumGenius.billing.util.IabResult;
import cc.calraria.asensetek.SpectrumGenius.billing.util.Inventory;
import cc.calraria.asensetek.SpectrumGenius.billing.util.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Purchase
 */
public class PurchaseActivity extends BaseActivity
{
    private final String TAG = "PurchaseActivity";
    private final String STR_KEY_FILE_ASSET = "public_key.txt";

    private final String SKU_UNLOCKPPE = "com.asensetek.spectrumgeniusal.unlockppe";

    /**
     * Sizes mIsPremium and mSKU_Item and bounds the inventory loops, while the restore loop uses
     * mSkuList.size(), so it must equal the number of SKUs added to mSkuList.
     */
    private final int SKU_NUMBER = 1;
    /**
     * List position of the purchasable row; taps on any other position do nothing.
     */
    private final int ASTS_CELL = 0;

    private ListView mListView;
    private TableViewAdapter mAdapter;
    private int selectItem;

    /**
     * mSkuList, mMenuItems, mPrice and mDescription are parallel lists: index i in each describes
     * the same product, and a table section number is used as that index.
     */
    private ArrayList<String> mSkuList;
    private ArrayList<String> mMenuItems;
    private ArrayList<String> mPrice;
    private ArrayList<String> mDescription;
    private String[] mSKU_Item;

    /**
     * Filled from the inventory query and set on a successful purchase; the restore button reads
     * it without querying again.
     */
    private boolean[] mIsPremium;
    private String mPayload = "edkd4+l5jUNrn4Ml13";

    private IabHelper mHelper;

    private ProgressDialog hud;
    
    /**
     * @brief Set up the purchase list and start the in-app billing setup.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        
        this.setupBackButton();
        this.setupTitle(getString(R.string.title_activity_purchase));
        setupEditButton();

        mListView = (ListView) findViewById(R.id.purchase_listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewItemClickListener);

        // in-app billing
        mIsPremium = new boolean[SKU_NUMBER];
        mSKU_Item = new String[SKU_NUMBER];
        mSkuList = new ArrayList<String>();
        mMenuItems = new ArrayList<String>();
        mPrice = new ArrayList<String>();
        mDescription = new ArrayList<String>();

        // edit here for add item
        mSkuList.add(SKU_UNLOCKPPE);

        // The asset text is passed through Util.decode with a second value built by
        // Util.xorDecrypt from two string resources, and IabHelper receives the result.
        String base64EncodedPublicKey = loadPublicKey();
        base64EncodedPublicKey = Util.decode(base64EncodedPublicKey, Util.xorDecrypt(getString(R.string.private_key), getString(R.string.seed)));

        // Dismissed in mGotInventoryListener once the inventory query returns.
        hud = ProgressDialog.show(this, null, getResources().getString(R.string.message_processing));// show a waiting dialog
        hud.show();

        try {
            // Setup is asynchronous. Only a successful setup queries the inventory, with true
            // asking for product details for every SKU in mSkuList.
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("my", "Problem setting up In-app Billing: " + result);
                        return;
                    }

                    mHelper.queryInventoryAsync(true, mSkuList, mGotInventoryListener);
                }
            });
        }
        catch(Exception e)
        {
            e.getStackTrace();
        }
    }
    /**
     * Any failure returns before the lists are filled, so the table keeps zero sections and shows
     * no product. A response of 6 is only logged with its own message.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            hud.dismiss();

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                if (result.getResponse() == 6)
                {
                    Log.d(TAG, "No Intenet");
                }
                else
                {
                    Log.d(TAG, "Failed to query inventory: " + result.getResponse());
                }

                return;
            }

            // Appends in SKU order, so index i of the text lists and mIsPremium matches entry i of
            // mSkuList.
            for(int i = 0; i < SKU_NUMBER; i++)
            {
                mMenuItems.add(inventory.getSkuDetails(mSkuList.get(i)).getTitle());    // item title
                mPrice.add(inventory.getSkuDetails(mSkuList.get(i)).getPrice());        // item price
                mDescription.add(inventory.getSkuDetails(mSkuList.get(i)).getDescription());    // item description

                mIsPremium[i] = inventory.hasPurchase(mSkuList.get(i));
            }
            // Rows appear only after this reload, because numberOfSections counts mMenuItems.
            mAdapter.reloadData();
        }
    };

    /**
     * Adds the restore button. For each product whose mIsPremium flag is set, it calls updateView,
     * which relabels and unlocks only a row currently on screen, and counts it. The dialog then
     * reports the count; for example, an owned single product gives the two restore strings joined
     * around 1.
     */
    private void setupEditButton()
    {
        // edit bar button init.
        this.setupRightBarButton(getResources().getString(R.string.title_activity_restore_purchased), 250, new View.OnClickListener() {
            public void onClick(View v) {
                int restoreCount = 0;

                for(int i = 0; i < mSkuList.size(); i++)
                {
                    if(mIsPremium[i] == true)
                    {
                        updateView(i);
                        restoreCount++;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
                String message = getResources().getString(R.string.message_restore_purchased_1) + " " + restoreCount + " " +getResources().getString(R.string.message_restore_purchased_2);
                builder.setTitle(R.string.title_activity_restore_purchased)
                        .setPositiveButton(R.string.ok, null)
                        .setMessage(message);

                builder.show();
            }
        });
    }

    /**
     * Stores a boolean under the given key with a synchronous commit; both callers pass
     * PREF_UNLOCK_PPE and true.
     */
    private void UnlockFunction(String ID, boolean flag)
    {
        SharedPreferences.Editor editor = S.pref.edit();
        editor.putBoolean(ID, flag);
        editor.commit();
    }

    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TableViewCellPosition pos = mAdapter.getCellPositionForPosition(position);

            // With one section per product and one row per section, the list position equals the
            // product index.
            if(position == ASTS_CELL)
            {
                purchase(position);
            }
        }
    };

    /**
     * Nulling mHelper after dispose lets the inventory and purchase callbacks, and purchase, see
     * that billing is gone.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * IabHelper consumes the result of its own purchase flow, launched with request code 10001,
     * and then calls mPurchaseFinishedListener; results it declines go to the base class.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves
            Log.d("my", "onActivityResult handled by IABUtil.2");
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d("my", "onActivityResult handled by IABUtil.");
        }

    }

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed or empty purchase returns at the first check, so nothing is unlocked or shown.
        // Otherwise the purchase's SKU is matched against mSkuList, and a match sets its ownership
        // flag, writes PREF_UNLOCK_PPE, and shows the success toast.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (purchase == null || result.isFailure()) {
                // 出現尚未購買物件, 先直接略過
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            {
                Log.i(TAG, "IabHelper is null");
                return;
            }

            if (result.isFailure())
            {
                Log.e("my", "Error purchasing: " + result);
                Toast.makeText(getApplicationContext(), R.string.message_buy_ast_fail, Toast.LENGTH_LONG).show();
                return;
            }

            for(int i = 0; i < SKU_NUMBER; i++)
            {
                if(purchase.getSku().equals(mSkuList.get(i)))
                {
                    mIsPremium[i] = true;
                    UnlockFunction("PREF_UNLOCK_PPE", true);
                    Toast.makeText(getApplicationContext(), R.string.message_buy_ast_success, Toast.LENGTH_LONG).show();
                    Log.d("my", "Success purchasing:");
                }


            }

        }
    };

    /**
     * Reads the asset in 1024-byte chunks and appends only the bytes read each time; a 1500-byte
     * file, for example, gives 1024 and then 476 bytes. Each chunk is turned into text with the
     * platform default charset, and the buffer is zeroed after use. On IOException the error is
     * logged and whatever was read so far is returned.
     */
    private String loadPublicKey()
    {
        String keyValue = "";
        try
        {
            byte[] buffer = new byte[1024];
            InputStream is = getResources().getAssets().open(STR_KEY_FILE_ASSET);

            int count = 0;
            while ((count = is.read(buffer)) != -1)
            {
                keyValue += new String(Arrays.copyOf(buffer, count));
                Arrays.fill(buffer, (byte)0);
            }
        }
        catch(IOException e)
        {
            Log.i("my", "IOException=" + e.getMessage());
        }

        return keyValue;
    }

    /**
     * Indexes at or past SKU_NUMBER are ignored. A product already owned, by its flag or by the
     * stored PREF_UNLOCK_PPE, only shows a toast. A null mHelper means no flow starts.
     */
    private void purchase(int pos)
    {
        if (pos >= SKU_NUMBER) return;

        // check if item has bought or not.
        if (mIsPremium[pos] == true || S.pref.getBoolean("PREF_UNLOCK_PPE", false) == true)
        {
            Toast.makeText(getApplicationContext(), R.string.message_ast_has_opend, Toast.LENGTH_LONG).show();
            return;
        }

        if (mHelper != null)
            mHelper.launchPurchaseFlow(PurchaseActivity.this, mSkuList.get(pos), 10001, mPurchaseFinishedListener, mPayload);
    }

    /**
     * Updates one row in place instead of reloading the table. The child index is the row index
     * minus the first visible position: with rows 2 to 5 on screen, index 3 is child 1. Rows off
     * screen or without a view return early, before the unlock flag is written.
     */
    private void updateView(int index)
    {
        final int firstListItemPosition = mListView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

        boolean isOkToClose = false;
        if (index < firstListItemPosition || index > lastListItemPosition ) {
            // This means the index is not currently visible
            // so we return here.  The next time the
            // view scrolls onto the screen, getView() will
            // be called automatically, so we don't have to worry
            // about getting any changes done.
            isOkToClose = true;
        }

        final View view = mListView.getChildAt(index - firstListItemPosition);

        if (view == null) {
            // we do the same thing here.  If for some reason the row they
            // are asking us to update is null, then we might as well just bail
            // here.  getView() will get called at a later time.
            isOkToClose = true;
        }

        if (isOkToClose) {
            return;
        }
        final Button btn = (Button)view.findViewById(R.id.cost_btn);
        btn.setText(R.string.label_purchase_state);// 購買後修改成已購買

        // unlock purchased item.
        if (SKU_UNLOCKPPE.equals(mSkuList.get(index)))
            UnlockFunction("PREF_UNLOCK_PPE", true);
    }

    /**
     * Each product is its own section with one row, so pos.section indexes the parallel lists.
     * mMenuItems is assigned in onCreate after the adapter is created, hence the null check, and
     * it stays empty until the inventory arrives.
     */
    private class DataSource extends BaseTableViewDataSource
    {
        @Override public int numberOfSections(TableViewAdapter adapter) {
            return mMenuItems == null ? 0 : mMenuItems.size();
        }
        
        @Override public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            return 1;
        }
        
        @Override public View viewForCellAt(TableViewAdapter adapter, final TableViewCellPosition pos, boolean isSelected, boolean isHighlighted)
        {
            View cell = adapter.purchaseCellViewForPosition(pos);
            TextView titleTextView = (TextView) cell.findViewById(R.id.title_textview);
            TextView descripTextView = (TextView) cell.findViewById(R.id.description_textview);
            TextView descripDetailTextView = (TextView) cell.findViewById(R.id.descriptionDetail_textview);
            Button btn = (Button)cell.findViewById(R.id.cost_btn);

            titleTextView.setText(mMenuItems.get(pos.section));
            descripTextView.setText(R.string.label_purchase_title_description);
            descripDetailTextView.setText(mDescription.get(pos.section));

            // 購買後修改成已購買
            if (mSkuList.get(pos.section).equals(SKU_UNLOCKPPE) && S.pref.getBoolean("PREF_UNLOCK_PPE", false) == true)
                btn.setText(R.string.label_purchase_state);
            else
                btn.setText(mPrice.get(pos.section));

            // pos is final so the listener can capture it. Within a section the row is 0, so the
            // button asks for product index 0, the same product that a row tap at ASTS_CELL buys.
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    purchase(pos.row);

                    return;
                }
            });
            return cell;
        }
        
        
    }
}
