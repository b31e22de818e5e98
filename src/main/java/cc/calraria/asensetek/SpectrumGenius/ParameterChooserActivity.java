/*
 * Shows a one-section list with a row for each key in S.myKeys, labelled by
 * S.localizedNameForParam, and sends the user onward according to the measurementMode string in
 * the launching intent's extras. onCreate reads the mode, builds the labels and sets the title.
 * For modes other than single and multiple it also hides views and loads the Measurement array
 * from the extras. It then draws the reference label and attaches the adapter. Row clicks are
 * wired only in daily, recordmultiple and multipleAnalyze modes, and open a result screen with the
 * row's parameter and the loaded measurements. The reference label depends on the static
 * SpectrumDataProcessor.selectedPAR_L and mIsChangeLocal, which refChart and AnalyzeSetting also
 * touch, and it is redrawn in onResume.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * @brief 參數選單類別
 */
public class ParameterChooserActivity extends BaseActivity
{
    /**
     * Compared with equals against single, multiple, daily, recordmultiple and multipleAnalyze;
     * any other value takes the analyze path in CheckMode but enables no row clicks.
     */
    private String mMeasurementMode;
    /**
     * Filled only in AnalyzeSetting, so it stays empty for single, multiple and daily, and the
     * arrays forwarded from those modes are zero-length.
     */
    private ArrayList<Measurement> mMeasurements = new ArrayList<Measurement>();
    
    private ListView mListView;
    private TableViewAdapter mAdapter;
    
    /**
     * Built in the same order as S.myKeys, so a row index is also an index into S.myKeys.
     */
    private String[] mMenuItems;        // 由各光譜參數名稱組成的menu items
    
    /**
     * Scratch reference reused for every view that AnalyzeSetting hides; it keeps no lasting
     * state.
     */
    private TextView tempTextView;
    private TextView refTextView;
    
    /**
     * @brief 初始化各項元件: 各光譜參數名為menuitem
     *                      依照onCreate()傳遞的參數進行特定開啟功能: single,multiple,analyze
     *                      single,multiple,推至下一頁是selectedParameters
     * @param savedInstanceState 先前存的bundle
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_paramater_chooser);
        mListView = (ListView) findViewById(R.id.measure_listview);
        
        setupBackButton();
        // The extras must be present, because the mode string is read from them unconditionally
        // and AnalyzeSetting later reads the measurements from the same bundle.
        Bundle data = this.getIntent().getExtras();
        // 測量模式: single,multiple,analyze
        this.mMeasurementMode = data.getString("measurementMode");
        
        this.mMenuItems = new String[S.myKeys.length];
        for (int i = 0; i < S.myKeys.length; i++)
            this.mMenuItems[i] = S.localizedNameForParam(this, S.myKeys[i]);
        
        // 按三種主功能之bar項目名稱顯示單、多與分析
        CheckMode(data);
        
        showRef(); // 指定參考光譜
        
        // The adapter is attached only after the labels and mode are set, because DataSource reads
        // mMenuItems and mMeasurementMode when it builds each cell.
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        
        // 日測、多通道與分析之光譜圖
        if (mMeasurementMode.equals("daily") || mMeasurementMode.equals("recordmultiple") || mMeasurementMode.equals("multipleAnalyze"))
            mListView.setOnItemClickListener(listViewItemClickListener);
        
    }
    
    /**
     * Single and multiple get their own titles and need no further setup. Every other mode gets
     * the analyze title plus the view and data setup in AnalyzeSetting.
     */
    private void CheckMode(Bundle data)
    {
        if (mMeasurementMode.equals("single")) this.setupTitle(getString(R.string.title_activity_single));
        else if (mMeasurementMode.equals("multiple")) this.setupTitle(getString(R.string.title_activity_multiple));
        else
        {
            this.setupTitle(getString(R.string.label_analyze));
            AnalyzeSetting(data);
        }
    }
    
    /**
     * Tracing the branches: daily hides textView1 and the next button, keeps the reference views,
     * and loads no measurements. recordmultiple hides textView1 and the next button, then, like
     * multipleAnalyze, hides both reference views and loads measurements. multipleAnalyze also
     * adds the home button but keeps the next button.
     */
    private void AnalyzeSetting(Bundle data)
    {
        // 分析模式下隱藏不需要的View
        tempTextView = (TextView) (findViewById(R.id.textView1));
        tempTextView.setVisibility(View.GONE);
        if (mMeasurementMode.equals("recordmultiple"))
        {
            // 執行多通道事件時, 隱藏下一步按鈕
            tempTextView = (TextView) (findViewById(R.id.nextbutton));
            tempTextView.setVisibility(View.GONE);
        }
        if (mMeasurementMode.equals("daily"))
        {
            // 執行每日測試事件時, 隱藏下一步按鈕
            tempTextView = (TextView) (findViewById(R.id.nextbutton));
            tempTextView.setVisibility(View.GONE);
        }
        else
        {
            if (mMeasurementMode.equals("multipleAnalyze")) {
                this.setupHomeButton();
            }
            
            tempTextView = (TextView) (findViewById(R.id.ref_button));
            tempTextView.setVisibility(View.GONE);
            tempTextView = (TextView) (findViewById(R.id.ref_text));
            tempTextView.setVisibility(View.GONE);
            
            // 置換參數
            Parcelable[] parcelables = data.getParcelableArray("measurements");
            // A missing array leaves mMeasurements empty, and null entries inside the array are
            // skipped.
            if (parcelables != null)
            {
                for (Parcelable p : parcelables)
                    if (p != null) mMeasurements.add((Measurement)p);
                
                // 多通道 or 分析 如果沒改ref param, 一律帶入量測的ref param
                if (!SpectrumDataProcessor.mIsChangeLocal) {
                    // Unless refChart has flagged a local change, the first stored measurement's
                    // PAR index becomes the global reference, which showRef labels right after
                    // this in onCreate.
                    SpectrumDataProcessor.selectedPAR_L = mMeasurements.get(0).getParIndex();
                }
            }
        }
    }
    
    /**
     * 顯示Ref.參考光譜, 依據全域變數 SpectrumDataProcessor.selectedPAR_L
     */
    private void showRef()
    {
        // The prefix Ref.: is exactly five characters long, and both span offsets below depend on
        // that length.
        String refTempString = "Ref.:" + S.getCurrentPARName(SpectrumDataProcessor.selectedPAR_L);
        
        // 部分文字放大縮小, 顏色變換
        SpannableString spStr = new SpannableString(refTempString);
        // Example: with a parameter name of 3 characters the string has 8; indices 0 to 5 (the
        // prefix) turn yellow and 5 to 8 (the name) are drawn at 70% size. Changing the prefix
        // means changing both offsets.
        spStr.setSpan(new RelativeSizeSpan(0.7f), 5, spStr.length(), 0);
        spStr.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 5, 0);
        
        refTextView = (TextView) findViewById(R.id.ref_text);
        refTextView.setText(spStr);
    }
    
    /**
     * 修改變數中指定的參數, 再顯示。
     */
    @Override protected void onResume()
    {
        // Redrawing here picks up any change to the static selectedPAR_L made while another screen
        // was in front.
        super.onResume();
        
        // 指定參考光譜
        showRef();
    }
    
    /**
     * Opens KnowledgeActivity in local parMode. Setting the static mIsChangeLocal first means
     * later AnalyzeSetting runs keep the current reference instead of replacing it with the first
     * measurement's PAR index.
     */
    public void refChart(View view)
    {
        Intent intent = new Intent(this, KnowledgeActivity.class);
        SpectrumDataProcessor.mIsChangeLocal = true;
        intent.putExtra("parMode", "local");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    }
    
    /**
     * multipleAnalyze sends the measurements to SaveResultActivity with editMode false and waits
     * for a result under request code 2, which onActivityResult handles. Every other mode opens
     * BacklightSubtractionActivity with the mode and an empty selectedParameters list.
     */
    public void nextStep(View view)
    {
        // 下一步點擊事件
        if (mMeasurementMode.equals("multipleAnalyze"))
        {
            Intent intent = new Intent(this, SaveResultActivity.class);
            intent.putExtra("measurementMode", mMeasurementMode);
            // Measurement is a Parcelable subtype, so the list is copied into an array to use the
            // Parcelable-array extra.
            Measurement[] measurements = new Measurement[mMeasurements.size()];
            for (int i = 0; i < mMeasurements.size(); i++)
                measurements[i] = mMeasurements.get(i);
            intent.putExtra("measurements", measurements);
            intent.putExtra("editMode", false);
            // requestCode=2, 帶有請求回傳值
            startActivityForResult(intent, 2);
        }
        else
        {
            ArrayList<String> selectedParameters = new ArrayList<String>();
            Intent intent = new Intent(this, BacklightSubtractionActivity.class);
            intent.putExtra("measurementMode", mMeasurementMode);
            intent.putExtra("selectedParameters", selectedParameters);
            
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
        }
    }
    
    // Cell點擊事件: 多通道結果不同、分析結果不同
    private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        // With a single section, the row number indexes both mMenuItems and S.myKeys.
        // Multi-channel modes send the parameter key string as translateToAnalyze, while daily
        // sends the row index plus S.currentBook, so the two result screens receive that extra
        // with different types.
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TableViewCellPosition pos = mAdapter.getCellPositionForPosition(position);
            
            Intent intent;
            
            if (mMeasurementMode.equals("multipleAnalyze") || mMeasurementMode.equals("recordmultiple"))
            {
                intent = new Intent(ParameterChooserActivity.this, MultipleAnalyzeResultActivity.class);
                intent.putExtra("translateToAnalyze", S.myKeys[pos.row]);
            }
            else
            {
                intent = new Intent(ParameterChooserActivity.this, AnalyzeResultActivity.class);
                intent.putExtra("translateToAnalyze", pos.row); //param Index
                intent.putExtra("selectedParameters", S.currentBook);
            }
            intent.putExtra("measurementMode", mMeasurementMode);
            
            // In daily mode this array is empty, because AnalyzeSetting loads no measurements for
            // it.
            Measurement[] measurements = new Measurement[mMeasurements.size()];
            
            for (int i = 0; i < mMeasurements.size(); i++)
                measurements[i] = mMeasurements.get(i);
            
            intent.putExtra("measurements", measurements);
            
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
        }
    };
    
    // 判斷從下一個動作返回給予的數值
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 2, used by nextStep, is acted on. A result code of 3 passes the
        // returned intent up with RESULT_CANCELED and goes back through the base class, skipping
        // this class's back animation. Any other result, including a cancel, reports 2 to the
        // caller with an empty intent and finishes.
        super.onActivityResult(requestCode, resultCode, data);
        
        // 從nextpage回來要結束頁面
        if (requestCode == 2)
        {
            if(resultCode == 3)
            {
                setResult(RESULT_CANCELED, data);
                super.onBackPressed();
            }
            else
            {
                setResult(2, new Intent());
                finish();
            }
        }
    }
    
    // 返回鍵動畫
    @Override public void onBackPressed()
    {
        // The slide-out plays after the base back handling, mirroring the slide-in used when this
        // screen opens others.
        super.onBackPressed();
        overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
    }
    
    /**
     * 第二層 繪製表格
     * @brief cellView呈現格式
     */
    private class DataSource extends BaseTableViewDataSource
    {
        /**
         * One section whose rows match mMenuItems one to one.
         */
        @Override public int numberOfSections(TableViewAdapter adapter) {
            return 1;
        }
        
        @Override public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
            return mMenuItems.length;
        }
        
        @Override public View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition pos, boolean isFirstRow, boolean isLastRow)
        {
            View cell = adapter.standardCellViewForPosition(pos);
            TextView titleTextView = (TextView) cell.findViewById(R.id.cell_title_textview);
            
            titleTextView.setTextSize(16);
            titleTextView.setText(mMenuItems[pos.row]);
            
            TextView detailTextView = (TextView) cell.findViewById(R.id.cell_detail_textview);
            detailTextView.setVisibility(View.GONE);
            
            // 顯示每一個項目右側的箭頭
            if (mMeasurementMode.equals("multipleAnalyze") || mMeasurementMode.equals("recordmultiple") || mMeasurementMode.equals("daily"))
            {
                // The arrow appears in exactly the three modes where onCreate attaches the row
                // click listener, and it is drawn at half size on both axes.
                ImageView accImageView = (ImageView) cell.findViewById(R.id.cell_accessory_image_view);
                accImageView.setBackgroundResource(R.drawable.arrow);
                
                accImageView.setScaleX(0.5f);
                accImageView.setScaleY(0.5f);
                
                accImageView.setVisibility(View.VISIBLE);
            }
            return cell;
        }
        
    }
}
