/*
 * Feeds the guide pager exactly two IndicatorFragment pages. Position 1 is built as the
 * start-button page with the close control, any other position as a picture page, and no page
 * shows a title.
 */
package cc.calraria.asensetek.SpectrumGenius;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class IndicatorFragmentAdapter extends FragmentPagerAdapter{
	protected static final int CONTENT_COUNT = 2;
    	public IndicatorFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public Fragment getItem(int position) {
        if(position == 1) {
            return IndicatorFragment.newInstance(IndicatorFragment.TYPE_START_BUTTON,position);
        } else {
            return IndicatorFragment.newInstance(IndicatorFragment.TYPE_PIC,position);
        }
    }

    @Override
    public int getCount() {
        return CONTENT_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position){
        return "";
    }
}
