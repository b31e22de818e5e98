/*
 * Lets the user switch background-spectrum subtraction on the connected meter on or off, then take
 * a measurement and open a result screen. The incoming intent supplies the measurement mode and
 * the selected parameters. onCreate resets the meter's subtraction data so the screen opens with
 * mShouldSubtractBacklight false and the meter in the same state; each tap of the toggle then
 * either captures a background or clears it. Error-code strings from the meter callbacks collect
 * in mErrorList and travel with the measurement as the "errorCode" extra. In "daily" mode the
 * result screen is started for a result with request code 2, and its return finishes this screen
 * too.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.CompletionHandler;
import cc.calraria.asensetek.SpectrumGenius.SpectrumMeter.ErrCode;

public class BacklightSubtractionActivity extends BaseActivity {
    private static final String TAG = "BacklightSubtractionActivity";
    /**
     * The code checks three values: "single", "multiple" and "daily". Any other value leaves the
     * title unset and sends measurements to SingleResultActivity.
     */
    private String mMeasurementMode = null;
    private ArrayList<String> mParameterKeys;
    private Handler mHandler;
    /**
     * Holds ErrCode strings from the meter callbacks. It is cleared at the start of each
     * measurement and handed to the result screen.
     */
    private ArrayList<String> mErrorList;
    /**
     * Mirrors the on/off state of the subtraction toggle. It must stay in step with the meter's
     * background flag, which is set from it on every tap.
     */
    private boolean mShouldSubtractBacklight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backlight_subtraction);
        setupBackButton();
        setupHomeButton();
        mErrorList = new ArrayList<String>();
        mHandler = new Handler();

        Bundle extras = getIntent().getExtras();
        // The extras bundle and its "measurementMode" value are used without a null check, so a
        // caller must always supply them.
        mMeasurementMode = extras.getString("measurementMode");
        mParameterKeys = extras.getStringArrayList("selectedParameters");
        if (mMeasurementMode.equals("single")) {
            setupTitle(getString(R.string.title_activity_single));
        }
        else if (mMeasurementMode.equals("multiple")) {
            setupTitle(getString(R.string.title_activity_multiple));
        }
        // Daily PAR
        else if (mMeasurementMode.equals("daily")) {
            // Daily mode titles the screen with the current book's name instead of a fixed string.
            setupTitle(S.currentBook.getName());
        }

        mShouldSubtractBacklight = false;

        SpectrumMeter meter = S.meterManager.currentMeter();
        if (meter != null) {
            // Clearing here matches the false toggle state set just above. With no meter
            // connected, nothing is reset, and the toggle itself refuses to act.
            meter.resetBacklightSubtractionData();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.stationary,
                R.anim.slide_out_to_right);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    public void toggleBacklightSubtractionClicked(View v) {

        SpectrumMeter meter = S.meterManager.currentMeter();

        if (meter == null) {
            Toast.makeText(this, R.string.error_dongle_not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        
        // The flag is flipped and passed to the meter before the background capture starts. The
        // meter is therefore marked as having a background even if that capture later fails.
        mShouldSubtractBacklight = !mShouldSubtractBacklight;
        meter.setHasBackgroundSpectrum(mShouldSubtractBacklight);
        ImageView mainButton = (ImageView) findViewById(R.id.main_button_imageview);
        if (mShouldSubtractBacklight) {
            //measure backlight
            int integrationTime = S.pref.getInt("PREF_INTEGRATION_TIME", 0);
            // With auto integration on, the stored time is replaced by 0. For example, a stored
            // 100 with auto true sends 0; a missing stored value also gives 0.
            boolean shouldUseAutoIntegrationTime = S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true);

            if (shouldUseAutoIntegrationTime) {
                integrationTime = 0;
            }

            // Show message
            final ProgressDialog dialog = ProgressDialog.show(this, null,
                    getResources().getString(R.string.message_processing));
            dialog.show();

            boolean shouldUseSlowMode = S.pref.getBoolean("PREF_SLOW_MODE", false);

            // On error the dialog is closed and the error code is only queued in mErrorList. No
            // message is shown, and the toggle stays on; the same when the recording fails.
            meter.backlightSubtract(mHandler, integrationTime, shouldUseSlowMode, new CompletionHandler<Void>() {
                @Override
                public void onComplete(Void c, ErrCode err) {
                    dialog.dismiss();
                    if (err != ErrCode.None) {
                        return;
                    }
                    new AlertDialog.Builder(self)
                            .setTitle(R.string.label_subtract_backlight)
                            .setMessage(R.string.message_backlight_subtracted)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }

                @Override
                public void onError(ErrCode err) {
                    dialog.dismiss();
                    mErrorList.add(err.toString());
                }
            });
        }
        else {
            // Turning the toggle off discards the captured background right away; no dialog or
            // meter callback is involved.
            meter.resetBacklightSubtractionData();
        }
    }


    /**
     * Only checks for a meter before delegating. measureSingleResult repeats the check because it
     * can also be reached on its own.
     */
    public void takeMeasurementClicked(View v) {
        SpectrumMeter meter = S.meterManager.currentMeter();

        if (meter == null) {
            Toast.makeText(BacklightSubtractionActivity.this, R.string.error_dongle_not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        measureSingleResult();
    }


    private void measureSingleResult() {
        // Starts each run with an empty list, so the result screen sees only this measurement's
        // codes.
        mErrorList.clear();
        SpectrumMeter meter = S.meterManager.currentMeter();
        if (meter == null) {
            Toast.makeText(BacklightSubtractionActivity.this, R.string.error_dongle_not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        int integrationTime = S.pref.getInt("PREF_INTEGRATION_TIME", 0);
        boolean shouldUseAutoIntegrationTime = S.pref.getBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", true);

        if (shouldUseAutoIntegrationTime) {
            integrationTime = 0;
        }

        // Show message
        final ProgressDialog dialog = ProgressDialog.show(this, null,
                getResources().getString(R.string.message_measuring));
        dialog.show();

        boolean shouldUseSlowMode = S.pref.getBoolean("PREF_SLOW_MODE", false);
        // Temperature compensation follows PREF_HAS_TEMP_HUM. The fifth argument is always false
        // here.
        boolean shouldCompensateTemp = S.pref.getBoolean("PREF_HAS_TEMP_HUM", false);

        meter.takeMeasurement(mHandler, integrationTime, shouldUseSlowMode, shouldCompensateTemp, false,
                new CompletionHandler<Measurement>() {
                    @Override
                    public void onComplete(Measurement m, ErrCode err) {

                        // Appended on every completion, including success, so a successful run
                        // passes a list holding ErrCode.None's string.
                        mErrorList.add(err.toString());

                        dialog.dismiss();

                        Intent intent;
                        // Only "multiple" opens MultipleResultsActivity; "single", "daily" and any
                        // other mode open SingleResultActivity.
                        if (mMeasurementMode.equals("multiple")) {
                            intent = new Intent(BacklightSubtractionActivity.this, MultipleResultsActivity.class);
                        }
                        else {
                            intent = new Intent(BacklightSubtractionActivity.this, SingleResultActivity.class);
                        }
                        intent.putExtra("saveMode", false);
                        intent.putExtra("measurement", m);
                        intent.putExtra("selectedParameters", mParameterKeys);
                        // meter is the local captured from the enclosing method, so the name is
                        // that of the meter the measurement ran on.
                        intent.putExtra("device_name", meter.getName());
                        intent.putExtra("hideEmailButton", true);
                        intent.putExtra("errorCode", mErrorList);
                        intent.putExtra("measurementMode", mMeasurementMode);

                        // Daily PAR
                        if (mMeasurementMode.equals("daily")) {
                            // Request code 2 is the value onActivityResult checks to finish this
                            // screen after a daily result returns.
                            startActivityForResult(intent, 2);
                            // Copies selectedPAR_G into selectedPAR_L after the result screen has
                            // been started for daily mode.
                            SpectrumDataProcessor.selectedPAR_L = SpectrumDataProcessor.selectedPAR_G;
                        }
                        else {
                            startActivity(intent);
                        }
                        overridePendingTransition(R.anim.slide_in_from_left,
                                R.anim.stationary);
                    }

                    @Override
                    public void onError(ErrCode err) {
                        // Only records the code; no result screen is opened on this path.
                        mErrorList.add(err.toString());
                    }
                });

    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Daily PAR
        if (requestCode == 2) {
            finish();
        }
    }


    /**
     * Opens MultipleResultsActivity without taking a measurement. currentMeter() is dereferenced
     * directly, so a meter must be connected.
     */
    private void measureMultipleResults() {
        Intent intent = new Intent(BacklightSubtractionActivity.this, MultipleResultsActivity.class);
        intent.putExtra("selectedParameters", mParameterKeys);
        intent.putExtra("device_name", S.meterManager.currentMeter().getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.stationary);
    }

    private void measureContinuousResults() {
        Bundle extras = getIntent().getExtras();

        Intent intent = new Intent(BacklightSubtractionActivity.this, ContinuousResultActivity.class);
        intent.putExtra("selectedParameters", mParameterKeys);
        // Falls back to a delay of 6 and 2 repetitions when the launching intent lacks these
        // extras.
        intent.putExtra("measureDelay", extras.getInt("measureDelay", 6));
        intent.putExtra("totalTimes", extras.getInt("totalTimes", 2));
        intent.putExtra("device_name", S.meterManager.currentMeter().getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.stationary);
    }
}
