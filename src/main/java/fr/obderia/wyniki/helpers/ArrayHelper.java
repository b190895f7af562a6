/*
 * Joins the strings with the separator between them: {"1","2","3"} with ", " gives "1, 2, 3", and
 * an empty array gives an empty string.
 */
package fr.obderia.wyniki.helpers;

public class ArrayHelper {

	public static String join(String[] array, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}
}
