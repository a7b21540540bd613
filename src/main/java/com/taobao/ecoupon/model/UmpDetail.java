/*
 * Carries one promotion read from JSON: its name, description, promotional and original prices as
 * strings, and an optional purchase limit. A second factory maps a JSON array to a list, entry by
 * entry, through the single-object one. getDiscount parses the two price strings with BigDecimal
 * to give a discount figure in tenths, returning an empty string when they cannot be parsed or
 * divided.
 */
package com.taobao.ecoupon.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmpDetail implements Serializable{
	private static final long serialVersionUID = -7120521326354821829L;

	private int mType;
	private String mName;
	private String mDesc;
    private String mPrice;
    private String mPriceOriginal;
    private int mLimitNum;
    private boolean mLimit;
    
    public static UmpDetail createFromJson(JSONObject jsono){
    	UmpDetail detail=null;
    	
		if(jsono!=null){
			detail= new UmpDetail();       
    		
    		detail.mName = jsono.optString("name");
    		detail.mDesc = jsono.optString("desc");
    		detail.mPrice = jsono.optString("itemPrice");
    		detail.mPriceOriginal = jsono.optString("oriItemPrice");
    		// A missing or non-numeric limitNum gives 0, and mLimit is set only for a positive
    		// limit such as 3.
    		detail.mLimitNum=jsono.optInt("limitNum",0);
    		detail.mLimit=detail.mLimitNum>0;
    	} 
		return detail;
    }
    
    /**
     * Returns null for a null array. Otherwise the list has one slot per array element, in the
     * same order; elements that are not objects become null entries, because optJSONObject gives
     * null and the single-object factory returns null for it.
     */
    public static List<UmpDetail> createFromJson(JSONArray jsona){
    	ArrayList<UmpDetail> umpDetails=null;
    	if(jsona!=null){
    		umpDetails = new ArrayList<UmpDetail>();
    		umpDetails.ensureCapacity(jsona.length());
    		for(int i=0;i<jsona.length();i++)
    			umpDetails.add(createFromJson(jsona.optJSONObject(i)));
    	}
    	return umpDetails;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getPrice() {
        return mPrice;
    }
    
    public String getDiscount(){
        // discount in tenths: price * 10 / original price, one decimal place
        String result = "";
        try{
            // Prices are kept as strings and parsed only here, so a missing itemPrice, which
            // optString returns as "", ends in the catch below.
            BigDecimal promPrice = new BigDecimal(mPrice);
            promPrice = promPrice.multiply(BigDecimal.TEN);

            BigDecimal originalPrice = new BigDecimal(mPriceOriginal);
            // One decimal place with HALF_EVEN rounding. For example price 17 and original 20 give
            // 170/20 = "8.5", and 1 over 3 gives "3.3". A non-numeric price or an original price
            // of zero leaves the result "".
            promPrice = promPrice.divide(originalPrice,1,RoundingMode.HALF_EVEN);

            result = promPrice.toString();
        }catch(NumberFormatException | ArithmeticException ne){
            // Failures are only logged; callers see just the empty result.
            ne.printStackTrace();
        }
        return result;
    }
    
    public int getLimitNum() {
		return mLimitNum;
	}

	public boolean isLimit() {
		return mLimit;
	}
}
