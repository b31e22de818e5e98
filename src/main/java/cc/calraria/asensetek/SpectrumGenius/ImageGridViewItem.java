/*
 * Holds one image Uri for a grid row; the Uri can be replaced after construction.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.net.Uri;

public class ImageGridViewItem {
	private Uri imageUri;

	public ImageGridViewItem(Uri imageUri) {
        this.imageUri = imageUri;
	}

	public Uri getUri() {
		return imageUri;
	}

	public void setUri(Uri imageUri) {
		this.imageUri = imageUri;
	}
}
