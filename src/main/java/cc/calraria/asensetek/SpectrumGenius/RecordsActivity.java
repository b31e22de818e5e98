/*
 * Lists stored measurements in one of two layouts chosen by the launching intent: from a diary it
 * lists the Record rows of S.currentBook, and from the main screen it lists single or multiple
 * Books picked with a two-button segment. DAO queries on S.daoSession fill mRecords, singleBooks
 * and multipleBooks; the inner DataSource reads those same fields to build cells, so every change
 * reloads a list and then calls mAdapter.reloadData. An edit toggle switches row taps from opening
 * a result screen to ticking row indices in mSelectedRows, which deleteSelectedRecords later
 * removes on a background task. The diary layout also offers email export, analysis and a new
 * measurement, sharing state through the static S holder.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RecordsActivity extends BaseActivity{

	private static final String TAG = "RecordsActivity";
	private ListView mListView;
	private TextView mEmailView;
	private TextView mDelAnalyzeView;
	private TextView mMeasureView;
	private ToggleButton mSingleButton;
	private ToggleButton mMultipleButton;
	/**
	 * Parsed from the tag of the tapped segment in segmentClicked; only consulted when transType
	 * is FromMain.
	 */
	private int mMode = 0;  // 0:single, 1:multiple
	private TableViewAdapter mAdapter;
	private String[] mParameterKeys;
	
	/**
	 * Filled only in diary mode; singleBooks and multipleBooks are filled only in main mode, so
	 * each branch must read the list its mode loaded.
	 */
	private List<Record> mRecords;
	private List<Book> singleBooks;
	private List<Book> multipleBooks;
	private boolean mIsEditing;
	private boolean mIsSending;
	/**
	 * Row indices into whichever list is shown, not database ids; a TreeSet keeps them sorted so
	 * deletion can walk them from the highest index down.
	 */
	private TreeSet<Integer> mSelectedRows;
	/**
	 * DataSource reports a single section, so cellPosition.row is directly an index into the
	 * current list. Outside edit mode a tap sets S.currentBook or S.currentRecord before opening a
	 * screen that reads them; in single main mode the book's record is fetched with unique(),
	 * which expects at most one record per book.
	 */
	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TableViewCellPosition cellPosition = mAdapter.getCellPositionForPosition(position);
			if(!mIsEditing) {
				if(transType == translateType.FromDiary.ordinal()) {
					S.currentRecord = mRecords.get(cellPosition.row);
					showSingleRecord();
				}
				if(transType == translateType.FromMain.ordinal()) {
					if(mMode==0) {
						RecordDao recordDao = S.daoSession.getRecordDao();
						S.currentBook = singleBooks.get(cellPosition.row);
						S.currentRecord = recordDao.queryBuilder().where(RecordDao.Properties.BookId.eq(S.currentBook.getId())).unique();
						showSingleRecord();
					} else {
						S.currentBook = multipleBooks.get(cellPosition.row);
						showMultipleRecord();
					}
				}
			} else {
				// Tapping a ticked row unticks it; the reload redraws the checkbox images from
				// mSelectedRows.
				if (mSelectedRows.contains(cellPosition.row)) {
					mSelectedRows.remove(cellPosition.row);
				} else {
					mSelectedRows.add(cellPosition.row);
				}
				mAdapter.reloadData();
			}
		}
	};
	/**
	 * Holds a translateType ordinal, and every branch compares it against ordinal(), so the enum
	 * order must match what callers put in the extra.
	 */
	private int transType;
	
	public enum translateType {FromDiary, FromMain };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_records);

	    // The launching intent must carry this int; getExtras() returns null when the intent has
	    // no extras at all.
	    transType = getIntent().getExtras().getInt("translateToRecord");
	    
	    
	    // Custom buttons in Top bar
	    setupBackButton();
	    // In diary mode the title is the book's name, so S.currentBook must already be set by the
	    // caller.
	    if(transType == translateType.FromDiary.ordinal()) {
	    	setupTitle(S.currentBook.getName());
		    
	    } else {
	    	setupTitle(getString(R.string.title_activity_records));
	    }
	    setupEditButton();
	    
	    
	    mSingleButton = (ToggleButton) findViewById(R.id.left_segment);
	    mMultipleButton = (ToggleButton) findViewById(R.id.center_segment);
	    mEmailView = (TextView) findViewById(R.id.btn_email);
	    mDelAnalyzeView = (TextView) findViewById(R.id.btn_delete_analyze);
	    mMeasureView = (TextView) findViewById(R.id.btn_measure);
	    
	    LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_layout1);
	    // Diary mode hides the segment toolbar and shows the three actions with the middle one
	    // labelled analyze; main mode shows the segments and keeps the actions hidden until
	    // editing begins.
	    if(transType == translateType.FromDiary.ordinal()) {
	    	mSingleButton.setVisibility(View.GONE);
	    	mMultipleButton.setVisibility(View.GONE);
	    	toolbarLayout.setVisibility(View.GONE);
	    	mDelAnalyzeView.setText(R.string.label_analyze);
	    	mEmailView.setVisibility(View.VISIBLE);
	    	mDelAnalyzeView.setVisibility(View.VISIBLE);
	    	mMeasureView.setVisibility(View.VISIBLE);
	    } else {
	    	toolbarLayout.setVisibility(View.VISIBLE);
	    	mSingleButton.setVisibility(View.VISIBLE);
	    	mMultipleButton.setVisibility(View.VISIBLE);
	    	mDelAnalyzeView.setText(R.string.label_delete);
	    	mEmailView.setVisibility(View.GONE);
	    	mDelAnalyzeView.setVisibility(View.GONE);
	    	mMeasureView.setVisibility(View.GONE);
	    }
	    mIsEditing = false;
	    mIsSending = false;
	    mSelectedRows = new TreeSet<Integer>();
	    // Matches the initial mMode of 0, the single segment.
	    mSingleButton.setChecked(true);
	    
	    
	    // First load of the list for this mode; onResume reloads it again each time the screen
	    // returns to the front.
	    if(transType == translateType.FromDiary.ordinal()) {
	    	RecordDao recordDao = S.daoSession.getRecordDao();

	    	mRecords = recordDao.queryBuilder().where(RecordDao.Properties.BookId.eq(S.currentBook.getId())).list();

	    } else {
	    	BookDao bookDao = S.daoSession.getBookDao();
	    	
	    	singleBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeSingle.ordinal())).list();
	    	multipleBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeMultiple.ordinal())).list();
	    	
	    }
	    
	    
	    // Set up "ListView" Adapter
	    mListView = (ListView) findViewById(R.id.menu_listview);
        mAdapter = new TableViewAdapter(this, new DataSource());
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(listViewItemClickListener);
        
        // commit() writes the time synchronously, so the stored viewing time is on disk before the
        // list is shown.
        SharedPreferences.Editor editor = S.pref.edit();
        long currentTime = System.currentTimeMillis();
        editor.putLong("PREF_RECORDS_LAST_VIEWED_TIME", currentTime);
        editor.commit();
	}
	
	public void setupEditButton () {
        // Tapping edit does nothing while the current list is empty; otherwise it clears any ticks
        // and flips mIsEditing, then restyles the bar and action buttons for the new state.
        setupRightBarButton(R.drawable.btn_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(transType == translateType.FromDiary.ordinal()) {
            		if(mRecords.size()==0) return;
	    		} else {
	    			if(mMode==0) {
	    				if(singleBooks.size()==0) return;
	    			} else {
	    				if(multipleBooks.size()==0) return;
	    			}
	    		}
            	mSelectedRows.clear();
            	mIsEditing = !mIsEditing;
                if (!mIsEditing) {
                    setupRightBarButton(R.drawable.btn_edit);
                    visibleLeftBarButton();
                    if(transType == translateType.FromDiary.ordinal()) {
                    	mDelAnalyzeView.setText(R.string.label_analyze);
        			    mDelAnalyzeView.setBackgroundResource(R.drawable.btn2_3x);
        			    mEmailView.setVisibility(View.VISIBLE);
        			    mMeasureView.setVisibility(View.VISIBLE);
        			} else {
        				// In main mode the delete button is the only action, so leaving edit mode
        				// just hides it.
        				mDelAnalyzeView.setVisibility(View.INVISIBLE);
        			}
                }
                else {
                    setupRightBarButton(R.drawable.btn_remove);
                    goneLeftBarButton();
                    if(transType == translateType.FromDiary.ordinal()) {
                    	mDelAnalyzeView.setText(R.string.label_delete);
                    	// setWidth takes pixels, so the delete label gets a fixed 130-pixel width
                    	// whatever the screen density.
                    	mDelAnalyzeView.setWidth(130);
        			}
                    mEmailView.setVisibility(View.INVISIBLE);
        			mMeasureView.setVisibility(View.INVISIBLE);
        			mDelAnalyzeView.setVisibility(View.VISIBLE);
        			mDelAnalyzeView.setBackgroundResource(R.drawable.btn_4_3x);
                }

                mAdapter.reloadData();
            }
        });
	}
	/**
	 * Each segment's tag must be a numeric string ("0" single, "1" multiple) or parseInt throws.
	 * Only the adapter is refreshed here; the newly shown list is the one loaded at creation or by
	 * the last onResume or delete for that mode.
	 */
	public void segmentClicked(View view) {
    	mSingleButton.setChecked(false);
    	mMultipleButton.setChecked(false);
    	ToggleButton v = (ToggleButton) view;
    	v.setChecked(true);
    	mMode = Integer.parseInt((String) v.getTag());
    	// Ticked rows belong to the segment left, so the selection starts empty in the new one.
    	mSelectedRows.clear();
    	mAdapter.reloadData();
    }
    
    public void processDelAnalyze(View view) {
    	// In edit mode this button means delete: edit mode is left and the buttons restored before
    	// deleteSelectedRecords runs, which still reads the ticked rows.
    	if(mIsEditing) {
    		setupRightBarButton(R.drawable.btn_edit);
    		visibleLeftBarButton();
    		mIsEditing = false;
    		if(transType == translateType.FromDiary.ordinal()) {
    			mDelAnalyzeView.setText(R.string.label_analyze);
			    mDelAnalyzeView.setBackgroundResource(R.drawable.btn2_3x);
			    mEmailView.setVisibility(View.VISIBLE);
			    mMeasureView.setVisibility(View.VISIBLE);
			}
    		else mDelAnalyzeView.setVisibility(View.GONE);
    		
    		deleteSelectedRecords();
    	} else {
    		if(transType == translateType.FromDiary.ordinal()) {
    			RecordDao recordDao = S.daoSession.getRecordDao();
    			long count = recordDao.queryBuilder().where(RecordDao.Properties.BookId.eq(S.currentBook.getId())).count();
    			
    			// Analysis compares records within a book, so a book with zero or one record only
    			// gets a warning dialog; two or more open the parameter chooser in daily mode.
    			if(count < 2) {
    				new AlertDialog.Builder(self)
					.setTitle(R.string.label_warning)
					.setMessage(R.string.message_daily_record_check)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
    			} else {
    				Intent intent = new Intent(this, ParameterChooserActivity.class);
    				intent.putExtra("measurementMode", "daily");
		            startActivity(intent);
		            overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary); 
    			}
    			
    		} else {
    			// Outside a diary this only switches the bar into edit mode; the adapter is not
    			// reloaded here.
    			mIsEditing = true;
    			setupRightBarButton(R.drawable.btn_remove);
                goneLeftBarButton();
    		}
    		
    	}
    }
    
    public void processEmail(View view) {
    	// With no records there is nothing to export, so no dialog or task is started.
    	if(mRecords.size()==0) return;
    	
    	// The progress dialog stays up until onPostExecute dismisses it after the background work
    	// finishes.
    	final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_data_processor));
        
        new AsyncTask<Void, Void, Void>() {
        	private Intent mEmailIntent;
			@Override
			protected Void doInBackground(Void... params) {
				// ACTION_SEND_MULTIPLE is used because up to three attachments go into
				// EXTRA_STREAM.
				mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				mEmailIntent.setType("application/octet-stream");
				
				// Subject
				SimpleDateFormat sdf = new SimpleDateFormat("yMMdd-HHmmss");
				// The subject is the book name, "-daily-", then the book's creation time as year,
				// two-digit month and day, a dash, and hour, minute and second.
				String subjectFormat = String.format("%s-daily-%s",
						S.currentBook.getName(),
						sdf.format(S.currentBook.getCreatedAt()));
				mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectFormat);
				
				// Body 
				List<Measurement> measurements = new ArrayList<Measurement>();
				MeasurementDao measurementDao = S.daoSession.getMeasurementDao();
				// Collects one measurement per record in list order; unique() expects at most one
				// measurement per record id.
				for(Record record : mRecords) {
					measurements.add(measurementDao.queryBuilder().where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique());	
				}
				String bodyHTML = ExportHtml.generateDailyEmail(measurements);
				// The HTML body is converted with Html.fromHtml and attached only when the
				// generator returns non-null.
				if(bodyHTML != null) {
					mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyHTML));
				}
				
				// Attachment
				ArrayList<Uri> uris = new ArrayList<Uri>();
				Uri uri;
				// Existing files in the attachment folder are deleted first so attachments from an
				// earlier export of the same book are not left beside the new ones.
				String fullPath = SpectrumDataProcessor.getStorageMetaPath("single", S.currentBook.getCreatedAt());
				File folder = new File(fullPath);
				if(folder.exists()) { 
					File[] filelist = folder.listFiles();
		            for(File file : filelist){
		            	file.delete();
		            }
				} else {
					folder.mkdirs();
				}
				
				// table.png
				Bitmap bitmap = ExportHtml.generateMeasureTable(false, measurements, true);
				File saveFile = UtilImageProcess.getAttachFile(fullPath+"/table.png", bitmap);
				uri = Util.UriFromFile(getApplicationContext(), saveFile);
				uris.add(uri);
				
				// .csv
				String csvString = ExportHtml.generateDailyCSVfile(measurements);
				// The CSV is the measurement table followed by the per-record info rows, and the
				// file is named like the subject, so the attachment name matches the email
				// subject.
				List<Record> records = S.daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(S.currentBook.getId())).list();
				csvString += ExportHtml.generateDailyInfoCSVfile(records);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yMMdd-HHmmss");
				String subjectFormat2 = String.format("%s-daily-%s",
					S.currentBook.getName(),
					sdf2.format(S.currentBook.getCreatedAt()));
				File saveFile2 = UtilImageProcess.getAttachCSVFile(fullPath+"/"+subjectFormat2+".csv", csvString);
				uri = Util.UriFromFile(getApplicationContext(), saveFile2);
				uris.add(uri);
				
				
				// AST file
				
				try {
					// The AST file needs the app's versionName for its header, then the diary
					// records, then the final build; any exception leaves this attachment out
					// while the image and CSV are still sent.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			        ASTFileManager astDailyFileManager = new ASTFileManager();
			        astDailyFileManager.buildASTHeader("Diary", "SGAL", pInfo.versionName, fullPath);
			        astDailyFileManager.buildASTDiary(self, records, fullPath);
			        File saveFile3 = astDailyFileManager.buildAST("daily", fullPath);
					uri = Util.UriFromFile(getApplicationContext(), saveFile3);
					uris.add(uri);
				} catch(Exception e) {
					
				}
				
				
				mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				
				return null;
			}
			@Override
            protected void onPostExecute(Void result) {
				hud.dismiss();
				
				// Runs on the UI thread after doInBackground, so the chooser opens only once every
				// attachment URI has been added.
				Intent chooseIntent = Intent.createChooser(mEmailIntent, "Email:");
				startActivity(chooseIntent);
				S.increaseEmailTimes();
            }
			
        }.execute();
        
         
    }
    
    public void processMeasurement(View view) {
    	// Diary mode measures in "daily" mode; the main screen starts a "single" measurement.
    	String  mode = transType == translateType.FromDiary.ordinal() ? "daily" : "single";
    	
    	{
    	String values ="";
    	ArrayList<String> list = new ArrayList<String>();
    	String[] parameters = S.getChooseParameters(mode);
    	// Builds both the parameter name list and a colon-joined index string; for three
    	// parameters values becomes "0:1:2:" and the substring drops the trailing colon to give
    	// "0:1:2".
    	for(int i = 0 ; i < parameters.length;i++)
    	{
    		list.add(parameters[i]);
    		values = values + i + ":";
    	}
    	
    	values = values.substring(0,values.length()-1);
    	SharedPreferences.Editor editor = S.pref.edit();
    	// The index string is stored under this key whichever mode was chosen above.
    	editor.putString("PREF_DEFAULT_SINGLE_PARAMS", values);
    	editor.commit();
    	
	    Intent intent = new Intent(this, BacklightSubtractionActivity.class);
	    intent.putExtra("measurementMode", mode);
	    intent.putExtra("selectedParameters", list);

		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.stationary);
    	}
    }
    
    /**
     * Works on indices in mSelectedRows against the lists as they stand, deleting photo files and
     * database rows in the background, then reloads the current list on the UI thread.
     */
    public synchronized void deleteSelectedRecords() {

    	final ProgressDialog hud = ProgressDialog.show(this, null, getString(R.string.message_deleting));
        
        new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for(int i : mSelectedRows.descendingSet()) {
					// For a diary row both photo files are removed if present, then the record's
					// measurement is cascade-deleted before the record itself.
					if(transType == translateType.FromDiary.ordinal()) {
						Record record = mRecords.get(i);
						Measurement measurement = S.daoSession.getMeasurementDao().queryBuilder().where(MeasurementDao.Properties.RecordId.eq(record.getId())).unique();
						if(record.getLightPhoto() != null) {
							File file = new File(record.getLightPhoto());
							if(file.exists()) {
								file.delete();
							}
						}
						if(record.getPlantPhoto() != null) {
							File file = new File(record.getPlantPhoto());
							if(file.exists()) {
								file.delete();
							}
						}
						measurement.deleteCascade();
						record.delete();
					} else {
						// A single book has at most one measurement, fetched with unique() by book
						// id.
						if(mMode==0) {
							Book book = singleBooks.get(i);
							Measurement measurement = S.daoSession.getMeasurementDao().queryBuilder().where(MeasurementDao.Properties.BookId.eq(book.getId())).unique();
							if(singleBooks.get(i).getLightPhoto() != null) {
								File file = new File(singleBooks.get(i).getLightPhoto());
								if(file.exists()) {
									file.delete();
								}
							}
							if(singleBooks.get(i).getPlantPhoto() != null) {
								File file = new File(singleBooks.get(i).getPlantPhoto());
								if(file.exists()) {
									file.delete();
								}
							}
							singleBooks.get(i).deleteCascade();
							measurement.deleteCascade();
						} else {
							Book book = multipleBooks.get(i);
							// A multiple book can own several measurements, so every one with this
							// book id is deleted after the book.
							List<Measurement> measurements = S.daoSession.getMeasurementDao().queryBuilder().where(MeasurementDao.Properties.BookId.eq(book.getId())).list();
							if(multipleBooks.get(i).getLightPhoto() != null) {
								File file = new File(multipleBooks.get(i).getLightPhoto());
								if(file.exists()) {
									file.delete();
								}
							}
							if(multipleBooks.get(i).getPlantPhoto() != null) {
								File file = new File(multipleBooks.get(i).getPlantPhoto());
								if(file.exists()) {
									file.delete();
								}
							}
							multipleBooks.get(i).deleteCascade();
							for(Measurement measurement : measurements) {
								measurement.deleteCascade();
							}
							
						}
					}
				}
				// Cleared here so the next edit session starts with nothing ticked.
				mSelectedRows.clear();
				return null;
			}
			
			@Override
            protected void onPostExecute(Void result) {
				// Only the list for the current mode is re-queried, because the delete only
				// touched that mode's rows.
				if(transType == translateType.FromDiary.ordinal()) {
					RecordDao recordDao = S.daoSession.getRecordDao();
					mRecords = recordDao.queryBuilder().where(RecordDao.Properties.BookId.eq(S.currentBook.getId())).list();
				} else {
					BookDao bookDao = S.daoSession.getBookDao();
			    	if(mMode==0) {
			    		singleBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeSingle.ordinal())).list();
			    	} else {
			    		multipleBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeMultiple.ordinal())).list();
			    	}
				}
				
		        mAdapter.reloadData();
		        hud.dismiss();
            }
			
        }.execute();
    	
    }

	private class DataSource extends BaseTableViewDataSource {
		/**
		 * The table has a single section, which keeps cell rows equal to list indices.
		 */
		@Override
	    public int numberOfSections(TableViewAdapter tableViewAdapter) {
	        return 1;
	    }

		@Override
	    public int numberOfRowsInSection(TableViewAdapter tableViewAdapter, int section) {
			// The row count comes from the same list the click listener and delete task index
			// into.
			if(transType == translateType.FromDiary.ordinal()) {
		        return mRecords.size();
			} else {
				if(mMode == 0) {
					return singleBooks.size();
				} else {
					return multipleBooks.size();
				}
			}
	    }

	    @Override
	    public View viewForCellAt(final TableViewAdapter tableViewAdapter, TableViewCellPosition cellPosition, boolean isFirstRow, boolean isLastRow) {
	        View view = tableViewAdapter.standardCellViewForPosition(cellPosition);

	        final TextView cellTitleTextView = (TextView) view.findViewById(R.id.cell_title_textview);
	        TextView detailTextView = (TextView) view.findViewById(R.id.cell_detail_textview);
	        
	        // Diary cells hide the right accessory, show a checkbox in the info image while
	        // editing, and show the record's mark icon.
	        if(transType == translateType.FromDiary.ordinal()) {
	        	RelativeLayout rlayout = (RelativeLayout) view.findViewById(R.id.cell_right_accessory_layout);
		        rlayout.setVisibility(View.GONE);
		        
		        
		        Record record = mRecords.get(cellPosition.row);
		        
		        ImageView editIconImageView = (ImageView)view.findViewById(R.id.info_imageview);
		        if (mIsEditing) {
		            editIconImageView.setImageBitmap(null);
		            editIconImageView.setVisibility(View.VISIBLE);
		            if (mSelectedRows.contains(cellPosition.row)) {
		                editIconImageView.setImageResource(R.drawable.ic_cbox_checked);
		            } else {
		                editIconImageView.setImageResource(R.drawable.ic_cbox_unchecked);
		            }
		        } else {
		            editIconImageView.setVisibility(View.GONE);
		        }
		        
		        ImageView imageView = (ImageView) view.findViewById(R.id.cell_imageview);
		        if(record.getIcon() != null) {
		        	imageView.setImageBitmap(null);
		        	imageView.setVisibility(View.VISIBLE);
		        	int picId = record.getIcon();
			        // Only the three mark drawables are drawn; any other non-null icon id leaves
			        // the image view visible but empty, because its bitmap was just cleared.
			        switch(picId) {
	        		case R.drawable.mark_1_on:
	        			imageView.setImageResource(record.getIcon());
	        			break;
	        		case R.drawable.mark_2_on:
	        			imageView.setImageResource(record.getIcon());
	        			break;
	        		case R.drawable.mark_3_on:
	        			imageView.setImageResource(record.getIcon());
	        			break;
	        		}
		        } else {
		        	imageView.setVisibility(View.GONE);
		        }
		        
		        cellTitleTextView.setText(record.getProductName());
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		        detailTextView.setText(sdf.format(record.getCreatedAt()));
	        } else {
	        	// In single mode the cell shows the book's record for title and time; in multiple
	        	// mode the book's own fields are used.
	        	Record record = null;
	        	Book book;
	        	if(mMode==0) {
	        		book = singleBooks.get(cellPosition.row);
	        		record = S.daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(book.getId())).unique();
	        	}
	        	else book = multipleBooks.get(cellPosition.row);
	        	
	        	
	            // While editing, the checkbox takes the place of the cell image.
	            if (mIsEditing) {
	            	ImageView cellImageView = (ImageView) view.findViewById(R.id.cell_imageview);
			        cellImageView.setImageBitmap(null);
			        cellImageView.setVisibility(View.VISIBLE);
			        if (mSelectedRows.contains(cellPosition.row)) {
			        	cellImageView.setImageResource(R.drawable.ic_cbox_checked);
			        } else {
			        	cellImageView.setImageResource(R.drawable.ic_cbox_unchecked);
			        }
	            }
	            
	            
		        // A null product name leaves the title the standard cell view already carries.
		        if(mMode==0) {
		        	if(record.getProductName()!=null) {
		        		cellTitleTextView.setText(record.getProductName());
		        	}
		        } else {
		        	if(book.getProductName()!=null) {
		        		cellTitleTextView.setText(book.getProductName());
		        	}
		        }
		        
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		        detailTextView.setText(mMode==0? sdf.format(record.getCreatedAt()) : sdf.format(book.getCreatedAt()));
	        }
	        
	        return view;
	    }
	}
	
	
	/**
	 * The opened screen relies on S.currentBook, which the click listener sets just before calling
	 * this.
	 */
	private void showMultipleRecord() {
		Intent intent = new Intent(this, RecordMultipleActivity.class);
		intent.putExtra("measurementMode", "recordmultiple");
        intent.putExtra("saveMode", true);
        
	    startActivity(intent);
	}
	
	private void showSingleRecord () {
		
		ArrayList<String> values = new ArrayList<String>();
		// The result screen always receives the parameters chosen for daily mode, in both list
		// modes.
		String[] dailyParameters = S.getChooseParameters("daily");
		for(int i = 0 ; i < dailyParameters.length;i++)
		{
			values.add(dailyParameters[i]);
		}
		
		
		Intent intent = new Intent(this, SingleResultActivity.class);
		intent.putExtra("saveMode", true);
		intent.putExtra("selectedParameters", values);
        intent.putExtra("device_name", "");
        intent.putExtra("hideEmailButton", true);
        // The cast picks the Serializable overload of putExtra, since a bare null would match
        // several overloads.
        intent.putExtra("errorCode", (Serializable) null);
        
        MeasurementDao measurementDao = S.daoSession.getMeasurementDao();
        measurementDao.queryBuilder().list();
        
        // A book from the main screen is matched to its measurement by book id; a diary record is
        // matched by record id.
        if(transType == translateType.FromMain.ordinal()) {
        	Measurement measurement = measurementDao.queryBuilder().where(MeasurementDao.Properties.BookId.eq(S.currentBook.getId())).unique();
            intent.putExtra("measurementMode", "recordsingle");
            intent.putExtra("measurement", measurement);
        } else {
        	Measurement measurement = measurementDao.queryBuilder().where(MeasurementDao.Properties.RecordId.eq(S.currentRecord.getId())).unique();
	        intent.putExtra("measurementMode", "daily");
	        intent.putExtra("measurement", measurement);
        }
	    startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Plays the exit animation in the opposite direction to the one used when child screens
	    // open.
	    overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SpectrumDataProcessor.setInitialPAR();
		// Cleared so a record chosen before leaving this screen is not carried into the next tap;
		// the list is then re-queried so changes made in child screens show up.
		S.currentRecord = null;
		
		if(transType == translateType.FromDiary.ordinal()) {
			RecordDao recordDao = S.daoSession.getRecordDao();
	    	mRecords = recordDao.queryBuilder().where(RecordDao.Properties.BookId.eq(S.currentBook.getId())).list();
	    } else {
	    	BookDao bookDao = S.daoSession.getBookDao();
	    	if(mMode==0) singleBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeSingle.ordinal())).list();
	    	else multipleBooks = bookDao.queryBuilder().where(BookDao.Properties.BookType.eq(DailyActivity.bookType.MTypeMultiple.ordinal())).list();
	    	
	    }
		mAdapter.reloadData();
		
		
	}
	private void checkResult() {
	}
	
	
}
