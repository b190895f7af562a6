package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norvinex.appbooster.jar.af_Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The class <b>af_ImageCache</b> is a memory and disk cache for images. It does
 * <i>not</i> use an LRU algorithm: disk entries simply expire a given TTL
 * after they were written.
 *
 */
public final class af_ImageCache {
    
    /**
     * Default TTL : 1 day.
     */
    private static final int DEFAULT_TTL_MS = 1000 * 60 * 60 * 24;
    
    /**
     * Log TAG
     */
    private static final String TAG = "af_ImageCache";
    
    /**
     * Diskcache root
     */
    private static final String IMGS_DIR = "/imgs/";
    
    //cache map
    private Map<String, Bitmap> mCache;
    
    //disk cache root
    private String mDiskCacheRoot;
    
    /**
     * Constructor, creates the disk cache directory if possible.
     * @param pContext the context whose cache dir is used.
     */
    public af_ImageCache(Context pContext) {
	
    	// A null root means memory-only caching. Every disk read and write checks it.
    	mDiskCacheRoot = null;
	
    	File dir = pContext.getCacheDir();
    	if (dir != null) {
    		mDiskCacheRoot = dir.getAbsolutePath() + IMGS_DIR;
    		File fileThis = new File(mDiskCacheRoot);
    		// mkdir returns false when the directory already exists, so existence is checked
    		// instead of its result.
    		fileThis.mkdir();
    		
    		if (!fileThis.exists()) {
    			mDiskCacheRoot = null;
    		}
    	}
	
		// The memory map has no size limit and no expiry; only disk entries age out.
		mCache = new HashMap<String, Bitmap>();
    }
    
    /**
     * Get a value from memory
     * @param pKey the key to the value.
     * @return the value if present, null otherwise.
     */
    public Bitmap getFromMEM(String pKey) {
		Bitmap result = null;
		// Every method encodes the key the same way, so memory and disk entries share one name per
		// url.
		pKey = af_Base64.encodeBytes(pKey.getBytes());
		
		if (mCache.containsKey(pKey)) {
			result = mCache.get(pKey);
		}
		
		return (result);
    }
    
    /**
     * Get a value from disk 
     * @param pKey the key to the value.
     * @return the value if present, null otherwise.
     */
    public Bitmap getFromDisk(String pKey) {
	Bitmap result = null;
	byte [] value = null;
	pKey = af_Base64.encodeBytes(pKey.getBytes());
	
	try {
	    if (mDiskCacheRoot != null) {
		
		//try and read from disk
		File fileThis = new File(mDiskCacheRoot + pKey);
		
		//if fileThis exists, read
		value = readValueFromDisk(fileThis);
		
		//if we've got a value
		if (value != null) {
		    //decode from bytes
		    result = BitmapFactory.decodeByteArray(value, 0, value.length);
		    //put back in memory
		    mCache.put(pKey, result);
		}
	    }
	}
	catch (IOException e) {
	    af_Log.e(TAG,e.getMessage());
	}
	
	return (result);
    }
    
    /**
     * Add a new value in the memory and disk cache. 
     * @param pKey the key to the value.
     * @param pBuffer the raw image data written to disk.
     * @param pBitmap the decoded image kept in memory.
     */
    public void add(String pKey, byte[] pBuffer, Bitmap pBitmap)
    {
		pKey = af_Base64.encodeBytes(pKey.getBytes());
		
		mCache.put(pKey, pBitmap);
		
		if (mDiskCacheRoot != null) {
		    try {
				File fileThis = new File(mDiskCacheRoot + pKey);
				fileThis.createNewFile();
	
				BufferedOutputStream ostream = new BufferedOutputStream(
				    new FileOutputStream(fileThis), 8192);
				
				//write then close
				try {
					ostream.write(pBuffer);
				} finally {
					ostream.close();
				}
		    } catch (IOException e) {
		    	//can't save to disk, log but don't fail
		    	af_Log.e(TAG,e.getMessage());
		    }
		}
    }
    
    /**
	 * Read an image from the disk cache.
	 * @param pFile the file to read from.
	 * @return a byte array containing the data or null.
	 */
	private byte[] readValueFromDisk(File pFile) throws IOException {
		byte[] retVal;
		
		// Entries older than 86,400,000 ms (24 h) read as misses but are not deleted. A missing
		// file has lastModified 0, so it counts as expired and is never opened.
		if((new Date().getTime() - pFile.lastModified()) > DEFAULT_TTL_MS) {
			retVal = null;
		}
		else {
			BufferedInputStream istream = new BufferedInputStream(new FileInputStream(pFile), 8192);
			try {
				long fileLength = pFile.length();
				
				// The buffer is indexed by int, hence this limit.
				if (fileLength > Integer.MAX_VALUE) {
					throw new IOException("Cannot read files larger than " + Integer.MAX_VALUE + " bytes");
				}
				
				retVal = new byte[(int) fileLength];
				
				istream.read(retVal, 0, (int) fileLength);
			} finally {
				istream.close();
			}
		}
		
		return retVal;
	}
}
