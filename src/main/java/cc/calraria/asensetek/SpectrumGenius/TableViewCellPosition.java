package cc.calraria.asensetek.SpectrumGenius;

/**
 * A cell's section and row in a TableViewAdapter.
 * A row of SECTION_TITLE_MAGIC_ROW_NUM (-1) marks the section's header.
 */
public class TableViewCellPosition {
    /**
     * Section index first, then row index, where -1 means the header.
     */
    public TableViewCellPosition(int s, int r) {
        section = s;
        row = r;
    }

    public int section, row;
}
