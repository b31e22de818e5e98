/*
 * Serves as the base for the app's screens and provides four things. It sets up a custom action
 * bar with title and left/right button helpers. It shows an alert when a meter disconnect
 * broadcast arrives while the screen is in the foreground. A subclass can also opt into
 * auto-connecting when meters are discovered. mShouldPerformAutoConnect must be true by the time
 * this onCreate runs, since the discovery receiver is registered only there; it is unregistered in
 * onDestroy. The disconnect receiver is registered in onResume and unregistered in onPause, so
 * only the visible screen reacts. After a successful connect from the listing dialog, the meter
 * name is stored as the preferred meter and the onConnected hook runs.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.CompletionHandler;
import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;

public class BaseActivity extends Activity {

    public static final float DEFAULT_VALUE = -999f;

    private static final String TAG = "BaseActivity";
    /**
     * Gives the anonymous listener and receiver classes a direct reference to the activity for use
     * as a Context and for calling its methods.
     */
    protected BaseActivity self = this;

    /**
     * True only between onResume and onPause.
     */
    private boolean mIsVisible;
    protected Handler mHandler;

    /**
     * Keeps the last meter listing so a later discovery broadcast replaces it instead of stacking
     * a second dialog.
     */
    private AlertDialog mDeviceListingDialog = null;
    protected boolean mShouldPerformAutoConnect = false;

    /**
     * Reacts only when the broadcast's "clientDisconnect" extra is false. It then always removes
     * the meter at index 0, and shows a warning only when "isConnecting" is also false. The
     * broadcast must carry extras, because the bundle is read without a null check.
     */
    BroadcastReceiver meterDisconnectedHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (!bundle.getBoolean("clientDisconnect")) {
                if (!bundle.getBoolean("isConnecting")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setTitle(R.string.label_warning);
                    builder.setMessage(R.string.msg_bluetooth_connection_error);
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the warning sends NOTIF_MANAGER_METERS_DISCONNECT
                                    // so other listeners can act on the disconnect.
                                    Intent intent = new Intent("NOTIF_MANAGER_METERS_DISCONNECT");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            });
                    builder.show();
                }
                // Runs whether or not the warning was shown, so a connection dropped while still
                // connecting also removes the meter.
                S.meterManager.removeMeterAt(0);
            }
        }
    };

    private BroadcastReceiver mMeterDiscovered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("yc", "Got message");
            // Discovery updates are ignored while the manager's mIsSetting flag is true.
            if (S.meterManager.mIsSetting) {
                return;
            }

            // Connect to the preferred meter if it was discovered;
            // otherwise show the listing of discovered meters.
            String preferredMeterName = S.pref.getString("PREF_PREFERRED_METER_NAME", "");
            SpectrumMeter meterToConnect = null;
            // With no stored preferred name, the search is skipped and the listing dialog is
            // always shown.
            if (preferredMeterName.length() != 0) {
                int deviceCount = S.meterManager.getDiscoveredMetersCount();
                // The first discovered meter whose name equals the stored name is chosen; any
                // later meters with the same name are ignored.
                for (int i = 0; i < deviceCount; i++) {
                    SpectrumMeter meter = S.meterManager.getMeterAt(i);
                    if (meter.getName().equals(preferredMeterName)) {
                        meterToConnect = meter;
                        break;
                    }
                }
            }
            if (meterToConnect == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setTitle(R.string.lbl_choose_meter);

                // List the names of the discovered meters
                ArrayList<String> items = new ArrayList<String>();

                // Items are added in index order, so the tapped position `which` maps straight
                // back through getMeterAt(which).
                for (int i = 0; i < S.meterManager.getDiscoveredMetersCount(); i++) {
                    items.add(S.meterManager.getMeterAt(i).getName());
                }
                builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final SpectrumMeter meter = S.meterManager.getMeterAt(which);
                        String msg = getString(R.string.message_connecting);
                        final ProgressDialog dialog2 = ProgressDialog.show(self, null, msg);
                        dialog2.show();

                        // Scanning stops before the connect call, so no new discovery broadcast
                        // arrives while connecting.
                        S.meterManager.stopScanning();
                        meter.connect(mHandler, new CompletionHandler<Void>() {
                            @Override
                            public void onComplete(Void result, ErrCode code) {
                                dialog2.hide();

                                if (code != ErrCode.None) {
                                    String message = self.getString(R.string.error_failed_to_connect_lp);
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // Save the preferred meter
                                    SharedPreferences.Editor editor = S.pref.edit();
                                    // Storing the name means the next discovery broadcast can
                                    // connect to this meter automatically. commit writes
                                    // synchronously.
                                    editor.putString("PREF_PREFERRED_METER_NAME", meter.getName());
                                    editor.commit();

                                    String message = self.getString(R.string.fmt_connected_to_device, meter.getName());
                                    Toast.makeText(self, message, Toast.LENGTH_SHORT).show();

                                    // The subclass hook runs only after a successful pick from the
                                    // list; the automatic-connect branch below does not call it.
                                    onConnected();
                                }
                            }

                            @Override
                            public void onError(ErrCode code) {

                            }
                        });
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Closes a still-open earlier listing before showing the rebuilt one.
                if (mDeviceListingDialog != null && mDeviceListingDialog.isShowing()) {
                    mDeviceListingDialog.dismiss();
                    mDeviceListingDialog = null;
                }
                mDeviceListingDialog = builder.show();
            }
            else {
                String msg = getString(R.string.message_connecting);
                final ProgressDialog dialog = ProgressDialog.show(self, null, msg);
                dialog.show();

                S.meterManager.stopScanning();
                // A final copy lets the callback refer to the meter, since meterToConnect is
                // reassigned and cannot be captured.
                final SpectrumMeter pinnedMeter = meterToConnect;
                meterToConnect.connect(mHandler, new CompletionHandler<Void>() {
                    @Override
                    public void onComplete(Void result, ErrCode code) {
                        dialog.hide();
                        if (code != ErrCode.None) {
                            String message = self.getString(R.string.error_failed_to_connect_lp);
                            Toast.makeText(self, message, Toast.LENGTH_SHORT).show();

                            // After a failed automatic connect, the meter that was tried is
                            // removed from the list.
                            SpectrumMeterManager.mMeters.remove(pinnedMeter);
                        }
                        else {
                            // No preference is written here, because this meter was found by the
                            // stored name in the first place.
                            String message = self.getString(R.string.fmt_connected_to_device, pinnedMeter.getName());
                            Toast.makeText(self, message, Toast.LENGTH_SHORT).show();

                        }
                    }

                    @Override
                    public void onError(ErrCode code) {

                    }
                });
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        // Installs the custom action bar layout. Every bar-button and title helper below looks up
        // views in it, so they work only after this onCreate.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.ab_with_title);

        Log.d("yc", "Register Meter");
        // Auto-connect is opt-in and read only once, at creation.
        if (mShouldPerformAutoConnect) {
            // Subscribe for meter-discovered message
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mMeterDiscovered, new IntentFilter("NOTIF_MANAGER_METERS_UPDATED"));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMeterDiscovered);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisible = true;

        // Registering per resume and unregistering in onPause means only the foreground screen
        // shows the disconnect alert and removes the meter.
        IntentFilter messageFilter = new IntentFilter("NOTIF_METER_DISCONNECTED");
        LocalBroadcastManager.getInstance(self).registerReceiver(meterDisconnectedHandler, messageFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisible = false;
        LocalBroadcastManager.getInstance(self).unregisterReceiver(meterDisconnectedHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any selected item sends its id to MainActivity as "invokeSubFunctionImmediately".
        // FLAG_ACTIVITY_CLEAR_TOP first pops the screens above an existing MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("invokeSubFunctionImmediately", id);
        startActivity(intent);
        return true;
    }

    protected boolean getIsVisible() {
        return this.mIsVisible;
    }

    protected void goneLeftBarButton() {
        TextView leftButton = (TextView) getActionBar().getCustomView().findViewById(R.id.left_button);
        leftButton.setVisibility(View.GONE);
    }

    protected void visibleLeftBarButton() {
        TextView leftButton = (TextView) getActionBar().getCustomView().findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
    }

    protected void setupLeftBarButton(int drawableId, View.OnClickListener onClickListener) {
        TextView leftButton = (TextView) getActionBar().getCustomView().findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(drawableId);
        leftButton.setOnClickListener(onClickListener);
    }

    /**
     * width is assigned to the layout params as-is, so it is in pixels; pixelsFromDp converts dp
     * values.
     */
    protected void setupRightBarButton(String string, int width, View.OnClickListener onClickListener) {
        TextView rightButton = (TextView) getActionBar().getCustomView().findViewById(R.id.right_button);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        layoutParams.width = width;
        rightButton.setLayoutParams(layoutParams);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(string);
        rightButton.setBackgroundResource(R.drawable.btn_tool);
        rightButton.setOnClickListener(onClickListener);
    }

    protected void setupRightBarButton(int drawableId, View.OnClickListener onClickListener) {
        TextView rightButton = (TextView) getActionBar().getCustomView().findViewById(R.id.right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(drawableId);
        rightButton.setOnClickListener(onClickListener);
    }

    /**
     * Changes only the background; the button's visibility and click listener stay as they were.
     */
    protected void setupRightBarButton(int drawableId) {
        TextView rightButton = (TextView) getActionBar().getCustomView().findViewById(R.id.right_button);
        rightButton.setBackgroundResource(drawableId);
    }

    protected void setupTitle(String title) {
        TextView titleTextView = (TextView) getActionBar().getCustomView().findViewById(R.id.title_textview);
        titleTextView.setText(title);
    }

    protected void setupBackButton() {
        setupLeftBarButton(R.drawable.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed so a subclass override, such as one adding an exit
                // animation, still applies.
                self.onBackPressed();
            }
        });
    }

    protected void setupHomeButton() {
        setupRightBarButton(R.drawable.home, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(self, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity, removing every screen above
                    // it from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
            }
        });
    }

    /**
     * Maps an ErrCode string to a warning message; Saturated and LightLevelOverSpec share one
     * message. Any other code, including None, returns without showing anything. The dialog is
     * built on the passed context, while the button text comes from this activity.
     */
    protected void showMessage(Context context, String message) {
        int messageRes = 0;
        if (message.equals(SpectrumMeter.ErrCode.MeasureTooLower.toString())) {
            messageRes = R.string.error_measure_too_lower;
        }
        else if (message.equals(SpectrumMeter.ErrCode.BackgroundOverMeasure.toString())) {
            messageRes = R.string.error_backgroud_over_measure ;
        }
        else if (message.equals(SpectrumMeter.ErrCode.Saturated.toString()) ||
                message.equals(SpectrumMeter.ErrCode.LightLevelOverSpec.toString())) {
            messageRes = R.string.error_saturation;
        }
        else {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_warning);
        builder.setMessage(messageRes);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();

    }

    public static int pixelsFromDp(int dp) {
        float d = SpectrumGeniusApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest for positive values. For example, 10 dp
        // at density 1.5 gives 15.5 and then 15, and at density 2.625 gives 26.75 and then 26.
        return (int)(dp * d + 0.5f);
    }

    public boolean isGoogleApp() {
        boolean goodgle = false;
        // True when the flavor string resource's value occurs within the literal "google", not
        // only when it equals it.
        goodgle = "google".contains(getString(R.string.product_flavor_google));
        return goodgle;
    }

    /**
     * Empty hook for subclasses. It is called after a meter chosen from the listing connects
     * successfully.
     */
    protected void onConnected() {

    }
}
