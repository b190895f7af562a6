package com.norvinex.appbooster.jar.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

/**
 * The class <b>af_DrawableLoaderHandler</b> is a Handler which sets a
 * loaded image as a compound drawable of a TextView.
 *
 *
 */

public class af_DrawableLoaderHandler extends Handler {
	
	//textView object 
	private final TextView textView;
	//the url of the image to load
	protected final String imageUrl;				
	//the compound drawable position (0: left, 1: top, 2: right, 3: bottom)
	private final int	pos; 
	//the height of the image  
	final int desired_height;
	//set if we should set image in grey scale or not
	private final boolean greyscale;
	//set if the text view is made visible once the image is set
	private final boolean visible;
    
	/**
     * Constructor.
     * @param desired_height the height of the image
     * @param textView the text view to attach to
     * @param imageUrl the url of the image
     * @param pos the compound drawable position
     * @param greyscale true to convert the image to grey scale
     * @param visible true to make the text view visible once loaded
     */
	public af_DrawableLoaderHandler(int desired_height, TextView textView,
			String imageUrl,
			int pos, 
			boolean greyscale, 
			boolean visible) {
		super();
		this.textView         = textView;
		this.imageUrl     = imageUrl;
		this.pos          = pos;
		this.desired_height   = desired_height;
		this.greyscale     = greyscale;
		this.visible     = visible;
	}

    /**
     * Merely calls handleImageLoadedMessage.
     */
    @Override
    public final void handleMessage(Message msg) {
	// Messages with any other what value are ignored.
	if (msg.what == af_ImageLoader.HANDLER_MESSAGE_ID) {
	    handleImageLoadedMessage(msg);
	}
    }
    

    /**
     * Extracts the bitmap from the message and hands it to handleImageLoaded.
     * @param msg the message carrying the bitmap
     */
    protected final void handleImageLoadedMessage(Message msg) {
	Bitmap bitmap = msg.getData().getParcelable(af_ImageLoader.BITMAP_EXTRA);
	this.handleImageLoaded(bitmap, msg);
    }
    
    /**
     * Sets the bitmap on the text view if the view still expects this url.
     * @param bitmap the loaded bitmap
     * @param msg the message carrying the bitmap
     * @return true if the image was set, false otherwise
     */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
	boolean textViewFound = false;
	// The view's tag holds the url it currently wants. A different url means the view was
	// reassigned while loading, so the bitmap is dropped and false is returned.
	String url = (String) this.textView.getTag();
	
	if (this.imageUrl.equals(url)) {
		// convert to greyshade;
		if(greyscale){ 
			// Saturation 0 draws a grey copy into a new ARGB_8888 bitmap. Only the copy is used
			// from here on.
			Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(bitmap, 0, 0, paint);
            bitmap = bmpGrayscale;
		}
		
		// setCompoundDrawables uses the drawable's bounds as they are, so the bounds set by
		// scaleDrawable decide the drawn size.
		Drawable d = new BitmapDrawable(bitmap).getCurrent();

		d = scaleDrawable(d, this.desired_height);
		
		// A pos outside 0..3 sets no drawable, yet visibility is still applied and true is
		// returned.
		switch(pos){
			case 0: this.textView.setCompoundDrawables(d, null, null, null);
				break;
			case 1: this.textView.setCompoundDrawables(null, d, null, null);
				break;
			case 2: this.textView.setCompoundDrawables(null, null, d, null);
				break;
			case 3: this.textView.setCompoundDrawables(null, null, null, d);
				break;
		}
		if(visible){
			// redraw the text view
			this.textView.invalidate();
			// set the visibility to VISIBLE
			this.textView.setVisibility(View.VISIBLE);
		}
		textViewFound = true;
	}
	else {
	    //not found
	    textViewFound = false;	    
	}
	
	return textViewFound;
    }
    
    /**
     * @return the url of the image
     */
    public String getImageUrl() {
    	return this.imageUrl;
    }
    
    public TextView getTextView(){
    	return this.textView;
    }

    
    /**
     * Scale the image of a drawable to the desired height
     * @param image the image to rescale
     * @param desired_height the desired height of the image
     * @return the drawable with the new height
     */
    public static Drawable scaleDrawable(Drawable image, int desired_height){
    	int image_width  = image.getIntrinsicWidth();
    	int image_height = image.getIntrinsicHeight();
    	
    	// Width is scaled by the same ratio to keep the aspect. For example, 200x100 with
    	// desired_height 50 gives a ratio of 0.5 and bounds of 100x50.
    	float scale_ratio = (float)desired_height / image_height;

    	Rect new_bound = new Rect(0, 0, (int)(image_width * scale_ratio), desired_height);
    	image.setBounds(new_bound);
    	
    	return image;
    }
}
