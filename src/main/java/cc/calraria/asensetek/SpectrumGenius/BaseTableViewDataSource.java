package cc.calraria.asensetek.SpectrumGenius;

import android.view.View;

/**
 * Supplies the sections and rows that a TableViewAdapter shows. By default there is one section,
 * with no title, and rows carry no item object.
 */
public abstract class BaseTableViewDataSource {

    /**
     * Only numberOfRowsInSection and viewForCellAt must be overridden. The defaults describe a
     * single untitled section.
     */
    public int numberOfSections(TableViewAdapter adapter) {
        return 1;
    }

    public abstract int numberOfRowsInSection(TableViewAdapter adapter, int section);

    /**
     * A null title means the section is shown without a header row.
     */
    public String titleForSection(TableViewAdapter adapter, int section) {
        return null;
    }

    /**
     * The default returns null, meaning the row carries no item object.
     */
    public Object itemForCellAt(TableViewAdapter adapter, TableViewCellPosition pos) {
        return null;
    }

    /**
     * The two flags tell whether the row is the first and the last row of its section.
     */
    public abstract View viewForCellAt(TableViewAdapter adapter, TableViewCellPosition pos,
                                       boolean isFirstRow, boolean isLastRow);
}
