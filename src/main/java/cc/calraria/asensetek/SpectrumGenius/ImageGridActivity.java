/*
 * Shows the image Uris passed in the launching intent in a staggered grid, lets the user pick
 * images, and forwards the pick inside the share Intent that was also passed in. The target
 * package decides the mode: single choice tracks one Uri and its row view, while multiple choice
 * keeps a list. The click handler updates these public fields, and the adapter reads them when it
 * redraws rows. doShare copies the selection into the target Intent, starts it and closes this
 * screen.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import java.io.IOException;
import java.util.ArrayList;

public class ImageGridActivity extends BaseActivity {

	static final String TAG = "ImageGridActivity";
	private ImageGridViewAdapter gridAdapter;
	public StaggeredGridView gridView;
	/**
	 * Images from the launching intent; grid position n indexes this list, matching the adapter's
	 * item order.
	 */
	ArrayList<Uri> uris;
	/**
	 * Multiple-choice selection in tap order; the adapter reads it to tint rows.
	 */
	public ArrayList<Uri> selectedUris;
	/**
	 * Single-choice selection; selectedView is the row tinted for it, so that row can be cleared
	 * on the next tap.
	 */
	public Uri selectedUri;
	Intent targetedIntent;
	public View selectedView;

	public ImageGridActivity() {
		uris = new ArrayList<Uri>();
		selectedUris = new ArrayList<Uri>();
		selectedUri = null;
		targetedIntent = null;
		selectedView = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		gridView = (StaggeredGridView) findViewById(R.id.image_grid_view);

		setupBackButton();

		Intent intent = getIntent();
		if (intent != null) {
			// The INTENT extra holds the share Intent to forward, and EXTRA_STREAM holds the image
			// Uris.
			targetedIntent = intent.getParcelableExtra("INTENT");
			uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			Log.d(TAG, "Count: " + uris.size());
			// A target whose package name contains this marker gets single choice, and any other
			// target gets multiple choice; doShare repeats the same test to choose the extra's
			// type.
			if (targetedIntent.getComponent().getPackageName()
					.contains("com.twitter")) {
				gridView.setChoiceMode(StaggeredGridView.CHOICE_MODE_SINGLE);
				setupTitle(getString(R.string.title_activity_image_grid_single));
			} else {
				gridView.setChoiceMode(StaggeredGridView.CHOICE_MODE_MULTIPLE);
				setupTitle(getString(R.string.title_activity_image_grid_multiple));
			}
		}

		// Wraps each Uri in list order, so adapter position n shows uris.get(n), which the click
		// handler relies on.
		ArrayList<ImageGridViewItem> arrayList = new ArrayList<ImageGridViewItem>();
		for (Uri uri : uris) {
			arrayList.add(new ImageGridViewItem(uri));
		}
		gridAdapter = new ImageGridViewAdapter(this, R.layout.image_grid_view_item,
				arrayList);
		gridView.setAdapter(gridAdapter);

		try {
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Multiple mode toggles the tapped image: a selected one is removed and
					// untinted, and an unselected one is appended and tinted blue. For example,
					// taps on 0, 2, 0 leave only uris[2] selected.
					if (gridView.getChoiceMode() == StaggeredGridView.CHOICE_MODE_MULTIPLE) {
						if (selectedUris.contains(uris.get(position))) {
							selectedUris.remove(uris.get(position));
							view.setBackgroundResource(R.color.Transparent_White);
							view.invalidate();
						} else {
							selectedUris.add(uris.get(position));
							view.setBackgroundResource(R.color.Transparent_Blue);
							view.invalidate();
						}
					} else {
						// Single mode untints the previously tapped row before tinting the new
						// one, so only one row looks selected.
						if (selectedView != null) {
							selectedView
									.setBackgroundResource(R.color.Transparent_White);
							selectedView.invalidate();
						}
						selectedUri = uris.get(position);
						selectedView = view;
						selectedView
								.setBackgroundResource(R.color.Transparent_Blue);
						selectedView.invalidate();
					}
				}
			});
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	protected void setupTitle(String text) {
		// The title lives in the action bar's custom view, so that view must already exist.
		TextView titleTextView = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.title_textview);
		titleTextView.setText(text);
	}

	@Override
	protected void setupBackButton() {
		setupLeftBarButton(R.drawable.btn_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.onBackPressed();
			}
		});
	}

	public void doShare(View v) throws IOException {
		Log.d("sample_dev", "Do share: " + gridView.getCheckedItemCount());
		// A single-choice target gets one Uri, and others get the old stream extra replaced by the
		// selected list, which is empty if nothing was tapped.
		if (targetedIntent.getComponent().getPackageName()
				.contains("com.twitter")) {
			targetedIntent.putExtra(Intent.EXTRA_STREAM, selectedUri);
		} else {
			targetedIntent.removeExtra(Intent.EXTRA_STREAM);
			targetedIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					selectedUris);
		}
		startActivity(targetedIntent);
		finish();
	}
}
