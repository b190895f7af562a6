package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.appbooster.jar.af_Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The class <b>af_ImageLoader</b> load an image and give it to a 
 * Handler so it can handle it itself afterwards.
 *
 *
 */
public final class af_ImageLoader implements Runnable {
    
    /**
     * Maximum threads allowed in the executor for this task.
     */
    private static final int DEFAULT_POOL_SIZE = 10;
    
    /**
     * time to wait before a retry is executed.
     */
    private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;

    /**
     * log TAG.
     */
    private static final String TAG = "af_ImageLoader";
    
    /**
     * Message "what" value of the image loaded message: {@value #HANDLER_MESSAGE_ID}
     */
    public static final int HANDLER_MESSAGE_ID = 0;
    
    /**
     * Bitmap extra for messages.
     */
    public static final String BITMAP_EXTRA = "appbooster:extra_bitmap";
    public static final String IMAGE_URL_EXTRA = "appbooster:extra_image_url";
    private static final int DEFAULT_NUM_RETRIES = 3;
    
    /**
     * Thread pool executor
     */
    private static ThreadPoolExecutor sExecutor = null;

    /**
     * Cache
     */
    private static af_ImageCache sCache = null;
    
    /**
     * Number of download attempts
     */
    private static int sNumRetries = DEFAULT_NUM_RETRIES;
    
    /**
     * Initializes the AF_ImageLoader utility. *
     * @param context the application context
     */
    public static synchronized void initialize(Context context){
		// Repeated calls are no-ops; only the first context is used for the cache. start does
		// nothing until this has run.
		if(sExecutor == null){
			// Fixed pool of 10 threads with an unbounded queue, so extra requests wait instead of
			// being rejected.
			sExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
		}
		if(sCache == null){
			sCache = new af_ImageCache(context);
		}
    }
    
    /**
     * The url of the image
     */
    private String mImageUrl;
    
    /**
     * The view the image is meant for.
     */
    private View mView;
    
    /**
     * The handler to use.
     */
    private Handler mHandler;
    
    /**
     * Constructor
     * @param pImageUrl the url of the image
     * @param pView the view the image is meant for
     * @param pHandler the handler to use
     */
    private af_ImageLoader(String pImageUrl, View pView, Handler pHandler) {
    	mImageUrl = pImageUrl;
    	mView = pView;
    	mHandler = pHandler;
    }
    
    /**
     * Start a new loader.
     * @param pImageUrl the url of the image to load
     * @param pImageView the image view to attach to
     * @param pRoundEdges true if we want the edges to be round
     * @param applyGreyscale true to convert the image to grey scale
     */
    public static void start(String pImageUrl, ImageView pImageView, boolean pRoundEdges, boolean applyGreyscale) {
    	start(pImageUrl, pImageView, new af_ImageLoaderHandler(pImageView, pImageUrl, pRoundEdges, applyGreyscale));
    }
    
   /**
    * Start a new loader.
    * @param desired_height the height of the image
    * @param pImageUrl the url of the image to load
    * @param pTextView the text view to attach to
    * @param pPosition the compound drawable position to use
    * @param applyGreyscale true to convert the image to grey scale
    */
    public static void start(int desired_height, String pImageUrl, TextView pTextView, int pPosition, boolean applyGreyscale) {
    	// visible is true here and false in start_hidden, which is the only difference between
    	// them.
    	start(pImageUrl, pTextView, new af_DrawableLoaderHandler(desired_height, pTextView, pImageUrl, pPosition, applyGreyscale, true));
    }
    
    /**
     * Start a new loader. The visibility of the TextView is left unchanged.
     * @param desired_height the height of the image
     * @param pImageUrl the url of the image to load
     * @param pTextView the text view to attach to
     * @param pPosition the compound drawable position to use
     * @param applyGreyscale true to convert the image to grey scale
     */
    public static void start_hidden(int desired_height, String pImageUrl, TextView pTextView, int pPosition, boolean applyGreyscale) {
    	start(pImageUrl, pTextView, new af_DrawableLoaderHandler(desired_height, pTextView, pImageUrl, pPosition, applyGreyscale, false));
    }
    
    /**
     * Start a new loader.
     * @param pImageUrl the url of the image to load
     * @param pView the view the image is meant for
     * @param pHandler the handler to use 
     */
    private static void start(String pImageUrl, View pView, Handler pHandler) {
    	
    	//if we're initialized
		if(sExecutor!=null && sCache!=null) {
	    
		    //check if it's not a duplicate: this can happen!
		    if(pView!=null) {
				//get image url
				String imgUrl = (String) pView.getTag();
				//check if the URL has changed
				if(!pImageUrl.equals(imgUrl))
				   
				    pView.setTag(pImageUrl);
				else
				    //same, already there!
				    return;
		    }
	    
			//schedule command
			sExecutor.execute(new af_ImageLoader(pImageUrl, pView, pHandler));
		}
    }

    /**
     * Runs on a pool thread. The order is memory, then disk, then network, and the result reaches
     * the view only through mHandler.
     */
    @Override
    public void run() {
		//check image cache
		Bitmap img = sCache.getFromMEM(mImageUrl);	
	
		//not found in primary cache, check disk cache
		if (img==null) {
			img = sCache.getFromDisk(mImageUrl);
		}
	
		//not found in memory, download
		if (img==null) {
			img = downloadImage();
		}
		
		//if we've found something, notify our listener
		if(img!=null)
			notifyImageLoaded(mImageUrl, img);
		else if(mView!=null)
			//failed: forget the url so that asking for it again loads it
			mHandler.post(new Runnable() {
				// Posted through mHandler so the view is touched on the handler's thread.
				@Override
				public void run() {
					// The tag is cleared only if it still holds this url, so a newer request on
					// the view keeps its tag. Clearing it lets start accept the same url again.
					if(mImageUrl.equals(mView.getTag()))
						mView.setTag(null);
				}
			});
    }
    
    /**
     * Method that will download and return an image at given url, using retries
     * and handling them internally.
     * @return Returns a bitmap if everything went fine, null otherwise.
     */
    protected Bitmap downloadImage() { 
		//local vars
		Bitmap result = null;
	
		byte[] buffer;
		boolean isSuccess = false;
		// Up to sNumRetries (3) attempts, with a 1 s sleep after every failure including the last.
		// A fully failed download therefore blocks its pool thread for at least 3 s.
		int retryCount = 1;
	
		while(!isSuccess && retryCount<=sNumRetries) {
		    try {
			//download
			buffer = retrieveImageData();
			
			//transform to picture
			result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);					
			// Undecodable data is treated as a failure, so it is retried and never cached.
			if (result == null)
				throw new IOException("not a decodable image");
			
			isSuccess = true;
			//success: put in the cache
			sCache.add(mImageUrl, buffer, result);
		    }
		    catch (Throwable e) {
				af_Log.w(TAG, "download for " + mImageUrl + " failed " + "(attempt " + retryCount +")");
			
				/* try and wait a little bit */
				SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
				retryCount++;
		    }
		}
	
		return(result);
    }
    
    /**
     * Retrieves the image at mImageUrl as a byte array.
     * @return a byte array containing the file.
     * @throws IOException in case of error
     */
	protected byte[] retrieveImageData() throws IOException {
	    URL url = new URL(mImageUrl);
	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    
	    // Content length is -1 when unknown. The initial buffer uses the length only if it fits
	    // within one 8192-byte chunk; the output grows as needed.
	    int fileLength = connection.getContentLength();
	    int byteRead;
	    byte[] chunk = new byte[8192];
	    ByteArrayOutputStream output = new ByteArrayOutputStream(
	    		(fileLength > 0 && fileLength <= chunk.length) ? fileLength : chunk.length);
	    
	    BufferedInputStream istream = null;
	    
	    // Read until the end of stream is reached
	    try {
	    	istream = new BufferedInputStream(connection.getInputStream(), 8192);
	    	while ((byteRead = istream.read(chunk, 0, chunk.length)) != -1) {
	    		output.write(chunk, 0, byteRead);
	    	}
	    }
	    finally {
	    	if (istream != null)
	    		istream.close();
	    	// Disconnect runs even when reading throws.
	    	connection.disconnect();
	    }
	   
	    return output.toByteArray();
	}
	
	/**
	 * This method will construct and notify listener that we've got the image.
	 * @param pImageUrl the image url to use
	 * @param pBitmap the image we've read from server
	 */
	public void notifyImageLoaded(String pImageUrl, Bitmap pBitmap)
	{
	    Message msgThis = new Message();
	    // Must equal HANDLER_MESSAGE_ID (0), or af_DrawableLoaderHandler ignores the message.
	    msgThis.what = HANDLER_MESSAGE_ID;
	    Bundle bundle = new Bundle();
	    
	    //add image url to bundle
	    bundle.putString(IMAGE_URL_EXTRA, pImageUrl);
	    //add bitmap to bundle
	    bundle.putParcelable(BITMAP_EXTRA, pBitmap);
	    //add bundle to message
	    msgThis.setData(bundle);
	    //send message to handler
	    mHandler.sendMessage(msgThis);
	}


}
