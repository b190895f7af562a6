/*
 * Fixes the element type of an ArrayList to af_Notification; it adds no behaviour.
 */
package com.norvinex.appbooster.jar.tools;

import java.util.ArrayList;

/**
 * A list of notifications.
 */
public class af_List extends ArrayList<af_Notification> {

	private static final long serialVersionUID = -4785286417364914503L;
}
