package cc.calraria.asensetek.SpectrumGenius;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * The first-run guide: pages through IndicatorFragmentAdapter. Its last page's close dialog
 * records the choice and ends the guide.
 */
public class IndicatorActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_indicator);

        ViewPager pager = (ViewPager) findViewById(R.id.indicator_pager);
        pager.setAdapter(new IndicatorFragmentAdapter(getSupportFragmentManager()));
    }

    /**
     * Back works like the dialog's Cancel: the guide is not shown again in this run, otherwise
     * MainActivity would reopen it straight away.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor prefsEdit = S.pref.edit();
        prefsEdit.putBoolean("PREF_SHOW_GUIDE", false);
        // commit writes synchronously, so the flag is stored before finish() returns to
        // MainActivity.
        prefsEdit.commit();
        finish();
    }
}
