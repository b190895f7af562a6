/*
 * Decides whether a notification may be shown by comparing the filters attached to it with values
 * the app registered locally. The put overloads wrap local values as string, number or list
 * CustomFilterObjects in a concurrent map under lowercased keys. getFiltersFromJSON turns a
 * "filters" JSON array into CustomFilterObjects carrying a key and an operator that has been
 * checked against the value type. displayNotification then walks a notification's filters and
 * stops with false at the first one that has no local value, no operator, a different type or a
 * failed comparison. One shared instance is created when the class loads.
 */
package com.norvinex.appbooster.jar;

import com.norvinex.appbooster.jar.tools.af_Notification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Class for managing Custom filters for notifications.
 */
public final class af_CustomFilterManager {

	private static final String TAG = "af_CustomFilterManager"; // Used by Log
																	// methods
																	// for
																	// displaying
																	// precisely
																	// the
																	// appropriate
																	// logs

	private static final af_CustomFilterManager mThis = new af_CustomFilterManager();
	/**
	 * Every put lowercases its key, and getFiltersFromJSON lowercases filter keys too, so lookups
	 * match regardless of case. A later put with the same key replaces the earlier value, even
	 * with a different type.
	 */
	private ConcurrentHashMap<String, CustomFilterObject> mFilters;

	private static final String JSON_OP_KEY = "op";

	private static final String NULL_STR = "null";

	/**
	 * OP_KEYS and OP_OPS are parallel arrays matched by index, so both must be edited together;
	 * for example "ge" at index 5 maps to GREATER_OR_EQUAL at index 5.
	 */
	private static final String OP_KEYS[] = { "lt", "le", "eq", "ne", "gt", "ge", "in", "!in" };
	private static final CustomFilterOp OP_OPS[] = { CustomFilterOp.LESS_THAN, CustomFilterOp.LESS_OR_EQUAL,
			CustomFilterOp.EQUAL, CustomFilterOp.NOT_EQUAL, CustomFilterOp.GREATER_THAN,
			CustomFilterOp.GREATER_OR_EQUAL, CustomFilterOp.IN, CustomFilterOp.NOT_IN };

	enum CustomFilterOp {
		LESS_THAN, LESS_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_OR_EQUAL, IN, NOT_IN
	}

	enum CustomFilterType {
		STRING, NUMBER, LIST;
	}

	/**
	 * The same class serves as a locally registered value, which has no key or operator, and as a
	 * filter read from JSON, which has both. Each constructor sets one value field and the type;
	 * the getters for the other two types return null.
	 */
	public final class CustomFilterObject {
		private String mKey = null;
		private CustomFilterOp mOp = null;
		private CustomFilterType mType;

		private String mStringValue;
		private BigDecimal mNumberValue;
		private List<String> mListValues;

		CustomFilterObject(String s) {
			mType = CustomFilterType.STRING;
			mStringValue = s;
		}

		CustomFilterObject(BigDecimal n) {
			mType = CustomFilterType.NUMBER;
			mNumberValue = n;
		}

		CustomFilterObject(List<String> l) {
			mType = CustomFilterType.LIST;
			mListValues = l;
		}

		void setKey(String key) {
			this.mKey = key;
		}

		String getKey() {
			return this.mKey;
		}

		String getString() {
			return this.mStringValue;
		}

		BigDecimal getNumber() {
			return this.mNumberValue;
		}

		List<String> getList() {
			return this.mListValues;
		}

		CustomFilterType getType() {
			return this.mType;
		}

		/**
		 * Matching is case-insensitive, so "GE" works like "ge". A null op or the text "null"
		 * picks a default by type: EQUAL for strings and numbers, IN for lists. An unrecognised
		 * key leaves mOp as it was, which is null on a fresh object.
		 */
		void setOp(String op) {
			if (op != null && !op.equalsIgnoreCase(NULL_STR)) {

				for (int i = 0, n = OP_KEYS.length; i < n; i++) {
					if (op.equalsIgnoreCase(OP_KEYS[i])) {
						this.mOp = OP_OPS[i];
						break;
					}
				}
			} else {

				if (this.mType.equals(CustomFilterType.STRING) || this.mType.equals(CustomFilterType.NUMBER)) {
					this.mOp = CustomFilterOp.EQUAL;
				} else if (this.mType.equals(CustomFilterType.LIST)) {
					this.mOp = CustomFilterOp.IN;
				}
			}
			// The checks below clear operators that do not fit the type, for example a list with
			// "eq", a string with "gt" or a number with "in"; displayNotification then rejects the
			// notification because the operator is null.
			if (this.mOp != null) {
				if (this.mType.equals(CustomFilterType.LIST)
						&& (this.mOp.equals(CustomFilterOp.EQUAL) || this.mOp.equals(CustomFilterOp.NOT_EQUAL))) {
					this.mOp = null;
				}
				if (this.mOp != null && !this.mType.equals(CustomFilterType.NUMBER)
						&& (this.mOp.equals(CustomFilterOp.LESS_THAN)
								|| this.mOp.equals(CustomFilterOp.LESS_OR_EQUAL)
								|| this.mOp.equals(CustomFilterOp.GREATER_THAN) || this.mOp
									.equals(CustomFilterOp.GREATER_OR_EQUAL))) {
					this.mOp = null;
				}
				if (this.mOp != null && !this.mType.equals(CustomFilterType.LIST)
						&& (this.mOp.equals(CustomFilterOp.IN) || this.mOp.equals(CustomFilterOp.NOT_IN))) {
					this.mOp = null;
				}
			}
		}

	}

	private af_CustomFilterManager() {
		this.mFilters = new ConcurrentHashMap<String, CustomFilterObject>();
	}

	public static af_CustomFilterManager getInstance() {
		return af_CustomFilterManager.mThis;
	}

	/**
	 * This and the other put overloads fail with a NullPointerException on a null key, because
	 * toLowerCase is called on it.
	 */
	void put(String key, String value) {
		this.mFilters.put(key.toLowerCase(Locale.US), new CustomFilterObject(value));
	}

	/**
	 * The long is wrapped in a BigDecimal so it compares with JSON numbers through compareTo,
	 * which ignores scale: 5 and 5.0 compare as equal.
	 */
	void put(String key, long value) {
		this.mFilters.put(key.toLowerCase(Locale.US), new CustomFilterObject(new BigDecimal(value)));
	}

	void put(String key, BigDecimal value) {
		this.mFilters.put(key.toLowerCase(Locale.US), new CustomFilterObject(value));
	}

	void put(String key, List<String> values) {
		this.mFilters.put(key.toLowerCase(Locale.US), new CustomFilterObject(values));
	}

	// Should return false as soon as one filter doesn't match
	boolean displayNotification(af_Notification notif) {
		// A null or empty filter list returns true straight away, so notifications without filters
		// are always shown.
		final boolean isLogActivated = af_NotificationsManager.isLoggingEnabled();
		final List<CustomFilterObject> filtersToCheck = notif.filters;

		if (filtersToCheck != null && filtersToCheck.size() > 0) {
			if (isLogActivated) {
				af_Log.d(TAG, "Checking filters...");
			}

            for (CustomFilterObject currentFilterObject : filtersToCheck) {
                // The operator comes from the notification's filter; the registered local value is
                // always the left-hand side of the comparison.
                final CustomFilterOp selectedOp = currentFilterObject.mOp;
                CustomFilterObject existingFilter = null;
                final String key = currentFilterObject.getKey();

                if (isLogActivated) {
                    af_Log.d(TAG, "Key: " + key);
                }
                if (key != null && key.length() > 0) {
                    existingFilter = mFilters.get(key);
                }

                // Matching types ensure both sides have the same value field set, and setOp has
                // already limited operators to ones valid for that type, so ordering operators
                // only ever meet numbers.
                if (existingFilter == null || selectedOp == null
                        || existingFilter.getType() != currentFilterObject.getType()) {
                    if (isLogActivated) {
                        af_Log.i(TAG, "No custom filter specified, operator is null or value types differ");
                    }
                    return false;
                }

                // Example: op "lt", filter value 5 and local value 3 gives compareTo of -1, which
                // passes; a local value of 5 gives 0, which is at least 0, so the check fails.
                if (selectedOp.equals(CustomFilterOp.LESS_THAN)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: <");
                    }
                    if (existingFilter.getNumber().compareTo(currentFilterObject.getNumber()) >= 0) {
                        if (isLogActivated) {
                            af_Log.d(TAG, "WRONG: " + existingFilter.getNumber() + " >= "
                                    + currentFilterObject.getNumber());
                        }
                        return false;
                    }
                } else if (selectedOp.equals(CustomFilterOp.LESS_OR_EQUAL)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: <=");
                    }
                    if (existingFilter.getNumber().compareTo(currentFilterObject.getNumber()) > 0) {
                        if (isLogActivated) {
                            af_Log.d(TAG, "WRONG: " + existingFilter.getNumber() + " > "
                                    + currentFilterObject.getNumber());
                        }
                        return false;
                    }
                } else if (selectedOp.equals(CustomFilterOp.EQUAL)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: ==");
                    }
                    // Strings are compared ignoring case, so "Gold" equals "gold"; the other
                    // branch can only be a number because setOp clears EQUAL for lists.
                    if (existingFilter.getType() == CustomFilterType.STRING) {
                        if (!existingFilter.getString().equalsIgnoreCase(currentFilterObject.getString())) {
                            if (isLogActivated) {
                                af_Log.d(TAG, "WRONG: " + existingFilter.getString() + " != "
                                        + currentFilterObject.getString());
                            }
                            return false;
                        }
                    } else {
                        if (existingFilter.getNumber().compareTo(currentFilterObject.getNumber()) != 0) {
                            if (isLogActivated) {
                                af_Log.d(TAG, "WRONG: " + existingFilter.getNumber() + " != "
                                        + currentFilterObject.getNumber());
                            }
                            return false;
                        }
                    }
                } else if (selectedOp.equals(CustomFilterOp.NOT_EQUAL)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: !=");
                    }
                    // Same case-insensitive and scale-insensitive rules as EQUAL, with the outcome
                    // reversed.
                    if (existingFilter.getType() == CustomFilterType.STRING) {
                        if (existingFilter.getString().equalsIgnoreCase(currentFilterObject.getString())) {
                            if (isLogActivated) {
                                af_Log.d(TAG, "WRONG: " + existingFilter.getString() + " == "
                                        + currentFilterObject.getString());
                            }
                            return false;
                        }
                    } else {
                        if (existingFilter.getNumber().compareTo(currentFilterObject.getNumber()) == 0) {
                            if (isLogActivated) {
                                af_Log.d(TAG, "WRONG: " + existingFilter.getNumber() + " == "
                                        + currentFilterObject.getNumber());
                            }
                            return false;
                        }
                    }
                } else if (selectedOp.equals(CustomFilterOp.GREATER_THAN)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: >");
                    }
                    if (existingFilter.getNumber().compareTo(currentFilterObject.getNumber()) <= 0) {
                        if (isLogActivated) {
                            af_Log.d(TAG, "WRONG: " + existingFilter.getNumber() + " <= "
                                    + currentFilterObject.getNumber());
                        }
                        return false;
                    }
                } else if (selectedOp.equals(CustomFilterOp.GREATER_OR_EQUAL)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: >=");
                    }
                    if (existingFilter.getNumber().compareTo(currentFilterObject.getNumber()) < 0) {
                        if (isLogActivated) {
                            af_Log.d(TAG, "WRONG: " + existingFilter.getNumber() + " < "
                                    + currentFilterObject.getNumber());
                        }
                        return false;
                    }
                } else if (selectedOp.equals(CustomFilterOp.IN)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: in");
                    }
                    if (!checkInOrNotIn(existingFilter.getList(), currentFilterObject.getList())) {
                        if (isLogActivated) {
                            af_Log.d(TAG, "WRONG: NOT IN");
                        }
                        return false;
                    }
                } else if (selectedOp.equals(CustomFilterOp.NOT_IN)) {
                    if (isLogActivated) {
                        af_Log.d(TAG, "op: !in");
                    }
                    if (checkInOrNotIn(existingFilter.getList(), currentFilterObject.getList())) {
                        if (isLogActivated) {
                            af_Log.d(TAG, "WRONG: IN");
                        }
                        return false;
                    }
                }
            }
		}
		// Reached only when every filter passed, or there were none.
		return true;
	}

	/**
	 * Returns true at the first case-insensitive match between the two lists, and false when
	 * either list is null or empty or nothing matches. Every pair of entries may be compared, so
	 * cost grows with the product of the two list sizes.
	 */
	boolean checkInOrNotIn(List<String> curGroups, List<String> shouldBeIn) {
		boolean res = false;

		if (curGroups != null && shouldBeIn != null) {
			for (String curGroup : curGroups) {
				for (String curIn : shouldBeIn) {
					if (curGroup.equalsIgnoreCase(curIn)) {
						res = true;
						break;
					}
				}

				if (res) {
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Each array element is an object whose "op" key, matched in any case, gives the operator and
	 * whose other key gives the filter name and value; for example {"age":18,"op":"ge"} becomes a
	 * number filter on "age" with GREATER_OR_EQUAL. If no "filters" array exists, an empty list is
	 * returned.
	 */
	public List<CustomFilterObject> getFiltersFromJSON(JSONObject root) {
		List<CustomFilterObject> values = new ArrayList<CustomFilterObject>();

		JSONArray jsonArray = root.optJSONArray("filters");
		if (jsonArray != null) {
			for (int i = 0, n = jsonArray.length(); i < n; ++i) {
				String op = null;
				CustomFilterObject filter = null;

				try {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Iterator<String> iter = jsonObj.keys();

					// When an object holds more than one non-op key, each creates a new filter and
					// only the one read last is kept, so the result depends on the key iteration
					// order.
					while (iter.hasNext()) {
						String key = iter.next();

						if (key.equalsIgnoreCase(JSON_OP_KEY)) {
							op = jsonObj.optString(key);
						} else {

							Object o = jsonObj.get(key);

							// Array entries are read with optString, so numbers inside an array
							// become their text and compare as strings.
							if (o instanceof JSONArray) {
								JSONArray iterArray = jsonObj.getJSONArray(key);
								List<String> list = new ArrayList<String>();

								for (int j = 0, k = iterArray.length(); j < k; ++j) {
									list.add(iterArray.optString(j));
								}
								filter = new CustomFilterObject(list);
							} else if (!(o instanceof Number)) {
								String value = String.valueOf(o);

								filter = new CustomFilterObject(value);
							} else {
								// The number is rebuilt from its JSON text, so 18 becomes "18" and
								// then BigDecimal 18.
								filter = new CustomFilterObject(new BigDecimal(jsonObj.optString(key)));
							}

							// Filter keys are stored lowercased
							filter.setKey(key.toLowerCase(Locale.US));
						}
					}

					// The operator is applied only after all keys are read, because "op" may come
					// before or after the value key and setOp needs the value type.
					filter.setOp(op);

					values.add(filter);
				} catch (JSONException e) {
					af_Log.e(TAG, "Error: ", e);
				}
			}
		}

		return values;
	}

}
