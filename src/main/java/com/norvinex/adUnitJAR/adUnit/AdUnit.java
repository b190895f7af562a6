/*
 * Parses an ad unit JSON string into AdUnit, Ad and nested objects by reflection, then selects ads
 * by flat type. parseFromJSon builds an empty AdUnit, and fill copies each JSON key onto the field
 * of the same name. valueOf converts each value by its declared type, recursing into lists, maps
 * and nested objects. The query methods return fresh queues of the matching ads, in list order.
 */
package com.norvinex.adUnitJAR.adUnit;

import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.appbooster.jar.af_Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {
	public static String CLASS_TAG = "AFAdSDK.AdUnit";
	
	List<Ad> ads = new ArrayList<Ad>();
	Capping capping = new Capping();
	Expiration expiration = new Expiration();
	
	public List<Ad> getAds() {
		return ads;
	}
	
	public Capping getCapping() {
		return capping;
	}
	
	/**
	 * @return the time to live of the ad unit, in seconds
	 */
	public int getTtl() {
		return expiration.getTtl();
	}
	
	public Queue<Ad> getModalAds() {
		return adsOfTypes(Ad.AFFlatAdType.AFFlatAdTypeSushi, Ad.AFFlatAdType.AFFlatAdTypeUraMaki);
	}
	
	public Queue<Ad> getInStreamAds() {
		return adsOfTypes(Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm, Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge, Ad.AFFlatAdType.AFFlatAdTypeSashimi_c);
	}
	
	/**
	 * The type is compared by equality, so a request left at Invalid matches only formats whose
	 * getFlatType is Invalid.
	 */
	public Queue<Ad> findMatchingAds(AFAdRequest adRequest) {
		Queue<Ad> matchingAds = adsOfTypes(adRequest.getFlatType());
		af_Log.d(CLASS_TAG, matchingAds.size() + " ads match the request for " + adRequest.getFlatType());
		return matchingAds;
	}
	
	// the ads having a format of one of the types, in a queue of the caller's own
	private Queue<Ad> adsOfTypes(Ad.AFFlatAdType... flatTypes) {
		Queue<Ad> matchingAds = new ConcurrentLinkedQueue<Ad>();
		for (Ad ad : ads) {
			for (Ad.AFFlatAdType flatType : flatTypes) {
				if (ad.isAdFormatOfType(flatType)) {
					matchingAds.add(ad);
					// Stops at the first matching type, so each ad is queued once even when
					// several of its formats match.
					break;
				}
			}
		}
		return matchingAds;
	}
	
	// ===================
	// JSON: the keys are the field names of the classes
	// ===================
	
	public static AdUnit parseFromJSon(String jSonStr) throws JSONException {
		AdUnit adUnit = new AdUnit();
		fill(adUnit, new JSONObject(jSonStr));
		return adUnit;
	}
	
	private static void fill(Object obj, JSONObject json) throws JSONException {
		// Walks up to Object so inherited fields are filled too; a field with no JSON key keeps
		// its initial value, such as the new Capping.
		for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				try {
					// Fields get no key here, so only map values can choose an AdFormat subclass
					// by name.
					field.set(obj, valueOf(json.get(field.getName()), field.getGenericType(), null));
				}
				catch (IllegalAccessException e) {
					throw new JSONException(e.toString());
				}
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object valueOf(Object value, Type type, String key) throws JSONException {
		if (value == JSONObject.NULL) {
			return null;
		}
		// For a List<Ad> field the raw List drives the choice below, while the type argument is
		// read later for the items.
		Class<?> c = (Class<?>) ((type instanceof ParameterizedType) ? ((ParameterizedType) type).getRawType() : type);
		
		// Scalars are parsed from their text: 42 or "42" gives 42 for an int field, "TRUE" gives
		// true while any other text gives false, and an enum needs its exact constant name.
		if (c == String.class) 							return value.toString();
		if (c == int.class || c == Integer.class) 		return Integer.valueOf(value.toString());
		if (c == long.class || c == Long.class) 		return Long.valueOf(value.toString());
		if (c == double.class || c == Double.class) 	return Double.valueOf(value.toString());
		if (c == boolean.class || c == Boolean.class) 	return Boolean.valueOf(value.toString());
		if (c.isEnum()) 								return Enum.valueOf((Class<Enum>) c, value.toString());
		
		if (List.class.isAssignableFrom(c)) {
			// List and map fields must be declared with type arguments, because these casts to
			// ParameterizedType need them.
			Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(valueOf(array.get(i), itemType, null));
			}
			return list;
		}
		if (Map.class.isAssignableFrom(c)) {
			Type keyType = ((ParameterizedType) type).getActualTypeArguments()[0];
			Type itemType = ((ParameterizedType) type).getActualTypeArguments()[1];
			JSONObject object = (JSONObject) value;
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String itemKey = keys.next();
				Object item = valueOf(object.get(itemKey), itemType, itemKey);
				if (item != null) {
					// Keys are converted as well: for a Map<Long, ...> the key "42" becomes 42L.
					// Values that came out null were skipped above, so they never enter the map.
					map.put(valueOf(itemKey, keyType, null), item);
				}
			}
			return map;
		}
		
		// an ad format given by its key is of the format class of that name (modal, modal_um, ssm_...)
		if (c == AdFormat.class && key != null) {
			try {
				c = Class.forName(AdFormat.class.getPackage().getName() + "." + key);
			}
			catch (ClassNotFoundException e) {
				af_Log.d(CLASS_TAG, "unknown ad format: " + key);
				return null;
			}
		}
		try {
			// Any other type needs a no-argument constructor (a private one works) and a JSON
			// object value, which fill then maps field by field.
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object obj = ctor.newInstance();
			fill(obj, (JSONObject) value);
			return obj;
		}
		catch (JSONException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JSONException("cannot build " + c.getName() + ": " + e.toString());
		}
	}
}
