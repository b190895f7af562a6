package com.norvinex.appbooster.jar.tools;

/**
 * The class af_CustomGradient has all the method and variables needed to store custom gradients.<br><br>
 *This class is a singleton
 *
 *Example :
 *</p>
 *<pre>
 *	af_CustomGradient CG_Helper = af_CustomGradient.getInstance();
 *	CG_Helper.setCustomGradient(true, Color.BLUE, Color.RED);
 *</pre>
 */


public final class af_CustomGradient {
	
	//instance
	private static af_CustomGradient sThis = null;
	//whether a custom gradient is used
	private boolean mUseCustomGradients;
	//colors table
	private int[] mColors;

	//constructor
	//this kind of constructor allow you to create an instance 
	//of this ojbect only if its needed
	//the static method "getInstance" is using it to do so
    private af_CustomGradient() { 
    	mUseCustomGradients = false;
	}
    
    /**
     * Singleton's getter. Use <b>only</b> to access this class.
     * @return the singleton instance
     */
    public static synchronized af_CustomGradient getInstance()
    {
    	// Synchronized lazy creation, so concurrent first calls still share one instance.
    	if(sThis == null) {
    		//create sThis only if sThis is null
    		//there by creating an instance of af_CustomGradient
    		sThis = new af_CustomGradient();
    	}
    	
    	return sThis;
    }
    
    /**
     * Check if the user is using a custom gradient.
     * @return true if the user set a custom gradient, false otherwise.
     */
    public boolean isUsingCustomGradients()
    {
	return mUseCustomGradients;
    }
        
    /**
     * Set the gradients we'll be using.
     * @param pUseCustomGradient true if we use a custom gradient, false otherwise.
     * @param startColor the start color of the gradient.
     * @param endColor the end color of the gradient.
     */
    public void setCustomGradient(boolean pUseCustomGradient, int startColor, int endColor)
    {
		mUseCustomGradients = pUseCustomGradient;
		// Colors are stored even when pUseCustomGradient is false, so getColors reflects the last
		// call regardless of the flag.
		mColors = new int[] {startColor, endColor};
    }

    /**
     * Returns null until setCustomGradient is called, then {startColor, endColor}. The stored
     * array itself is returned, so writes by a caller change the kept colors.
     */
    public int[] getColors()
    {
    	return mColors;
    }
}
