/*
 * Turns a seller-rating JSON object into a SellerRate with an optional nested block of detailed
 * shop scores, and formats those values for display. Parsing is all-or-nothing at each level: a
 * missing or non-numeric required field makes the matching factory return null. A missing or
 * unparsable score block leaves only that part absent. Callers should therefore test
 * hasShopDSRScore before any score getter, since those getters read the nested object without a
 * check.
 */
package com.taobao.ecoupon.model;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class SellerRate{
	
    /**
     * Holds three scores, each paired with a value that the outer getters render as a percentage,
     * plus the good-rating text as received.
     */
    private static class StoreDSRScore
    {
		private double mMerchandisScore;
    	private double mMg;
    	private double mServiceScore;
    	private double mSg;
    	private double mConsignmentScore;
    	private double mCg;
        private String mSellerGoodPercent;
    	
    	/**
    	 * Every numeric field goes through Double.valueOf on optString, so a missing key yields ""
    	 * and a NumberFormatException, which the catch turns into a null result; a null argument
    	 * also yields null.
    	 */
    	public static StoreDSRScore createFromJson(JSONObject json)
    	{
    		StoreDSRScore shopDSRScore=null;
    		if(json!=null){
        		try{
        			shopDSRScore = new StoreDSRScore();
        			shopDSRScore.mMerchandisScore= Double.valueOf(json.optString("merchandisScore"));
        			shopDSRScore.mMg = Double.valueOf(json.optString("mg"));
        			shopDSRScore.mServiceScore = Double.valueOf(json.optString("serviceScore"));
        			shopDSRScore.mSg = Double.valueOf(json.optString("sg"));
        			shopDSRScore.mConsignmentScore = Double.valueOf(json.optString("consignmentScore"));
        			shopDSRScore.mCg = Double.valueOf(json.optString("cg"));
                    shopDSRScore.mSellerGoodPercent = json.optString("sellerGoodPercent");
        		 }catch (Exception e) { 
        			 shopDSRScore = null; 
        		} 
        	} 
    		
    		return shopDSRScore;
    	}
    }
    
	private int mProductCount;
	private String mUserNick;
	private int mRankType;
	private int mRankNum;
	private boolean mIsMall;
   
	private String mStarts;
	private StoreDSRScore mStoreDSRScore;
	
	public SellerRate()
	{} 
	/**
	 * The integers are read as strings and then parsed, so a missing rankType, rankNum or
	 * productCount throws and makes the whole result null, while a missing score block only leaves
	 * mStoreDSRScore null.
	 */
	static public SellerRate createFromJson(JSONObject json){
		SellerRate sellerRate=null;
		if(json!=null){
    		try{
    			sellerRate = new SellerRate();
    			sellerRate.mUserNick = json.optString("nick");
    			sellerRate.mRankType = Integer.valueOf(json.optString("rankType"));
    			sellerRate.mRankNum = Integer.valueOf(json.optString("rankNum"));
    			// Boolean.valueOf never throws: any text other than "true" in any letter case,
    			// including the empty string for an absent key, gives false.
    			sellerRate.mIsMall = Boolean.valueOf(json.optString("isMall"));
    			sellerRate.mProductCount = Integer.valueOf(json.optString("productCount"));
    			sellerRate.mStarts = json.optString("starts");
    			sellerRate.mStoreDSRScore = StoreDSRScore.createFromJson(json.optJSONObject("shopDSRScore"));
    		 }catch (Exception e) { 
    			 sellerRate = null; 
    		} 
    	} 
		return sellerRate;
	}
	
	public String getProductCountString(){
		return Integer.valueOf(mProductCount).toString();
	}
	public int getProductCount(){
		return mProductCount;
	}
	
	public String getUserNick(){
		return mUserNick;
	}
	
	public int getRankType(){
		return mRankType;
	}
	
	public int getRankNum(){
		return mRankNum;
	}
	
	public boolean getIsMall(){
		return mIsMall;
	}
	
	/**
	 * Must return true before any score getter below is called, because each of them reads a field
	 * of the nested object directly.
	 */
	public boolean hasShopDSRScore(){
		return (mStoreDSRScore!=null);
	}
	
	public String getMerchandisScoreString(){
		return doubleToString(mStoreDSRScore.mMerchandisScore);
	}
	public double getMerchandisScore(){
		return mStoreDSRScore.mMerchandisScore;
	}
	public String getMgString(){
		return percentString(mStoreDSRScore.mMg);
	}
	public double getMg(){
		return mStoreDSRScore.mMg;
	}
	public String getServiceScoreString(){
		return doubleToString(mStoreDSRScore.mServiceScore);
	}
	public double getServiceScore(){
		return mStoreDSRScore.mServiceScore;
	}
	public String getSgString(){
		return percentString(mStoreDSRScore.mSg);
	}
	public double getSg(){
		return mStoreDSRScore.mSg;
	}
	public String getConsignmentScoreString(){
		return doubleToString(mStoreDSRScore.mConsignmentScore);
	}
	public double getConsignmentScore(){
		return mStoreDSRScore.mConsignmentScore;
	}
	public String getCgString(){
		return percentString(mStoreDSRScore.mCg);
	}
	public double getCg(){
		return mStoreDSRScore.mCg;
	}
    public String getSellerGoodPercent(){
        return mStoreDSRScore.mSellerGoodPercent;
    }
	public String getStarts(){
		return mStarts;
	}
	
	/**
	 * Drops the sign and prints two decimals with a percent sign, while magnitudes under 0.5 show
	 * as "---"; for example -12.5 gives "12.50%" and 0.3 gives "---".
	 */
	private String percentString(double d){
	    return  (Math.abs(d)<0.5)?"---":doubleToString2(Math.abs(d))+"%";
	}
	/**
	 * One decimal place with at least one integer digit, so 4.76 gives "4.8"; the decimal
	 * separator follows the default locale.
	 */
	private String doubleToString(double d){
		DecimalFormat formater = new DecimalFormat("##0.0"); 
		return formater.format(d); 
	}
    private String doubleToString2(double d){
        DecimalFormat formater = new DecimalFormat("##0.00"); 
        return formater.format(d); 
    }
}
