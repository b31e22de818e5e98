/*
 * Builds one page of the guide pager. onCreateView reads type and position from the arguments set
 * by newInstance. Position 0 shows a background picture with a caption; position 1 hides that
 * section and loads a localized HTML asset into a WebView; any other position falls back to the
 * first layout. Pages of TYPE_START_BUTTON also show a close button, whose dialog records the
 * choice in S.pref and finishes the hosting activity.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class IndicatorFragment extends Fragment {
    /**
     * Page types passed to newInstance; only TYPE_START_BUTTON changes what onCreateView shows.
     */
    public final static int TYPE_PIC = 0;
    public final static int TYPE_START_BUTTON = 1;
    
    private int mType;
    private int mPosition;
    private CheckBox mCheckBoxBtn;
    /**
     * Locale code from a string resource, set in onCreateView; onActiveBtn reads it, so it must
     * run after the view is created.
     */
    String suffix;
    /**
     * The type and position go in the arguments, so a fragment the system recreates keeps them.
     */
    public static IndicatorFragment newInstance(int type, int position){
        IndicatorFragment f = new IndicatorFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }
    
    public void onStartBtn() {
        String[] btns = new String[] {getString(R.string.ok), getString(R.string.cancel)};
        UtilDialog.showDialogButtonClick(getActivity(), getString(R.string.message_donot_show_again),
        		btns, -1 , new UtilDialog.CompletionHandler() {
				
				@Override
				public void onComplete(String choice, boolean canceled) {
					// Cancel saves nothing and keeps the guide open.
					if (canceled)
						return;
		            // store a boolean 
		            SharedPreferences.Editor prefsEdit = S.pref.edit();
		            // When the choice parses to 0, the current PREF_VERSION_CODE is also recorded
		            // as PREF_CHECK_VERSION. Any non-canceled choice turns PREF_SHOW_GUIDE off.
		            int selId = Integer.valueOf(choice);
		            if (selId == 0)
		            	prefsEdit.putInt("PREF_CHECK_VERSION", S.pref.getInt("PREF_VERSION_CODE", 0));
		            prefsEdit.putBoolean("PREF_SHOW_GUIDE", false);
		            // commit writes synchronously, so the flags are stored before the activity
		            // finishes.
		            prefsEdit.commit();
		            getActivity().finish();
				}
			});
    }

	public void onActiveBtn() {
		Uri uri;
		// Either Chinese locale code opens the Chinese page; every other code opens the default
		// page.
		if(suffix.equals("zh_Hant")||suffix.equals("zh_Hans")){
			uri = Uri.parse("http://www.vendor.example/zh/promotion-event-2016/");
		}else {
			uri = Uri.parse("http://www.vendor.example/promotion-event-2016/");
		}
		Intent it = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(it);
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_guide
				, container, false);
		RelativeLayout guide_section0_view = (RelativeLayout) layout.findViewById(R.id.guide_section0_View);
		WebView webView = (WebView)layout.findViewById(R.id.webView);
		TextView topText = (TextView)layout.findViewById(R.id.top_second_text_view);
		suffix = getString(R.string.code_locale);
		// The arguments must have been set by newInstance; a fragment made without them has null
		// arguments here.
		mType = getArguments().getInt("type");
		mPosition = getArguments().getInt("position");
		mCheckBoxBtn = (CheckBox)layout.findViewById(R.id.not_show_check_button);
        switch(mPosition) {
        	case 0:
        		layout.setBackgroundResource(R.drawable.walkthroughts_01);
                topText.setText(R.string.label_top_guide_first_0);
                topText.setTextSize(13);
            	break;
        	case 1:
				guide_section0_view.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				// Only en, zh_Hant and zh_Hans have their own asset page; other locales load the
				// English one.
				if(suffix.equals("en")||suffix.equals("zh_Hant")||suffix.equals("zh_Hans")){
					String fileUrl = "file:///android_asset/promoevent_"+suffix+".html";
					webView.loadUrl(fileUrl);
				}else {
					String fileUrl = "file:///android_asset/promoevent_en.html";
					webView.loadUrl(fileUrl);
				}
            	break;
	        default:
	        	// Positions other than 0 and 1 reuse the first page's picture and caption, without
	        	// the smaller text size.
	        	layout.setBackgroundResource(R.drawable.walkthroughts_01);
                topText.setText(R.string.label_top_guide_first_0);
        }

        // Only the start-button page gets the close button, and tapping it goes through
        // onStartBtn's dialog.
        if(mType == TYPE_START_BUTTON) {
	        ImageButton close = (ImageButton)layout.findViewById(R.id.close_image_view);
	        close.setVisibility(View.VISIBLE);
	        close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onStartBtn();
				}
			});
        }
        return layout;
    }
}
