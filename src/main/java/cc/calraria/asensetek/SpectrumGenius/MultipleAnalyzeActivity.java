/*
 * Shows one chosen metric across a set of measurements passed in through the intent. For the two
 * chromaticity types, onCreate hides the list and hands the measurements to a graph fragment. For
 * every other type it sets the title, unit and reference row, then attaches a one-section table.
 * onResume then sets the reference label, fills indexValue with each measurement's value and
 * computes min, average and max, and reloads the table. DataSource reads indexValue, decimals and
 * those three figures, so calRefValue must run before rows are drawn.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MultipleAnalyzeActivity extends BaseActivity {
    private static final String TAG = "MultipleAnalyzeActivity";
    /**
     * Kept in intent order; the list index is also the table row and the indexValue slot.
     */
    private List<Measurement> mMeasurements = new ArrayList<Measurement>();
    private ImageView mImageView;
    private ListView mListView;
    private TableViewAdapter mAdapter;
    private int mIndex=0;
    private myKeyIndex aType; 
    private Fragment mActiveFragment=null;
    /**
     * Four is kept for any type that getDecimalValue has no case for.
     */
    private int decimals=4;
    private double minYValue,maxYValue,avgYValue;
    /**
     * Parallel to mMeasurements, one computed value per measurement, filled by calRefValue.
     */
    private double[] indexValue;
    private Measurement ms;
    private enum myKeyIndex {
        PARAM_KEY_PPFD_WAVE,
        PARAM_KEY_PPFD_IR_WAVE,
        PARAM_KEY_PPFD_R_WAVE,
        PARAM_KEY_PPFD_G_WAVE,
        PARAM_KEY_PPFD_B_WAVE,
        PARAM_KEY_PPFD_UV_WAVE,
        PARAM_KEY_YPFD_WAVE,
        PARAM_KEY_YPFD_IR_WAVE,
        PARAM_KEY_YPFD_R_WAVE,
        PARAM_KEY_YPFD_G_WAVE,
        PARAM_KEY_YPFD_B_WAVE,
        PARAM_KEY_YPFD_UV_WAVE,
        PARAM_KEY_RB,
        PARAM_KEY_RFR,       
        PARAM_KEY_DLI,     
        PARAM_KEY_ILLUMINANCE,     
        PARAM_KEY_LADAP,
        PARAM_KEY_LADAD,       
        PARAM_KEY_CCT,
        PARAM_KEY_CRIRA,
        PARAM_KEY_EFFICIENCY,   
        PARAM_KEY_CIE1931,
        PARAM_KEY_CIE1976,
        PARAM_KEY_TYPENUMBER
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_analyze);  
        setupBackButton();
        setupTitle(getString(R.string.label_analyze));
        Bundle bundle = getIntent().getExtras();
        // getExtras() must not be null here; an absent array just leaves the list empty and gives
        // an empty table.
        Parcelable[] parcelableArr = bundle.getParcelableArray("measurements");
        if (parcelableArr != null) {
            for ( int i = 0; i < parcelableArr.length; ++i ) {
                mMeasurements.add((Measurement) parcelableArr[i]);                
            }
        }
   

        // The int extra is taken as an enum ordinal. A value outside 0..23 throws. The enum order
        // must stay in step with S.myKeys, which the title below indexes by the same
        // ordinal.
        aType = myKeyIndex.values()[bundle.getInt("translateToAnalyze")];
        // Sized only after the list is filled, so each row has a slot.
        indexValue=new double[mMeasurements.size()];
        if ((aType== myKeyIndex.PARAM_KEY_CIE1931)||(aType== myKeyIndex.PARAM_KEY_CIE1976))
                drawCIE1931and1976();
        else
        {            
        TextView tv = (TextView) findViewById(R.id.title_text);
        tv.setText(S.myKeys[aType.ordinal()]);   
        tv = (TextView) findViewById(R.id.unit_text);
        tv.setText(getTypeUnits());   
        
        setRefVisibility();
        
        mListView = (ListView) findViewById(R.id.listview);
        // Rows show no computed values yet; onResume fills indexValue and reloads the adapter.
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        }
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The chromaticity types never create mAdapter, so this guard keeps reloadData from
        // running on null. Because it runs on every resume, values are recomputed with whatever
        // selectedPAR_L holds on return from refChart.
        if ((aType!= myKeyIndex.PARAM_KEY_CIE1931)&&(aType!= myKeyIndex.PARAM_KEY_CIE1976))
        {
        setRefText();
        // Must precede reloadData, since rows format indexValue with decimals and compare against
        // the max, average and min set here.
        calRefValue();
        mAdapter.reloadData(); }
    }

    
	private class DataSource extends BaseTableViewDataSource {
		
		@Override
		public int numberOfSections(TableViewAdapter tableView) {
			return 1;
		}

		@Override
		public int numberOfRowsInSection(TableViewAdapter tableView,
										 int section) {
			return mMeasurements.size();
		}

		@Override
		public View viewForCellAt(TableViewAdapter tableView,
								  TableViewCellPosition position,
								  boolean isFirstRow, boolean isLastRow) {
			View cell = tableView.standardCellViewForPosition(position);
			String rank;
			// This local ms hides the activity's ms field.
			Measurement ms = mMeasurements.get(position.row);	
                        String text;
                        // Built from decimals, so with decimals 2 this is "%.2f".
                        String valueFormat="%."+decimals+"f";
                        text=String.format(valueFormat, indexValue[position.row]);

                        // highlight the row holding the max, average or min value
                        int textColor=Color.WHITE;
                        // Compares formatted text, not doubles, so ties at the shown precision all
                        // light up. With two decimals, values 1.234 and 1.231 both print "1.23"
                        // and both turn red when 1.234 is the max. Max wins over average, and
                        // average over min, when a row matches more than one.
                        if (text.equals(String.format(valueFormat, maxYValue)))
                            textColor=Color.RED;
                        else if (text.equals(String.format(valueFormat, avgYValue)))
                            textColor=Color.YELLOW;
                        else if (text.equals(String.format(valueFormat, minYValue)))
                            textColor=Color.BLUE;
                        TextView tv = ((TextView) cell.findViewById(R.id.cell_title_textview));
                                // Row index 0 prints "1st"; index 3 falls to the default and
                                // prints "4th".
                                switch (position.row+1) {
					case 1: rank="1st"; break;
					case 2: rank="2nd"; break;
					case 3: rank="3rd"; break;
					default: rank=String.format("%dth", position.row+1); break;
                                }
                       
                        tv.setTextColor(textColor);
			tv.setText(rank);

			tv = (TextView) cell.findViewById(R.id.cell_detail_textview);
                        // "HH" is the 24-hour clock.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        String detailFormat="     %."+decimals+"f";
                        text=String.format(detailFormat, indexValue[position.row]);
                        // Gives the timestamp, five spaces, then the value at the same precision
                        // as the colour test.
                        text=sdf.format(ms.getTimestamp())+text;                        
                       
                        tv.setTextColor(textColor);
			tv.setText(text);
			
                        return cell;
		}

	}
        
        /**
         * Replaces the list view with a graph fragment that gets every measurement as a Parcelable
         * array under the same "measurements" key this activity read.
         */
        private void drawCIE1931and1976()
        {
        ListView lv = (ListView) findViewById(R.id.listview); 
        lv.setVisibility(View.GONE);
        LinearLayout ll = (LinearLayout) findViewById(R.id.toolbar_layout); 
        ll.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.unit_text);
        tv.setVisibility(View.GONE);
        
        Bundle args = new Bundle();     
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only null on the first call from onCreate. Removal keeps a second graph from stacking in
        // frame_layout; replace below also removes one the framework restored after a
        // configuration change.
        if (mActiveFragment != null) {
            fragmentTransaction.remove(mActiveFragment);
        }        
        
        // onCreate calls this only for these two types, so exactly one assignment happens and
        // mActiveFragment is non-null below.
        if (aType== myKeyIndex.PARAM_KEY_CIE1931)
            mActiveFragment=new  CIE1931GraphFragment();
        if (aType== myKeyIndex.PARAM_KEY_CIE1976)
            mActiveFragment=new  CIE1976GraphFragment();
        
       // Copied into a typed array because putParcelableArray needs an array, not a List.
       Measurement[] spectrumArray = new Measurement[mMeasurements.size()]; 
       for (int i = 0; i < mMeasurements.size(); i++) { 
            spectrumArray[i]=mMeasurements.get(i); 
        } 
       args.putParcelableArray("measurements", spectrumArray); 
        mActiveFragment.setArguments(args);
        // Replace, not add, clears anything already in frame_layout before the new graph is shown.
        fragmentTransaction.replace(R.id.frame_layout, mActiveFragment);
        fragmentTransaction.commit();
        }

    
    /**
     * Called from the layout with the clicked view.
     */
    public void refChart(View v) {
        Intent intent = new Intent(this, KnowledgeActivity.class);
        SpectrumDataProcessor.mIsChangeLocal=true;
        intent.putExtra("parMode","local");
        startActivity(intent);
        // The new screen slides in from the left while this one stays still.
        overridePendingTransition(R.anim.slide_in_from_left,R.anim.stationary);
              
    }

    public void setRefText() {
        String s;
        String spname[] = getResources().getStringArray(R.array.title_spectrum);
        // A selection of -1 falls back to the first entry of title_spectrum.
        if (SpectrumDataProcessor.selectedPAR_L==-1)
             s=getResources().getString(R.string.label_ref)+":"+spname[0];
        else
             s=getResources().getString(R.string.label_ref)+":"+spname[SpectrumDataProcessor.selectedPAR_L];
        Spannable WordtoSpan = new SpannableString(s);
        // The split at index 5 is fixed: the first five characters turn yellow and the rest is
        // drawn at 80% size, whatever the label's length.
        WordtoSpan.setSpan(new RelativeSizeSpan(0.8f), 5, WordtoSpan.length(), 0);
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 5, 0);

        TextView tv1 = (TextView) findViewById(R.id.ref_text);
        tv1.setText(WordtoSpan);

    }

    public void setRefVisibility() {
       
        TextView refid = (TextView) findViewById(R.id.id_ref);
        TextView reftext = (TextView) findViewById(R.id.ref_text);

        // Only the six YPFD types show the reference row; all other types hide both views.
        switch (aType) {
            case PARAM_KEY_YPFD_WAVE:
            case PARAM_KEY_YPFD_IR_WAVE:
            case PARAM_KEY_YPFD_R_WAVE:
            case PARAM_KEY_YPFD_G_WAVE:
            case PARAM_KEY_YPFD_B_WAVE:
            case PARAM_KEY_YPFD_UV_WAVE:
                refid.setVisibility(View.VISIBLE);
                reftext.setVisibility(View.VISIBLE);
                break;

            default:
                refid.setVisibility(View.GONE);
                reftext.setVisibility(View.GONE);
                break;

        }
    }
    
    /**
     * Sets the decimals field instead of returning a value. The two CIE types and
     * PARAM_KEY_TYPENUMBER have no case and keep the previous value.
     */
    public void getDecimalValue() {
        
        switch (aType) {
            case PARAM_KEY_YPFD_WAVE:
            case PARAM_KEY_YPFD_IR_WAVE:
            case PARAM_KEY_YPFD_R_WAVE:
            case PARAM_KEY_YPFD_G_WAVE:
            case PARAM_KEY_YPFD_B_WAVE:
            case PARAM_KEY_YPFD_UV_WAVE:
            case PARAM_KEY_PPFD_WAVE:
            case PARAM_KEY_PPFD_IR_WAVE:
            case PARAM_KEY_PPFD_R_WAVE: 
            case PARAM_KEY_PPFD_G_WAVE:
            case PARAM_KEY_PPFD_B_WAVE:
            case PARAM_KEY_PPFD_UV_WAVE:
                decimals=4;
                break;                     
            case PARAM_KEY_EFFICIENCY:  
                decimals=2;
                break;
            case PARAM_KEY_CRIRA:  
            case PARAM_KEY_LADAD:
            case PARAM_KEY_LADAP:
            case PARAM_KEY_ILLUMINANCE:
                decimals=0;
                break;
            case PARAM_KEY_RB:   
                decimals=2;
                break;                
            case PARAM_KEY_RFR:   
                decimals=2;
                break;                
            case PARAM_KEY_DLI:  
                decimals=4;
                break;
            case PARAM_KEY_CCT: 
                decimals=0;
                break;
            default:
                break;
        }
                  
    }
    
    /**
     * Picks the unit string for the title bar; types without a case get the empty-unit label.
     */
    public String getTypeUnits( ) {  
        String s="";
        switch (aType) {
            case PARAM_KEY_YPFD_WAVE:
            case PARAM_KEY_YPFD_IR_WAVE:
            case PARAM_KEY_YPFD_R_WAVE:
            case PARAM_KEY_YPFD_G_WAVE:
            case PARAM_KEY_YPFD_B_WAVE:
            case PARAM_KEY_YPFD_UV_WAVE:
            case PARAM_KEY_PPFD_WAVE:
            case PARAM_KEY_PPFD_IR_WAVE:
            case PARAM_KEY_PPFD_R_WAVE: 
            case PARAM_KEY_PPFD_G_WAVE:
            case PARAM_KEY_PPFD_B_WAVE:
            case PARAM_KEY_PPFD_UV_WAVE:
                s=this.getString(R.string.label_ppfd_unit);
                break;                     
            case PARAM_KEY_EFFICIENCY:  
                s=this.getString(R.string.label_efficiency_unit);
                break;
            case PARAM_KEY_CRIRA:  
            case PARAM_KEY_RB:   
            case PARAM_KEY_RFR:   
                s=this.getString(R.string.label_null_unit);
                break; 
            case PARAM_KEY_LADAD:
            case PARAM_KEY_LADAP:
                s=this.getString(R.string.label_lada_unit);
                break;
            case PARAM_KEY_ILLUMINANCE:
                s=this.getString(R.string.label_lux_unit);
                break;
            case PARAM_KEY_DLI:  
                s=this.getString(R.string.label_dli_unit);
                break;
            case PARAM_KEY_CCT: 
                s=this.getString(R.string.label_cct_unit);
                break;
            default:
                s=this.getString(R.string.label_null_unit);
                break;
        }
        return s;        
    }
    
    
    /**
     * Runs the whole spectral calculation for one measurement on every call, using the currently
     * selected PAR curve. It then picks one result for aType, either from the DATA slots the
     * calculation fills or straight from the measurement.
     */
    public double getValueFromIndex(Measurement mx) {
        double wavelengths[]=new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double values[]= new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double par[]= new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double ypfdSpectrum[]= new double[SpectrumDataProcessor.FULL_WAVE_LENGTH];
        double ppfdSpectrum[]= new double[SpectrumDataProcessor.FULL_WAVE_LENGTH]; 
        // 28 slots; this method reads only indices 1 to 26.
        double DATA[]= new double[28]; 
        List<SpectrumPoint> list = mx.getSpectrumPointList();                                    
                  // The point list must not exceed FULL_WAVE_LENGTH, or the writes below go out of
                  // bounds. Slots past its end stay 0.
                  for (int i = 0; i < list.size(); i++) {
                      // floatValue narrows each point to float precision before it is stored as a
                      // double.
                      values[i] = list.get(i).getValue().floatValue();
                      wavelengths[i] = list.get(i).getWavelength().floatValue();
                  }
             // Loads the PAR curve for the current selection into par before the calculation uses
             // it.
             S.getCurrentPARData(SpectrumDataProcessor.selectedPAR_L, par);
            // DATA receives the PPFD/YPFD results read by index below
            SpectrumDataProcessor.CaculatePPFD(wavelengths, values,mx.getLux().floatValue() , par, ypfdSpectrum,DATA, ppfdSpectrum);
                
        switch (aType) {
            case PARAM_KEY_YPFD_WAVE:
                return DATA[2];
            case PARAM_KEY_YPFD_IR_WAVE:
                return DATA[6];
            case PARAM_KEY_YPFD_R_WAVE:
                return DATA[10];
            case PARAM_KEY_YPFD_G_WAVE:
                return DATA[14];
            case PARAM_KEY_YPFD_B_WAVE:
                return DATA[18];
            case PARAM_KEY_YPFD_UV_WAVE:
                return DATA[22];
            case PARAM_KEY_PPFD_WAVE:
                return DATA[1];
            case PARAM_KEY_PPFD_IR_WAVE:
                return DATA[5];
            case PARAM_KEY_PPFD_R_WAVE:
                return DATA[9];
            case PARAM_KEY_PPFD_G_WAVE:
                return DATA[13];
            case PARAM_KEY_PPFD_B_WAVE:
                return DATA[17];
            case PARAM_KEY_PPFD_UV_WAVE:
                return DATA[21];      
            case PARAM_KEY_EFFICIENCY:
                // Scaled to a percentage, so 0.4512 becomes 45.12.
                return DATA[3]*100; 
            case PARAM_KEY_CRIRA:
                return mx.getCri(); 
            case PARAM_KEY_LADAD:
                return mx.getDominantWavelength();
            case PARAM_KEY_LADAP:
                return mx.getPeakWavelength();
            case PARAM_KEY_ILLUMINANCE:
                return mx.getLux();
            case PARAM_KEY_CCT:
                return mx.getTemperature();
            case PARAM_KEY_RB:
                return DATA[24];    
            case PARAM_KEY_RFR:
                return DATA[25];                
            case PARAM_KEY_DLI:
                return DATA[26]; 
            // Reached for the CIE types and PARAM_KEY_TYPENUMBER, which onResume never sends here.
            default:
                return 0.0f;
        }       		           
    }
    
    /**
     * Fills indexValue and the max, min and average fields in one pass, then writes them to the
     * three summary views.
     */
    public void calRefValue() {
        double max,min,sum;
        // Must run first, because decimals sets the summary formats below and the row formats used
        // after reloadData.
        getDecimalValue();
        max=Double.MIN_VALUE;
        min=Double.MAX_VALUE;
        sum=0;
        
        for (int i = 0; i < mMeasurements.size(); ++i) {
            Measurement ms = mMeasurements.get(i);
            // Each call recomputes the full spectrum, so the cost grows with the number of
            // measurements.
            indexValue[i]=getValueFromIndex(ms);                       
            max=Math.max(max, indexValue[i]);
            min=Math.min(min, indexValue[i]);  
            sum=sum+indexValue[i];
        }
        maxYValue=max;
        minYValue=min;
        // With no measurements this is 0 divided by 0, which gives NaN.
        avgYValue=sum/mMeasurements.size();

        TextView tv = (TextView) findViewById(R.id.min_text);
            // With decimals 0, a minimum of 5321.7 prints as "Min. 5322".
            String format="Min. %."+decimals+"f";
            tv.setText(String.format(format, minYValue));
        
        tv = (TextView) findViewById(R.id.avg_text);
            format="Avg. %."+decimals+"f";
            tv.setText(String.format(format, avgYValue));
        
        tv = (TextView) findViewById(R.id.max_text);
            format="Max. %."+decimals+"f";
            tv.setText(String.format(format, maxYValue));

    }
    
}
