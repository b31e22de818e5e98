/*
 * Draws one measurement parameter across a list of measurements as a square line-chart bitmap,
 * with a seek bar that picks which measurement is highlighted and shown as text. onCreateView
 * reads the measurements and the parameter key from the fragment arguments. The chart can only be
 * drawn once the layout has a nonzero size, so the first draw waits for a global layout pass.
 * Later draws follow seek bar moves or updateMeasurements. Each redraw builds a new LineChart fed
 * by the inner DataSource, which reads the shared mMeasurements list and key at call time.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.calraria.asensetek.SpectrumGenius.charts.Chart;
import cc.calraria.asensetek.SpectrumGenius.charts.LineChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChart;
import cc.calraria.asensetek.SpectrumGenius.charts.TwoDimentionalChartDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ContinuousChartFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener{
	@SuppressWarnings("unused")
	private static final String TAG = "ContinuousChartFragment";

	private RelativeLayout mLayout;
	private ImageView mImageView;
	private TextView mOrdialTextView, mValueTextView, mTimestampTextView;
	private SeekBar mSeekbar;
	
	/**
	 * Set the first time redrawChart finds a nonzero layout size; after that, global layout passes
	 * no longer trigger redraws.
	 */
	private boolean mInited;
	/**
	 * Index into mMeasurements of the highlighted measurement; starts at 0 and is changed only by
	 * the seek bar mapping.
	 */
	private int mCurrentMesurementId;
	private ArrayList<Measurement> mMeasurements = new ArrayList<Measurement>();
	private String mParameterKey;
	
	/**
	 * Gives the chart one data point per measurement, the value stored under mParameterKey; it
	 * reads the fields on each call, so a replaced list shows on the next reloadData.
	 */
	private class DataSource extends TwoDimentionalChartDataSource{
		@SuppressLint("DefaultLocale")
		@Override
		public String yAxisUnitLabel(TwoDimentionalChart chart) {
			// The key is compared exactly and case-sensitively; a key with no match gets an empty
			// unit label.
			String unit = "";
			if (mParameterKey.equals("CCT")){
				unit = "(K)";
			}else if (mParameterKey.equals("\ufffdfp")){
				unit = "(nm)";
			}else if (mParameterKey.equals("\ufffdfD")){
				unit = "(nm)";
			}else if (mParameterKey.equals("Illuminance")){
				unit = "(lux)";
			}else if (mParameterKey.equals("Foot Candle")){
				unit = "(fc)";
			}else if (mParameterKey.equals("Purity")){
				unit = "(%)";
			}

			return unit;
		}
		
		@Override
		public int numberOfDataPoints(Chart chart) {
			return mMeasurements.size();
		}
		
		@Override
		public double valueAtIndex(Chart chart, int index) {
			Measurement measurement = mMeasurements.get(index);
			return measurement.getValueForKey(mParameterKey);
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  
		Bundle args = getArguments();
		// The arguments must hold "measurements" as a parcelable array and "key"; each element is
		// cast to Measurement, so any other type throws ClassCastException.
		Parcelable[] parcels = args.getParcelableArray("measurements");
		mMeasurements = new ArrayList<Measurement>();
		for (Parcelable parcel : parcels){
			mMeasurements.add((Measurement)parcel);
		}
		mParameterKey = args.getString("key");

		mLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_continuous_chart,container,false);
		// The layout is still 0 by 0 at this point, so this listener lets the first redrawChart
		// run once the real size is known.
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		mImageView = mLayout.findViewById(R.id.imageview);
		mOrdialTextView = mLayout.findViewById(R.id.ordial_textview);
		mValueTextView = mLayout.findViewById(R.id.value_textview);
		mTimestampTextView = mLayout.findViewById(R.id.timestamp_textview);
		
		mSeekbar = mLayout.findViewById(R.id.seekbar);
		// The progress range is 0 to MAX_PROGRESS, which onProgressChanged scales into a list
		// index.
		mSeekbar.setProgress(0);
		mSeekbar.incrementProgressBy(1);
		mSeekbar.setMax(MAX_PROGRESS);
		mSeekbar.setOnSeekBarChangeListener(this);
		
		return mLayout;
	}
	
	@Override
	public void onStop(){
		// Removing the listener here stops layout callbacks from redrawing once the fragment has
		// stopped.
		mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		super.onStop();
	}
	
	@Override
	public void onGlobalLayout() {
		if (!mInited){
			redrawChart();
		}
	}	
	
	private final int MAX_PROGRESS = 1000;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Index = size * progress / MAX_PROGRESS with integer division. For example, with 5
		// measurements, progress 350 gives 1750/1000 = 1, and progress 999 gives 4. Progress 1000
		// gives 5, which fails the check, so the index stays where it was. With an empty list
		// nothing is redrawn.
		if (mMeasurements.size() * progress / MAX_PROGRESS < mMeasurements.size()){
			mCurrentMesurementId = mMeasurements.size() * progress / MAX_PROGRESS;
			redrawChart();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Keeps the caller's list itself and redraws without resetting the highlighted index; if the
	 * new list is shorter, redrawChart's range check clears the value and timestamp text.
	 */
	public void updateMeasurements(ArrayList<Measurement> newMeasurements){
			
		mMeasurements = newMeasurements;
		redrawChart();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void redrawChart(){
		// The chart side is the smaller layout dimension; before layout this is 0, so the method
		// returns early and mInited stays false.
		int size = Math.min(mLayout.getWidth(), mLayout.getHeight());
		
		if (size == 0){
			return;
		}
		mInited = true;
		
		// Grab range and decimals for target parameter
		double yMax = S.maxRangeYForParam(mParameterKey);
		double yMin = S.minRangeYForParam(mParameterKey);
		int decimals = S.decimalsForParam(mParameterKey);
		// A stored filter id above 0 loads a saved filter; its active parameter named like
		// mParameterKey supplies the limit lines, the last match wins, and without a match both
		// limits stay null.
		long filter_id = S.pref.getLong("PREF_DEFAULT_FILTER_ID", 0);
		Float lowerLimit = null;
		Float upperLimit = null;
		if (filter_id > 0){
			Filter customFilter = S.daoSession.getFilterDao().load(filter_id);
			for (int i=0; i<customFilter.getParameterList().size(); i++){
				Parameter p = customFilter.getParameterList().get(i);
				if (p.getActive() == true && p.getName().equals(mParameterKey)){
					upperLimit = p.getMax();
					lowerLimit = p.getMin();
				}
			}
		}
		// Init chart
		LineChart chartView = new LineChart(size, size, new DataSource(), getString(R.string.label_max), getString(R.string.label_avg), getString(R.string.label_min), upperLimit, lowerLimit);
		chartView.numberOfDecimals = decimals;
		
		// Auto-adjust touches the max allowed range only for illuminance values
		chartView.shouldAutoAdjustMaxY = (mParameterKey.equals("Illuminance") || mParameterKey.equals("Foot Candle") ? true : false);
		
		// Assign range and decimals for target parameter
		chartView.maxYValue = yMax;
		chartView.minYValue = yMin;
		
		// Indicate current position
		chartView.indicatorLineIndex = mCurrentMesurementId;
		
		
		chartView.title = S.localizedNameForParam(getActivity(), mParameterKey);
		
		// English ordinal suffix for the current measurement
		int ordinal = mCurrentMesurementId + 1;
		String suffix = "th";
	    if (!(ordinal%100 == 11 || ordinal%100 == 12 || ordinal%100 == 13))
	        switch (ordinal%10){
	        case 1:
	            suffix = "st";
	            break;
	        case 2:
	        	suffix = "nd";
	        	break;
	        case 3:
	        	suffix = "rd";
	        	break;
	        }
	    
	    Activity activity = getActivity();
	    String ordinalFormat = activity.getString(R.string.fmt_ordial_result);
	    mOrdialTextView.setText(String.format(ordinalFormat, ordinal,suffix));
		
	    // The index can be out of range after updateMeasurements or when the list is empty; the
	    // value and timestamp text are then cleared instead.
	    if (mCurrentMesurementId >= 0 && mCurrentMesurementId < mMeasurements.size()){
	    	Measurement measurement = mMeasurements.get(mCurrentMesurementId);
	    	
	    	mValueTextView.setText(S.formattedValueForKey(activity, mParameterKey, measurement.getValueForKey(mParameterKey)));

	    	// Set UI with formatter
	    	SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa");
		    mTimestampTextView.setText(format.format(measurement.getTimestamp()));
		    if (mParameterKey.equals("PPFD")){
		    	mValueTextView.setTextSize(18);
		    }
	    }else{
	    	mValueTextView.setText("");
	    	mTimestampTextView.setText("");
	    }		

		// Reload before drawing so the chart reads the current data source values.
		chartView.reloadData();
		mImageView.setImageBitmap(chartView.draw());
	}	
}
