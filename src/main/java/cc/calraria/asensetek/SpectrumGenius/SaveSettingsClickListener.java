/*
 * Click handler that writes the activity's integration time and auto flag to S.pref. It then calls
 * onBackPressed, which writes the same two values again before closing the screen.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.SharedPreferences;
import android.view.View;

class SaveSettingsClickListener implements View.OnClickListener {
    final IntegrationTimeSettingActivity activity;
    SaveSettingsClickListener(IntegrationTimeSettingActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        SharedPreferences.Editor prefsEdit = S.pref.edit();
        prefsEdit.putInt("PREF_INTEGRATION_TIME", activity.mIntegrationTime);
        prefsEdit.putBoolean("PREF_SHOULD_USE_AUTO_INTEGRATION_TIME", activity.mUseAutoIntegrationTime);
        prefsEdit.commit();
        activity.onBackPressed();
    }
}
