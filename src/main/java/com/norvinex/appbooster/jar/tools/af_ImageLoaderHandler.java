package com.norvinex.appbooster.jar.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

/**
 * The class <b>af_ImageLoaderHandler</b> is a Handler which sets a loaded
 * image in an ImageView and shows it.
 */
public class af_ImageLoaderHandler extends Handler {

	//the image view to fill
	private final ImageView imageView;
	//the url of the image to load
	private final String imageUrl;
	//set if the corners are rounded
	private final boolean roundEdges;
	//set if we should set image in grey scale or not
	private final boolean greyscale;

	/**
	 * Handler() binds to the calling thread's Looper. Build it on the UI thread, because
	 * handleMessage touches the view.
	 */
	public af_ImageLoaderHandler(ImageView imageView, String imageUrl, boolean roundEdges, boolean greyscale) {
		super();
		this.imageView = imageView;
		this.imageUrl = imageUrl;
		this.roundEdges = roundEdges;
		this.greyscale = greyscale;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Messages with any other id are ignored.
		if (msg.what == af_ImageLoader.HANDLER_MESSAGE_ID) {
			Bitmap bitmap = msg.getData().getParcelable(af_ImageLoader.BITMAP_EXTRA);

			// the view may have been given another image meanwhile
			if (bitmap != null && this.imageUrl.equals(this.imageView.getTag())) {
				if (greyscale || roundEdges) {
					Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(out);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					if (roundEdges) {
						// The corner radius is an eighth of the shorter side: 32 for a 256x256
						// image.
						float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
						c.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
						// SRC_IN keeps the bitmap only where the round rect was drawn, so the
						// corners stay transparent.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					}
					if (greyscale) {
						ColorMatrix cm = new ColorMatrix();
						cm.setSaturation(0);
						paint.setColorFilter(new ColorMatrixColorFilter(cm));
					}
					// One draw applies both the mask and the grey filter.
					c.drawBitmap(bitmap, 0, 0, paint);
					bitmap = out;
				}
				this.imageView.setImageBitmap(bitmap);
				this.imageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
