/*
 * Flattens a sectioned table, described by a BaseTableViewDataSource, into the single position
 * list a ListView uses. reloadData caches the row count and optional title of each section. Count,
 * item lookup and view creation then map a flat position back to a section and row through
 * getCellPositionForPosition. Header positions get a row of -1 and an inflated header view. Cell
 * views come from the data source, which calls back into the cell-inflating helpers.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TableViewAdapter extends BaseAdapter {

    private static final int SECTION_TITLE_MAGIC_ROW_NUM = -1;

    private BaseTableViewDataSource mSource;
    /**
     * The row counts and titles are cached, so changes in the source show only after reloadData.
     * They stay null if the source is null, and getCount then returns 0.
     */
    private int mNumberOfRows[];
    private String [] mSectionTitles;
    private LayoutInflater mInflater = null;

    public TableViewAdapter(Context ctx, BaseTableViewDataSource source) {
        mSource = source;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        reloadData();
    }

    public void reloadData() {
        if(mSource == null)
            return;

        int numberOfSections = mSource.numberOfSections(this);
        mNumberOfRows = new int[numberOfSections];
        mSectionTitles = new String[numberOfSections];
        for(int i = 0; i < mNumberOfRows.length; ++i) {
            mNumberOfRows[i] = mSource.numberOfRowsInSection(this, i);
            mSectionTitles[i] = mSource.titleForSection(this, i);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mNumberOfRows == null)
            return 0;

        int count = 0;
        for(int i = 0; i < mNumberOfRows.length; ++i) {
            // Each section counts its rows plus one for a non-null title. Sections of 2 and 3 rows
            // with titles "A" and null give a count of 2+1+3 = 6.
            count += mNumberOfRows[i] + (mSectionTitles[i] != null ? 1 : 0);
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        if (mNumberOfRows == null)
            return null;

        TableViewCellPosition pos = getCellPositionForPosition(i);
        return pos != null ?
                (pos.row == SECTION_TITLE_MAGIC_ROW_NUM ? mSectionTitles[pos.section] :
                        mSource.itemForCellAt(this, pos))
                : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(mSource == null)
            return null;

        TableViewCellPosition pos = getCellPositionForPosition(i);
        if(pos == null)
            return null;

        // Section header row
        if(pos.row == SECTION_TITLE_MAGIC_ROW_NUM) {
            TextView header = (TextView) mInflater.inflate(R.layout.section_header, null);
            header.setText(mSectionTitles[pos.section]);
            return header;
        }

        boolean isFirstRow = pos.row == 0;
        // isFirstRow and isLastRow refer to the row's own section, not to the whole list.
        boolean isLastRow = pos.row == mNumberOfRows[pos.section] - 1;
        return mSource.viewForCellAt(this, pos, isFirstRow, isLastRow);
    }

    /**
     * These helpers return null for a header position, because headers are built in getView
     * itself.
     */
    public View standardCellViewForPosition(TableViewCellPosition pos) {
        if(pos.row == SECTION_TITLE_MAGIC_ROW_NUM)
            return null;

        return mInflater.inflate(R.layout.list_row, null);
    }

    public View comparisonCellViewForPosition(TableViewCellPosition pos) {
        if(pos.row == SECTION_TITLE_MAGIC_ROW_NUM)
            return null;
        return mInflater.inflate(R.layout.comparison_list_row, null);
    }

    public View purchaseCellViewForPosition(TableViewCellPosition pos) {
        if(pos.row == SECTION_TITLE_MAGIC_ROW_NUM)
            return null;
        return mInflater.inflate(R.layout.purchase_list_row, null);
    }

    /**
     * Walks the sections, using up one position for each title and then that section's rows. For
     * titles "A" and null with rows 2 and 3: position 0 gives (0,-1), position 2 gives (0,1),
     * position 3 gives (1,0), and position 6 or more gives null.
     */
    public TableViewCellPosition getCellPositionForPosition(int position) {
        int prev = position;
        for(int i = 0; i < mNumberOfRows.length; ++i) {
            if(mSectionTitles[i] != null) {
                if(prev == 0)
                    return new TableViewCellPosition(i, SECTION_TITLE_MAGIC_ROW_NUM);
                prev -= 1;
            }

            if(prev < mNumberOfRows[i]) {
                return new TableViewCellPosition(i, prev);
            }
            prev -= mNumberOfRows[i];
        }

        return null;
    }
}
