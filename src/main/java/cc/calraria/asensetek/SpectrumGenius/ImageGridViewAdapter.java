/*
 * Builds the grid's rows. Each row shows one item's image and is tinted blue when the owning
 * activity has that item selected, and transparent white otherwise. Selection state is read from
 * the context, so the context must be an ImageGridActivity. Recycled rows keep a ViewHolder tag
 * that caches their ImageView.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

public class ImageGridViewAdapter extends ArrayAdapter {
	/**
	 * Caches the row's ImageView and is stored as the row's tag.
	 */
	static class ViewHolder {
		ImageView image;
	}

	private Context mContext;
	private int layoutResourceId;
	private ArrayList<ImageGridViewItem> mArrayList;

	public ImageGridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageGridViewItem> arrayList) {
		super(context, layoutResourceId, arrayList);
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		mArrayList = arrayList;
	}

	public int getCount() {
		return mArrayList.size();
	}

	public Object getItem(int position) {
		return mArrayList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		
		ImageGridActivity activity = (ImageGridActivity) mContext;
		
		// A row is inflated and tagged only when no recycled row is given; a recycled row reuses
		// its tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.image = (ImageView) row.findViewById(R.id.share_image);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		ImageGridViewItem item = mArrayList.get(position);
		holder.image.setImageURI(item.getUri());
		if (holder.image.getDrawable() != null) {
			Log.d("sample_dev", "getDrawable");
		} else {
			Log.d("sample_dev", "no getDrawable");
		}
		
		// The tint is reset first because a recycled row may still carry the tint of the item it
		// showed before.
		row.setBackgroundResource(R.color.Transparent_White);
		row.invalidate();
		
		if (activity.gridView.getChoiceMode() == StaggeredGridView.CHOICE_MODE_MULTIPLE) {
			if (activity.selectedUris.contains(item.getUri())) {
				row.setBackgroundResource(R.color.Transparent_Blue);
				row.invalidate();
			}
		} else {
			// Single mode compares by reference, matching the row whose Uri object is the one
			// stored as selectedUri.
			if (activity.selectedUri == item.getUri()) {
				row.setBackgroundResource(R.color.Transparent_Blue);
				row.invalidate();
			}
		}
		return row;
	}
}
