/*
 * Lists the records of the book that is current when the view is created, each titled by its
 * ordinal and creation time. Outside edit mode, a tap makes that record current and opens
 * SingleResultActivity with its measurement. In edit mode, a tap toggles the row in mSelectedRows
 * and checkboxes are shown. onDelButtonCall starts deletion, which removes the selected records'
 * photo files, measurements and records on an AsyncTask, then queries the book again and refreshes
 * the list and count. The indices in mSelectedRows are positions in mRecords, so they are only
 * meaningful until mRecords is reloaded; deletion clears them before that reload.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class MultipleListFragment extends Fragment implements
		ViewTreeObserver.OnGlobalLayoutListener {

	private RelativeLayout mLayout;
	private ListView mListView;

	private TableViewAdapter mAdapter;
	private List<Record> mRecords;
	/**
	 * Positions in mRecords chosen while editing; a set, so a row is held at most once.
	 */
	private HashSet<Integer> mSelectedRows;
	/**
	 * Switched by onEditButtonCall; it decides both the checkbox display and what a tap does.
	 */
	private boolean mIsEditing = false;

	/**
	 * Presents mRecords as one section. Each cell shows its ordinal, creation time and, in edit
	 * mode, a checkbox image matching mSelectedRows.
	 */
	private class DataSource extends BaseTableViewDataSource {
		@SuppressLint("SimpleDateFormat")
		@Override
		public View viewForCellAt(TableViewAdapter adapter,
				TableViewCellPosition position, boolean isFirstRowInSection,
				boolean isLastRowInSection) {
			View vi = adapter.standardCellViewForPosition(position);

			TextView titleTextView = (TextView) vi
					.findViewById(R.id.cell_title_textview);
			TextView detailTextView = (TextView) vi
					.findViewById(R.id.cell_detail_textview);
			// English ordinal suffix for the row
			int i = position.row + 1;
			String suffix = "th";
			if (!(i % 100 == 11 || i % 100 == 12 || i % 100 == 13))
				switch (i % 10) {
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

			Record rd = mRecords.get(position.row);
			// 24-hour time after the date.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/ HH:mm:ss");
			titleTextView.setText(String.format("%d %s", i, suffix));
			detailTextView.setText(format.format(rd.getCreatedAt()));
			ImageView iv = (ImageView) vi.findViewById(R.id.cell_imageview);

			// The image is cleared before the checkbox resource is set, so a cell view always ends
			// up showing the state of its own row.
			if (mIsEditing == false) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setImageBitmap(null);
				iv.setVisibility(View.VISIBLE);
				if (mSelectedRows.contains(position.row)) {
					iv.setImageResource(R.drawable.ic_cbox_checked);
				} else {
					iv.setImageResource(R.drawable.ic_cbox_unchecked);
				}
			}
			return vi;
		}

		@Override
		public int numberOfRowsInSection(TableViewAdapter adapter, int section) {
			return mRecords.size();
		}
	}

	final static String TAG = "MultipleListFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_multiple_list, null);
		
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		Bundle args = this.getArguments();
		mMeasurementMode = args.getString("measurementMode");
		// The book is captured once here; the reload after deleting reads it too.
		localBook = S.currentBook;
		RecordDao recd = S.daoSession.getRecordDao();
		// Loads every record whose book id matches the captured book.
		mRecords = recd.queryBuilder()
				.where(RecordDao.Properties.BookId.eq(localBook.getId())).list();
		mSelectedRows = new HashSet<Integer>();

		TextView tv = (TextView) mLayout.findViewById(R.id.count_textview);
		tv.setText(mRecords.size() + "");
		mListView = (ListView) mLayout.findViewById(R.id.listview);
		mAdapter = new TableViewAdapter(this.getActivity(), new DataSource());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// Converts the ListView position into the adapter's cell position; ps.row indexes
				// mRecords.
				TableViewCellPosition ps = MultipleListFragment.this.mAdapter.getCellPositionForPosition(position);
				if (mIsEditing == false) {
					// showSingleRecord reads the current record's id from this same field, so this
					// assignment must come before the call.
					S.currentRecord = mRecords.get(ps.row);
					showSingleRecord(ps.row);
				} else {
					if (mSelectedRows.contains(ps.row)) {
						mSelectedRows.remove(ps.row);
					} else {
						mSelectedRows.add(ps.row);
					}
					// Reloading redraws the checkboxes to match the changed selection.
					mAdapter.reloadData();

				}

			}
		});

		return mLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onGlobalLayout() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private String mMeasurementMode;
	private Measurement[] mMeasurements;

	/**
	 * Builds the intent for the result screen. The selected parameters come from the "daily"
	 * choice, the device name is empty and the error list is null. The measurement is the one
	 * linked to the current record. The title has no space, so position 0 gives "1st" and 11 gives
	 * "12th".
	 */
	private void showSingleRecord(int position) {

		String deviceName = "";

		ArrayList<String> errorList = null;
		// Fill selected parameters with the daily chosen parameters
		ArrayList<String> selectedParameters = new ArrayList<String>();
		String[] chooseParameters = S.getChooseParameters("daily");
		for (int i = 0; i < chooseParameters.length; i++) {
			selectedParameters.add(chooseParameters[i]);
		}
		Intent i = new Intent(getActivity(), SingleResultActivity.class);
		i.putExtra("saveMode", true);
		i.putExtra("selectedParameters", selectedParameters);
		i.putExtra("device_name", deviceName);
		i.putExtra("hideEmailButton", true);
		i.putExtra("errorCode", errorList);

		int pos = position + 1;
		
		MeasurementDao dao = S.daoSession.getMeasurementDao();
		// unique() expects at most one measurement per record id.
		Measurement m = dao.queryBuilder().where(MeasurementDao.Properties.RecordId.eq(S.currentRecord.getId())).unique();
		
		i.putExtra("measurementMode", "recordmultiplesingle");
		i.putExtra("measurement", m);

		String suffix = "th";
		if (!(pos % 100 == 11 || pos % 100 == 12 || pos % 100 == 13))
			switch (pos % 10) {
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

		i.putExtra("title", String.format("%d%s", pos, suffix));

		startActivity(i);
	}

	public void onDelButtonCall() {

		// Rows that would remain after deletion. For example, 3 rows with 3 selected gives 0, so a
		// warning shows and nothing is deleted. With no rows selected the delete still runs but
		// removes nothing.
		int i = mListView.getAdapter().getCount() - mSelectedRows.size();
		if (i < 1) {
			AlertDialog.Builder d1 = new AlertDialog.Builder(getActivity()).setTitle(R.string.label_warning).setMessage(R.string.message_multiple_record_check);
			d1.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			d1.show();
		} else {
			deleteSelectedRecords();
		}
	}

	public void onEditButtonCall(boolean isEditing) {
		mIsEditing = isEditing;
		mAdapter.reloadData();
	}

	static final int REQ_TAKE_PICTURE = 1;
	static final int REQ_EDIT_NOTE = 2;
	static final int REQ_SELECT_PICTURE = 3;

	private Book localBook;

	/**
	 * Returns a sorted copy, ascending, so changes by the caller do not touch mSelectedRows.
	 */
	public TreeSet<Integer> getSelectedRows() {

		TreeSet<Integer> temp = new TreeSet<Integer>();
		temp.addAll(mSelectedRows);
		return temp;

	}

	public synchronized void deleteSelectedRecords() {

		// Shown before the task starts and dismissed in onPostExecute once the list has been
		// reloaded.
		final ProgressDialog hud = ProgressDialog.show(getActivity(), null,
				getString(R.string.message_deleting));
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {

				// mRecords is not changed inside this loop, so every selected index still points
				// at the record chosen. Photo files are deleted only when a path is set and the
				// file exists; then the measurement is cascade-deleted and the record removed.
				for (int row : mSelectedRows) {
					Record r = mRecords.get(row);

					MeasurementDao dao = S.daoSession.getMeasurementDao();
					Measurement m = dao.queryBuilder()
							.where(MeasurementDao.Properties.RecordId.eq(r.getId()))
							.unique();

					if (r.getLightPhoto() != null) {
						File f = new File(r.getLightPhoto());
						if (f.exists()) {
							f.delete();
						}
					}
					if (r.getPlantPhoto() != null) {
						File f = new File(r.getPlantPhoto());
						if (f.exists()) {
							f.delete();
						}
					}


					m.deleteCascade();
					r.delete();

				}

				// Cleared here because the indices would point at the wrong records after the
				// reload below.
				mSelectedRows.clear();

				return null;
			}

			protected void onPostExecute(Void result) {

				// Runs on the UI thread after the deletes: it queries the same captured book again
				// and updates the count label and the list.
				RecordDao rc = S.daoSession.getRecordDao();
				mRecords = rc.queryBuilder()
						.where(RecordDao.Properties.BookId.eq(localBook.getId()))
						.list();
				((TextView) mLayout.findViewById(R.id.count_textview)).setText(mRecords.size() + "");

				mAdapter.reloadData();
				hud.dismiss();

			}

		}.execute();

	}

}
