package com.taobao.ecoupon.model;

/**
 * 位置信息实体类
 * 
 */
public class LocationInfo{

	/**
	 * The coordinates are stored as given, with no range check.
	 */
	private double		mPosX;

	private double		mPosY;

	// the address
	private String		mAddress;

	private String		mCityName;

	private boolean		fromChangeCity	= false;

	private String		mCityId;

	/**
	 * Only the coordinates and address are set here. The city name and city id stay null, and
	 * fromChangeCity stays false, until their setters are called.
	 */
	public LocationInfo(double posx, double posy, String address) {
		super();
		this.mPosX = posx;
		this.mPosY = posy;
		this.mAddress = address;
	}
	

	public String getCityId() {
		return mCityId;
	}

	public void setCityId(String mCityId) {
		this.mCityId = mCityId;
	}

	/**
	 * @return the posX
	 */
	public double getPosX() {
		return mPosX;
	}

	/**
	 * @param posx
	 *            the posX to set
	 */
	public void setPosX(double posx) {
		this.mPosX = posx;
	}

	/**
	 * @return the posY
	 */
	public double getPosY() {
		return mPosY;
	}

	/**
	 * @param posy
	 *            the posY to set
	 */
	public void setPosY(double posy) {
		this.mPosY = posy;
	}

	/**
	 * Get the address
	 * 
	 * @return the address
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * Set the address
	 * 
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.mAddress = address;
	}

	/**
	 * @return the cityName
	 */
	public String getCityName() {
		return mCityName;
	}

	/**
	 * @param cityName
	 *            the cityName to set
	 */
	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	public boolean isFromChangeCity() {
		return fromChangeCity;
	}

	public void setFromChangeCity(boolean fromChangeCity) {
		this.fromChangeCity = fromChangeCity;
	}
}
