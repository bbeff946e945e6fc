/*
 * Loads an image file in the background for an ImageView whose tag holds the file path, then shows
 * it on the UI thread. When loading yields nothing, a fallback drawable is shown instead.
 * doInBackground stores the view in mRoundImageView for onPostExecute to use. A per-instance map
 * of soft references is checked before the file is read.
 */
package com.peldevo.measure.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.peldevo.measure.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步加载图片
 * 
 */
public class ImageAsyncTask extends AsyncTask<ImageView, Void, Drawable> {
	private ImageView mRoundImageView;
	private HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * 
	 * 开启一个子线程，在后台去处理加载图片，不影响主界面的显示。
	 * 
	 */
	public ImageAsyncTask(Context context) {
		super();
	}

	public ImageAsyncTask() {
		super();
	}

	@Override
	protected Drawable doInBackground(ImageView... params) {
		Drawable drawable=null;
		// Only the first view passed to execute is used, and the string form of its tag is taken
		// as the file path.
		ImageView roundImageView = params[0];
		if (roundImageView.getTag() != null) {
			if (mImageCache.containsKey(roundImageView.getTag())) {
				SoftReference<Drawable> drawableRef = mImageCache.get(roundImageView.getTag().toString());
				//判断该Drawable是不是为空，如果为空说明软引用已被回收
				drawable = drawableRef.get();
				if (drawable != null)
					return drawable;
			}
			//还没有保存该图片，所以需要加载到内存中
			drawable = Drawable.createFromPath(roundImageView.getTag().toString());
		}
		
		mRoundImageView = roundImageView;
		return drawable;
	}

	@Override
	protected void onPostExecute(Drawable result) {

		if (result != null) {
			if (mRoundImageView.getTag() != null) {
				mRoundImageView.setImageDrawable(result);
			}
		} else {
			if (mRoundImageView.getTag() != null) {
				// If the tag is still set but no drawable was loaded, the bundled placeholder
				// image is shown.
				mRoundImageView.setImageResource(R.drawable.img);
			}
		}

		// The field is cleared so the task does not keep holding the view after delivering the
		// result.
		mRoundImageView = null;
	}

}
