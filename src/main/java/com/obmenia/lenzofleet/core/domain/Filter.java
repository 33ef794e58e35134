/*
 * Holds string constants naming the filter keys for category, brand, maximum price and minimum
 * price.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

public class Filter implements Serializable {

	public final static String FIELD_CATEGORY = "category";

	public final static String BRAND = "brand";
	public final static String MAX_PRICE = "maxPrice";
	public final static String MIN_PRICE = "minPrice";

}
