/*
 * Sets out how the user's login details are saved and read back. It also holds the User value
 * object that carries the name, auto-login token, user id and auto-login flag between the parsers
 * and storage.
 */
package com.taobao.ecoupon.storage;

public interface UserStorage {
	void saveUser(User user);
	User getUser();
	String getUserId();
	String getUsername();
	String getToken();
	boolean isAutoLogin();
	
	/**
	 * Being declared inside an interface, this class is implicitly public and static, so it is
	 * created without any UserStorage instance.
	 */
	class User {
		/**
		 * Leaves the token and user id null and the auto-login flag false.
		 */
		public User(String name) {
			mUsername = name;
		}

		public User(String name, String token, String userId, boolean isAutoLogin) {
			mUsername = name;
			mAutoLoginToken = token;
			mIsAutoLogin = isAutoLogin;
			mUserId = userId;
		}

		public void setUsername(String username) {
			mUsername = username;
		}

		public String getUsername() {
			return mUsername;
		}

		public void setToken(String token) {
			mAutoLoginToken = token;
		}

		public String getToken() {
			return mAutoLoginToken;
		}

		public void setAutoLogin(boolean autologin) {
			mIsAutoLogin = autologin;
		}

		public boolean isAutoLogin() {
			return mIsAutoLogin;
		}

        public String getUserId() {
            return mUserId;
        }

        public void setUserId(String mUserId) {
            this.mUserId = mUserId;
        }

        private String mUsername;
		private String mAutoLoginToken;
        private boolean mIsAutoLogin;
		private String mUserId;
	}
	
}
