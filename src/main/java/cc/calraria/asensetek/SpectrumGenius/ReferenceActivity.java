/*
 * Plots one reference spectrum, chosen by the "selectedParameters" intent index, as a comparison
 * chart beneath its name and a scrollable note. Drawing waits for the first global layout so the
 * root layout has a size, and the listener then removes itself, so the chart is drawn once.
 * nextStep stores the chosen index in the static field SpectrumDataProcessor.selectedPAR_L and
 * returns RESULT_OK, while back returns RESULT_CANCELED. Setting
 * ComparisonResultActivity.DATA_GROUP_SIZE writes a static field of another class, so the value
 * stays in effect after this activity closes.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.calraria.asensetek.SpectrumGenius.charts.BaseChartDataSource;
import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.SpectrumComparisonChart;

public class ReferenceActivity extends BaseActivity {
	private static final String TAG = "ReferenceActivity";
	/**
	 * One intensity per wavelength step; DataSource maps array index i to wavelength 380 + i,
	 * which covers 380 to 780.
	 */
	public final int MAX_WAVE_LENGTH = 401;
	private final int defaultPARNUM = 7;
	private ImageView mImageView;
	private TextView chartTextView, titleTextView;
	private Measurement mFirstMeasurement;
	private Measurement mSecondMeasurement;
	private boolean mIsNormalized;
	private SpectrumComparisonChart mSpectrumChart;
	private RelativeLayout mLayout;
	
	private double[] par = new double[MAX_WAVE_LENGTH];
	private int startCount;
	private int itemSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spectrum_reference);
		setupBackButton();
		setupTitle(getString(R.string.title_activity_reference));

		chartTextView = (TextView) findViewById(R.id.chart_textview);
		titleTextView = (TextView) findViewById(R.id.title_textview);
		mImageView = (ImageView) findViewById(R.id.imageview);
		mLayout = (RelativeLayout) findViewById(R.id.total_layout);
		ComparisonResultActivity.DATA_GROUP_SIZE = 2;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		itemSelected = extras.getInt("selectedParameters");
		chartTextView.setText(S.getCurrentPARName(itemSelected));
		titleTextView.setText(S.getCurrentPARNote(itemSelected));
		titleTextView.setMovementMethod(new ScrollingMovementMethod());
		startCount = itemSelected * MAX_WAVE_LENGTH;
		S.getCurrentPARData(itemSelected, par);
		mSpectrumChart = null;
		mIsNormalized = true;
		// MATRIX with the default identity matrix draws the bitmap unscaled from the top-left
		// corner.
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);

		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				drawChart();
				mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	public void drawChart() {
		int width = mLayout.getWidth();
		int height = mLayout.getHeight();
		int w = Math.min(width, height);
		// Height is 7/9 of the width, so a 900-pixel shorter side gives a 900 by 700 chart.
		int h = 7 * w / 9;
		if(mSpectrumChart == null) {
			// The chart is created only once, while the axis labels below are set again on every
			// call.
			mSpectrumChart = new SpectrumComparisonChart(w, h, new DataSource(), 1);
		}
		mSpectrumChart.xAxisLabel = getResources().getString(R.string.label_wavelength);
		mSpectrumChart.yAxisLabel = getResources().getString(R.string.label_relative_intensity);
		mImageView.setImageBitmap(mSpectrumChart.draw());
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setResult(Activity.RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
	}

	public void nextStep(View v){
		Intent intent = new Intent();
		setResult( Activity.RESULT_OK, intent);
		// The intent is empty, so the choice reaches other code only through this static field.
		SpectrumDataProcessor.selectedPAR_L = itemSelected;
		finish();
	}
	private class DataSource extends BaseChartDataSource {

		@Override
		public int numberOfDataPoints(Chart chart) {
			// Points alternate as (wavelength, intensity) pairs; 401 pairs use indexes 0 to 801.
			// The chart draws DATA_GROUP_SIZE (2) groups of 802, so the second repeats the first.
			return 1604;
		}
		
		@Override
		public double valueAtIndex(Chart chart, int index) {
			int group = index % 2;
			// Indexes from 802 on read the same pairs again, so the second curve lies on the first.
			if(index >= 802)
				return valueAtIndex(chart, index - 802);
			else {
				if(group > 0){
					return par[index/2];
				}
				else {
					// Even indexes give the wavelength and the following odd index gives its
					// intensity: index 10 gives 10/2 + 380 = 385, and index 11 gives par[5].
					return index/2+380;
				}
			}
		}

		@Override
		public int groupOfDataPointIndex(int index) {
			// The first 802 indexes are the reference's own (wavelength, intensity) pairs.
			if (index < par.length * 2)
				return 0;
			return 1;
		}
	}	
}
