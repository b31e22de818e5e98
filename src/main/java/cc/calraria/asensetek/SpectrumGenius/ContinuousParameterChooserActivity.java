/*
 * Collects a diary name and a start date, checks both, and stores them as a new Book before
 * closing the screen. Focus listeners on the two text fields swap grey prompt text in and out, and
 * the date field opens a date picker. The picker writes the chosen date as yyyy/MM/dd, and
 * nextStep parses it back with that same pattern. onCreate also builds a list of localized
 * parameter names with a parallel array of selection flags. A delay value, its unit multiplier and
 * a repeat count are kept as fields and edited through integer dialogs that clamp each value to a
 * minimum.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ContinuousParameterChooserActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "ContinuousParameterChooserActivity";
	
	private TableViewAdapter mAdapter;
	/**
	 * Parallel to mMenuItems: flag i says whether item i is selected. onCreate sizes both arrays
	 * to the same key count.
	 */
	private boolean[] mIsMenuItemSelected;
	private String[] mMenuItems, mMenuKeys;

	/**
	 * Milliseconds per unit of mDelayTime. With the default, a delay of 1 means 60,000 ms.
	 */
	private int mDelayTimeMultipler = 60*1000;  // minute
	/**
	 * Delay count; editDelayTime keeps it at 1 or more.
	 */
	private int mDelayTime = 1;
	/**
	 * Repeat count; updateTotalTimes and editTotalTimes keep it at 2 or more.
	 */
	private int mTotalTimes = 5;
	private ListView mListView;
  private EditText bookText;
  private EditText startDayText;
  /**
   * Recreated on each showDateDialog call; it holds today's date until the picker's callback
   * overwrites it with the chosen one.
   */
  private Calendar myCalendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_continuous_parameter_chooser);

		setupTitle(getString(R.string.label_addnewdaily));
		setupBackButton();

		bookText = (EditText) findViewById(R.id.input_book_name);
		// The field is cleared on focus only while it still shows the hint, so a name the user
		// typed survives refocusing. On blur, an empty field gets the hint back in light grey.
		bookText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        String bookName = bookText.getText().toString();
        if (hasFocus) {
          if (bookName.equals(getText(R.string.label_enter_hint).toString())) {
            bookText.setText("");
            bookText.setTextColor(Color.BLACK);
          }
        } else {
          if (bookName == null || bookName.equals("")) {
            bookText.setText(R.string.label_enter_hint);
            bookText.setTextColor(getResources().getColor(R.color.LightGrey));
          }
        }
      }
    });
    startDayText = (EditText) findViewById(R.id.input_start_day);
    // Unlike the name field, gaining focus always clears this field and opens the picker, so an
    // earlier date is erased. If the picker is dismissed, losing focus restores the grey prompt.
    startDayText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        String dateStr = startDayText.getText().toString();
        if (hasFocus) {
          startDayText.setText("");
          startDayText.setTextColor(Color.BLACK);
          showDateDialog();
        } else {
          if (dateStr == null || dateStr.equals("")) {
            startDayText.setText(R.string.label_enter_date);
            startDayText.setTextColor(getResources().getColor(R.color.LightGrey));
          }
        }
      }
    });
    // Handles taps while the field already has focus, when no focus change fires to open the
    // picker.
    startDayText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startDayText.setText("");
        startDayText.setTextColor(Color.BLACK);
        showDateDialog();
      }
    });

		// init menu items
		mMenuItems = new String[S.myKeys.length];
		mIsMenuItemSelected = new boolean[S.myKeys.length];
		for(int i=0;i<S.myKeys.length;i++) {
			mMenuItems[i] = S.localizedNameForParam(this, S.myKeys[i]);
		}
		
		// preselect active parameters
		String[] prefKeys = S.pref.getString("PREF_DEFAULT_CONTINUOUS_PARAMS", "").split(":");		
		// Each non-empty piece of the colon-separated preference is parsed as an index into
		// mIsMenuItemSelected, so "0:3" marks items 0 and 3. An unset preference splits into one
		// empty piece, which is skipped. A non-numeric piece throws NumberFormatException.
		for(int i=0;i<prefKeys.length;i++) {
			if(prefKeys[i].length() > 0) {
				mIsMenuItemSelected[Integer.valueOf(prefKeys[i])] = true;
			}
		}
		
		// setup UI
		setupDelayTimeTextView();
		setupDelayTimeUnitSpinner();
		setupTotalTimesTextStepper();

		mListView = (ListView) findViewById(R.id.addnew_listview);

		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.item_measure_row, mMenuItems);
		// The ArrayAdapter shows mMenuItems as plain rows built from item_measure_row.
		mListView.setAdapter(adapter);
	}

  /**
   * The picker opens on today's date. Its month is zero-based, like Calendar.MONTH, so it is
   * stored unchanged.
   */
  public void showDateDialog() {
    myCalendar = Calendar.getInstance();
    int mYear = myCalendar.get(Calendar.YEAR);
    int mMonth = myCalendar.get(Calendar.MONTH);
    int mDay = myCalendar.get(Calendar.DAY_OF_MONTH);
    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, day);
        startDayText.setText(format.format(myCalendar.getTime()));
      }
    }, mYear, mMonth, mDay);
    datePickerDialog.setTitle(R.string.title_select_date);
    datePickerDialog.show();
  }

  /**
   * Adds 1 to the zero-based month and pads nothing: month 0 with day 5 gives "1" and "5" in the
   * result.
   */
  private String setDateFormat(int year, int month, int day) {
    return year + "-" + (month + 1) + "-" + day;
  }

  /**
   * Checks the name first, then the date. Each check rejects an empty value or one still showing
   * the prompt, shows a warning and returns. Only when both pass is a Book inserted, made current,
   * and the activity finished.
   */
  public void nextStep(View view) {
    String bookName = bookText.getText().toString();
    String startDay = startDayText.getText().toString();
    if (bookName == null || bookName.equals("") || bookName.equals(getString(R.string.label_enter_hint))) {
      new AlertDialog.Builder(self)
          .setTitle(R.string.label_warning)
          .setMessage(R.string.message_enter_daily_name)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          })
          .show();
      return;
    }
    if (startDay == null || startDay.equals("") || startDay.equals(getString(R.string.label_enter_date))) {
      new AlertDialog.Builder(self)
          .setTitle(R.string.label_warning)
          .setMessage(R.string.message_enter_daily_date)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          })
          .show();
      return;
    }

    Book book = new Book();
    book.setName(bookName);
    book.setProductName(bookName);
    // The type is stored as the enum constant's ordinal, so reordering that enum changes what
    // stored values mean.
    book.setBookType(DailyActivity.bookType.MTypeDiary.ordinal());
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
    // On a ParseException the created date is not set by this call, and the book is still
    // inserted.
    try {
      book.setCreatedAt(format.parse(startDay));
    } catch (ParseException e) {
    }
    S.daoSession.getBookDao().insert(book);
    S.currentBook = book;
    finish();
  }

	@Override
  public void onBackPressed() {
  	super.onBackPressed();
  	// Runs after super so this screen slides out to the right while the one beneath stays still.
  	overridePendingTransition(R.anim.stationary, R.anim.slide_out_to_right);
  }
	
	private void setupDelayTimeTextView() {
	}
	
	private void setupDelayTimeUnitSpinner() {
	}

	private void setupTotalTimesTextStepper() {
	}
	
	/**
	 * Picks the unit: position 0 is milliseconds (1), 1 is seconds (1000), 2 is minutes (60,000).
	 * Any other position leaves the multiplier as it was.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (pos == 0)
			mDelayTimeMultipler = 1;
		if (pos == 1)
			mDelayTimeMultipler = 1000;
		if (pos == 2)
			mDelayTimeMultipler = 60*1000;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// rows are offset by one against the selection array
			mIsMenuItemSelected[position-1] = !mIsMenuItemSelected[position-1];

			TextView rightTextView = (TextView) getActionBar().getCustomView().findViewById(R.id.right_button);
			// The right button reads "select none" once every flag is set, and "select all"
			// otherwise.
			rightTextView.setText(isAllMenuItemsSelected() ? R.string.label_select_none : R.string.label_select_all);

			mAdapter.reloadData();											
		}
	};

    /**
     * Supplies one section with a fixed title and one row per menu item.
     */
    private class DataSource extends BaseTableViewDataSource {

		@Override
		public String titleForSection(TableViewAdapter adapter, int section) {
			return getString(R.string.label_select_parameters);
		}
		
		@Override
		public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
			return mMenuItems.length;
		}

		@Override
		public View viewForCellAt(TableViewAdapter adapter,
				TableViewCellPosition position, boolean isFirstRow,
				boolean isLastRow) {

			View cell = adapter.standardCellViewForPosition(position);
			TextView titleView = (TextView) cell.findViewById(R.id.cell_title_textview);
			ImageView accessoryView = (ImageView) cell.findViewById(R.id.cell_accessory_image_view);
			
			titleView.setText(mMenuItems[position.row]);
			accessoryView.setBackgroundResource(R.drawable.ic_checked);
			boolean check = mIsMenuItemSelected[position.row];
			// GONE hides the checkmark on unselected rows and frees its space in the layout.
			accessoryView.setVisibility(check ? View.VISIBLE : View.GONE);
					
			return cell;
		}		

	}

	/**
	 * Adds a signed step, then raises the result to at least 2. From 2, a step of -1 gives 1,
	 * which is raised back to 2.
	 */
	private void updateTotalTimes(int value, TextView totalTimesTextView) {
		mTotalTimes += value;
		if(mTotalTimes < 2) {
			mTotalTimes = 2;
		}
		
		totalTimesTextView.setText("" + mTotalTimes);
	}

	/**
	 * Cancelling, empty input or unparsable text leaves both mTotalTimes and the label unchanged.
	 * A parsed value below 2 is raised to 2, so "0" shows as 2.
	 */
	private void editTotalTimes(final TextView totalTimesTextView) {
	  UtilDialog.showIntegerInputDialog(this, getString(R.string.label_total_times), "" + mTotalTimes, new UtilDialog.CompletionHandler() {

			@Override
			public void onComplete(String txt, boolean cancelled) {
				if(cancelled || txt.length() == 0) {
					return;
				}
		
				try {
					mTotalTimes = Integer.parseInt(txt);
				}catch(Exception e) {
					return;
				}

				if(mTotalTimes < 2) {
					mTotalTimes = 2;
				}
				
				totalTimesTextView.setText("" + mTotalTimes);
			}
			
		});
	}

	/**
	 * Follows the editTotalTimes flow with a minimum of 1, then also hides the soft keyboard.
	 */
	private void editDelayTime(final TextView delayTimeTextView) {
		EditText edit = new EditText(this);
		edit.setText("" + mDelayTime);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		UtilDialog.showIntegerInputDialog(this, getString(R.string.label_measure_delay), "" + mDelayTime, new UtilDialog.CompletionHandler() {
			
			@Override
			public void onComplete(String txt, boolean cancelled) {
				if(cancelled || txt.length() == 0) {
					return;
				}
		
				try {
					mDelayTime = Integer.parseInt(txt);
				}catch(Exception e) {
					return;
				}
				
				if(mDelayTime < 1) {
					mDelayTime = 1;
				}
				
				delayTimeTextView.setText("" + mDelayTime);
				
				// Hiding the keyboard needs a window token from a focused view. Without one it
				// returns, with the label already updated.
				View view = getCurrentFocus();
				if(view == null) {
					return;
				}
				
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		});
	}
	
	/**
	 * Returns false at the first unset flag. For a zero-length array the loop never runs, so it
	 * returns true.
	 */
	private boolean isAllMenuItemsSelected() {
		for(int i=0;i<mIsMenuItemSelected.length; i++) {
			if(!mIsMenuItemSelected[i]) {
				return false;
			}
		}
		return true;
	}
	
}
