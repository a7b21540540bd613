/*
 * Builds a nearby-shop listing from a JSON object and derives display values from it: distance in
 * whole metres, the discount as a fraction and an original price computed from the lowest price. A
 * shop whose lowPrice is missing or not a number is rejected with null; other missing numbers fall
 * back to NaN or 0 from the optX calls. The text getters turn the stored numbers into price and
 * distance strings.
 */
package com.taobao.ecoupon.model;

import com.taobao.ecoupon.transaction.PicUrlProcessor;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class ShopInfo {
    private String  mStoreId;
    private int     mDistance; //单位是m;
    private float   mLowPrice;
    private int     mCouponCount;
    private float   mDiscount;
    private float   mOriginalPrice;
    private String  mPicUrl;
    private String  mAddress;
    private String  mTitle;
    private String  mAuctionId;
    private int     mCategoryId;
    private String  mProductTitle;
    private double  mPosX;
    private double  mPosY;
    private int     mSold;

    /**
     * The argument must not be null, as nothing checks it before the first optString call.
     */
    public static ShopInfo createFromJson(JSONObject jsonShop){
        ShopInfo shopInfo = new ShopInfo();

        shopInfo.mAddress = jsonShop.optString("address");
        shopInfo.mTitle = jsonShop.optString("storeName");
        shopInfo.mStoreId = jsonShop.optString("storeId");
        shopInfo.mPosX = jsonShop.optDouble("posx");
        shopInfo.mPosY = jsonShop.optDouble("posy");
        double distanceKm = jsonShop.optDouble("distance");
        // Kilometres to metres, truncated: 1.2345 becomes 1234. A missing distance is NaN, which
        // the int cast turns into 0.
        shopInfo.mDistance = (int)(distanceKm*1000);

        shopInfo.mAuctionId = jsonShop.optString("auctionId");
        shopInfo.mCouponCount = jsonShop.optInt("couponCount");
        shopInfo.mLowPrice = (float)jsonShop.optDouble("lowPrice");
        shopInfo.mPicUrl = PicUrlProcessor.processPicUrl(jsonShop.optString("pictureUrl"));
        shopInfo.mCategoryId = jsonShop.optInt("mainCategoryId", 0);
        shopInfo.mProductTitle = jsonShop.optString("itemTitle");
        shopInfo.mDiscount   = (float)jsonShop.optDouble("discount");
        shopInfo.mSold       = jsonShop.optInt("monthQuantity");
        
        
        // A discount of 8.5 becomes 0.85, and a lowPrice of 85 then gives an original price of
        // 100. A missing or zero discount skips this block, leaving mOriginalPrice at 0 and
        // avoiding a division by zero.
        if(!(Float.isNaN(shopInfo.mDiscount) || shopInfo.mDiscount==0)){
            shopInfo.mDiscount=shopInfo.mDiscount/10;
            shopInfo.mOriginalPrice=shopInfo.mLowPrice/shopInfo.mDiscount;
        }

        // Checked after the other fields are filled; a NaN lowPrice discards the whole object.
        if(Float.valueOf(shopInfo.mLowPrice).isNaN()){
            shopInfo = null;
        }
        return shopInfo;
    }
    
    public String getOriginalPriceText(){
    	return String.format("%.2f",mOriginalPrice);
    }
    
    public String getMonthSoldText(){
    	return  String.valueOf(mSold);
    }
    
    public float getDiscount(){
    	return mDiscount;
    }

    public double getPosX(){
        return mPosX;
    }

    public double getPosY(){
        return mPosY;
    }

    /**
     * Stores the enum's ordinal position in the same field that createFromJson fills from
     * mainCategoryId, replacing that id.
     */
    public void setCategory(NearbyShopCategory nearbyShopCategory){
        mCategoryId = nearbyShopCategory.ordinal();
    }

    public int getCategory(){
        return mCategoryId;
    }

    public String getAuctionId(){
        return mAuctionId;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getAddress(){
        return mAddress;
    }

    public String getDistanceText(){
        // Under 1000 m the value prints as whole metres, e.g. "850m"; otherwise as float
        // kilometres, so 1234 gives "1.234km".
        return mDistance<1000 ?(Integer.valueOf(mDistance).toString())+"m":(Float.valueOf(mDistance/1000f).toString()+"km");
    }

    public String getStoreId(){
        return mStoreId;
    }

    public int getDistance(){
        return mDistance;
    }

    public float getLowPrice(){
        return mLowPrice;
    }

    public int getCouponCount(){
        return mCouponCount;
    }

    public String getLowPriceText(){
        StringBuilder sb=new StringBuilder();
        DecimalFormat formater = new DecimalFormat("##0.00"); 
        String price=formater.format(mLowPrice); 

        // U+FFE5 is the fullwidth yen/yuan sign, so a price of 12.5 renders as that sign followed
        // by "12.50".
        sb.append("\uffe5");
        sb.append(price);

        if(mCouponCount>1)
            sb.append("");

        return sb.toString();
    }

    public String getPicUrl(){
        return mPicUrl;
    }

    public String getProductTitle(){
        return mProductTitle;
    }
}
