/*
 * Drives a login screen. On create it reads the stored user, fills in the username and, when a
 * token is kept with auto-login on, shows a masked password and ticks the remember box. The login
 * button picks one of three paths: token login, password login with a check code, or password
 * login without one. Each path runs on an AsyncTask that retries the service call up to ten times,
 * one second apart. Responses go through parseLoginResp, which either stores the session data from
 * a success or turns the error text into a hint and records a check-code URL and id for the next
 * attempt, while mUser and mUserStorage hold the state that all paths share.
 */
package com.taobao.ecoupon.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.taobao.cli.util.RSAUtil;
import com.taobao.cli.util.SecurityInfo;
import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.storage.UserSharedPrefStorage;
import com.taobao.ecoupon.storage.UserStorage;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.mtop.api.impl.LoginServiceImpl;
import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Maps a server error text to the hint shown to the user; parseLoginFailed shows the value of
     * the first key it finds inside the joined error text, or DEFAULT_HINT_STRING when no key is
     * found.
     */
    private static Map<String, String> sFailedHintMap = new HashMap<String, String>();
    private static String DEFAULT_HINT_STRING;

    static {
        sFailedHintMap.put("此会员已被删除", "此会员已被删除，请联系客服。");
        sFailedHintMap.put("用户已被冻结。", "用户已被冻结，请联系客服。");
        sFailedHintMap.put("您输入的密码和账户名不匹配。", "您输入的密码和账户名不匹配。");
        sFailedHintMap.put("动态密钥读取失败，请重新尝试登录。", "出了点小状况，请重试。");
        sFailedHintMap.put("为了您的账号安全，请输入验证码。", "为了您的账号安全，请输入验证码。");
        sFailedHintMap.put("验证码错误，请重新输入。", "验证码错误，请重新输入。");
        sFailedHintMap.put("用户名或密码不能为空", "用户名或密码不能为空");
        sFailedHintMap.put("token为空，请查询是否请求了token函数", "请重新输入用户名和密码。");
        sFailedHintMap.put("系统错误", "登陆出错了，请稍后重试");

        sFailedHintMap.put("非法的自动登录token", "好长时间没来了吧，重新登录一下吧。");
        sFailedHintMap.put("获取用户信息失败", "好长时间没来了吧，重新登录一下吧。");
        sFailedHintMap.put("密码验证不通过", "好长时间没来了吧，重新登录一下吧。");
        sFailedHintMap.put("IMEI或IMSI不匹配", "为了您的账号安全，重新登陆一下吧。");

        DEFAULT_HINT_STRING = "登陆失败，请稍后重试。";
    }

    /**
     * Caps the service calls per attempt in doAutoLogin and dologin; with the one-second sleep
     * after each null response or exception, a failing attempt takes at least about ten seconds
     * before the network toast appears.
     */
    private static final int MAX_RETRY_LIMIT = 10;

    private LoginServiceImpl loginService = new LoginServiceImpl();

    /**
     * Holds the stored username, token, user id and auto-login flag; it is read in onCreate,
     * changed by the login paths and the password focus listener, and written back through
     * mUserStorage.
     */
    private UserStorage.User mUser;
    private UserStorage mUserStorage;

    private ProgressDialog mProgressDialog;

    /**
     * Both are set by parseLoginFailed from the failure data; a non-empty id sends the next button
     * press to loginWithCheckCode, and a non-empty URL makes setCheckCode show and load the image.
     */
    private String mCheckCodeUrl;
    private String mCheckCodeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login_title));

        mUserStorage = new UserSharedPrefStorage();
        mUser = mUserStorage.getUser();

        // The masked password is shown only with both the flag and a token, because
        // onLoginButtonClicked needs both to take the token path.
        if (mUser.isAutoLogin() && mUser.getToken() != null) {
            setAutoLogin();
        }

        if (mUser.getUsername() != null) {
            setUsernameText(mUser.getUsername());
        }

        // Ticks the remember box when no username is stored or auto-login was on.
        if (mUser.getUsername() == null || mUser.getUsername().equals("") || mUser.isAutoLogin()) {
            setAutoLoginChecked();
        }

        setUsernameFocusListener();

        setPasswordFocusListener();
    }

    @Override
    protected String getPageName() {
        return "登录";
    }

    public void onUsernameClearClicked(View v) {
        setViewText(R.id.login_username, "");
    }

    public void onPasswordClearClicked(View v) {
        setViewText(R.id.login_password, "");
    }

    public void onLoginButtonClicked(View v) {
        String username = getUsername();
        String password = getPassword();

        boolean sameUser = false;

        // A null username leaves sameUser false, so no token is used for it.
        if (username != null) {
            sameUser = username.equals(mUser.getUsername());
            mUser.setUsername(username);
        }

        // Token login needs the typed username to equal the stored one; for example, with stored
        // "a", a token and auto-login on, typing "b" makes useToken false and the password path is
        // taken.
        boolean useToken = sameUser && mUser.isAutoLogin() && mUser.getToken() != null;
        // The masked placeholder is no password: it stands only for the stored token.
        if ("******".equals(password) && !useToken) {
            password = "";
        }

        // Token login wins over the check code; the check-code branch is taken whenever an id from
        // an earlier failure is kept, and if the code field is empty loginWithCheckCode only shows
        // a toast.
        if (useToken) {
            autoLogin(username);
        } else if (mCheckCodeId != null && !mCheckCodeId.equals("")) {
            String checkcode = getCheckCode();
            loginWithCheckCode(username, password, checkcode, mCheckCodeId);
        } else {
            loginWithoutCheckCode(username, password);
        }

        // The user is saved here while the login is still running; the result handlers change
        // mUser afterwards but save it again only on success.
        mUser.setAutoLogin(checkAutoLoginSetting());

        mUserStorage.saveUser(mUser);

        UiHelper.hideIMM(v);
    }

    /**
     * Runs a login with isGetCheckCode true, so a failure shows no toast; its failure data still
     * refreshes mCheckCodeUrl and mCheckCodeId, setCheckCode reloads the image, and clearAutoLogin
     * unticks the remember box.
     */
    public void onCheckcodeUpdate(View v) {
        login(getUsername(), "111", null, null, true);
    }

    private void setAutoLoginChecked() {
        CheckBox remember = (CheckBox)findViewById(R.id.login_remember_pw);
        if (remember != null)
            remember.setChecked(true);
    }

    private void setUsernameFocusListener() {
        EditText username = (EditText)findViewById(R.id.login_username);
        if (username != null) {
            username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        LoginActivity.this.showView(R.id.login_username_clear);
                    } else {
                        LoginActivity.this.removeView(R.id.login_username_clear);
                    }
                }
            });
        }
    }

    private void setPasswordFocusListener() {
        EditText password = (EditText)findViewById(R.id.login_password);
        if (password != null) {
            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Focusing the password empties the field and drops the token, so the next
                    // press can no longer take the token path.
                    if (hasFocus) {
                        ((EditText)view).setText(null);

                        mUser.setToken(null);

                        LoginActivity.this.showView(R.id.login_password_clear);
                    } else {
                        LoginActivity.this.removeView(R.id.login_password_clear);
                    }
                }
            });
        }
    }

    private void setUsernameText(String username) {
        EditText view = (EditText)findViewById(R.id.login_username);
        if (view != null) view.setText(username);
    }

    private boolean checkAutoLoginSetting() {
        CheckBox view = (CheckBox)findViewById(R.id.login_remember_pw);
        return view != null ? view.isChecked() : false;
    }

    /**
     * A dialog that exists but isn't showing stays referenced, and while it does,
     * showProgressDialog creates no new one.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, null, "登录中，请稍侯...");
        }
    }

    /**
     * Runs doAutoLogin off the UI thread; on success it stores the remember setting, sets result
     * code 1 and closes; on failure it shows any check code and unticks the remember box.
     */
    private void autoLogin(String username) {
        showProgressDialog();

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPostExecute(Boolean result) {
                dismissProgressDialog();

                if (result) {
                    mUser.setAutoLogin(checkAutoLoginSetting());
                    mUserStorage.saveUser(mUser);
                    setResult(1);
                    finish();
                } else {
                    setCheckCode();
                    clearAutoLogin();
                }

                super.onPostExecute(result);
            }

            @Override
            protected Boolean doInBackground(String... arg) {
                return doAutoLogin(arg[0]);
            }
        }.execute(new String[] { username });
    }

    /**
     * Writes the same placeholder that onLoginButtonClicked checks for.
     */
    private void setAutoLogin() {
        CheckBox view = (CheckBox)findViewById(R.id.login_remember_pw);
        if (view != null) view.setChecked(true);

        EditText passwordView = (EditText)findViewById(R.id.login_password);
        if (passwordView != null) passwordView.setText("******");
    }

    private void clearAutoLogin() {
        CheckBox view = (CheckBox)findViewById(R.id.login_remember_pw);
        if (view != null) view.setChecked(false);

        mUser.setAutoLogin(false);
    }

    private void loginWithCheckCode(String username, String password,
            String checkCodeValue, String checkCodeId) {
        // All four values must be non-empty, including the id kept from the earlier failure.
        if (isInputValid(username, password, checkCodeValue, checkCodeId)) {
            login(username, password, checkCodeValue, checkCodeId, false);
        } else {
            UiHelper.showToast("请输入用户名/密码/验证码", true);
        }
    }

    private void loginWithoutCheckCode(String username, String password) {
        if (isInputValid(username, password)) {
            login(username, password, null, null, false);
        } else {
            UiHelper.showToast("请输入用户名/密码", true);
        }
    }

    /**
     * Bundles the arguments of login into the single parameter the AsyncTask takes.
     */
    private class AsyncTaskParam {
        String username;
        String password;
        String checkCode;
        String checkCodeId;
        boolean isGetCheckCode;
    }

    /**
     * Shared by both password paths and onCheckcodeUpdate; doInBackground runs dologin off the UI
     * thread and onPostExecute handles the result the same way autoLogin does.
     */
    private void login(final String username, final String password,
            final String checkCode, final String checkCodeId, final boolean isGetCheckCode) {
        showProgressDialog();

        AsyncTaskParam param = new AsyncTaskParam();

        param.username = username;
        param.password = password;
        param.checkCode = checkCode;
        param.checkCodeId = checkCodeId;
        param.isGetCheckCode = isGetCheckCode;

        new AsyncTask<AsyncTaskParam, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(AsyncTaskParam... param) {
                return dologin(param[0].username, param[0].password,
                        param[0].checkCode, param[0].checkCodeId, param[0].isGetCheckCode);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dismissProgressDialog();

                if (result) {
                    mUser.setAutoLogin(checkAutoLoginSetting());
                    mUserStorage.saveUser(mUser);
                    setResult(1);
                    finish();
                } else {
                    setCheckCode();
                    clearAutoLogin();
                }
            }
        }.execute(param);
    }

    /**
     * Does nothing when no URL has been recorded, so the check-code block keeps its current
     * visibility.
     */
    private void setCheckCode() {
        if (mCheckCodeUrl != null && !mCheckCodeUrl.equals("")) {
            showView(R.id.login_checkcode_block);

            ImageView checkCode = (ImageView)findViewById(R.id.login_check_code_image);
            if (checkCode != null) {
                ECouponApplication application = (ECouponApplication)getApplication();
                application.getImageDownloader().download(mCheckCodeUrl, checkCode);
            }
        }
    }

    /**
     * The first non-null response ends the loop, whether it means success or failure; only null
     * responses and exceptions are retried.
     */
    private boolean doAutoLogin(String username) {
        boolean success = false;

        String appKey = SecurityInfo.getSecurityInfo().getAppKey();

        int round = 0;
        while (round < MAX_RETRY_LIMIT) {
            try {
                // Seconds since the epoch as a decimal string, e.g. 12,345 ms gives "12".
                long t = System.currentTimeMillis() / 1000;
                String tStr = String.valueOf(t);

                ApiResponse result = loginService.autoLogin(
                        mUser.getToken(), null, appKey, tStr);

                if (result != null) {
                    return parseLoginResp(result, false);
                }

                SystemClock.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                SystemClock.sleep(1000);
            }

            round++;
        }

        UiHelper.showToast("网络不给力，请稍侯再试", true);

        return success;
    }

    /**
     * Each round fetches a fresh public key and token for the username, encrypts the password with
     * RSAUtil and sends loginV2; any exception, including a JSON parse error or null data, counts
     * as a failed round.
     */
    private boolean dologin(String username, String password, String checkCodeValue,
            String checkCodeId, boolean isGetCheckCode) {
        String appKey = SecurityInfo.getSecurityInfo().getAppKey();

        int round = 0;
        while (round < MAX_RETRY_LIMIT) {
            try {
                ApiResponse resp = loginService.getAppToken(username);

                String node = resp.getData().toString();

                JSONObject jsonObject = new JSONObject(node);

                String pubKey = jsonObject.getString("pubKey");
                String token = jsonObject.getString("token");

                String encyPwd = RSAUtil.encode(password, pubKey);

                long t = System.currentTimeMillis() / 1000;
                String tStr = String.valueOf(t);

                ApiResponse result;
                // The check-code overload is used only when both value and id are non-empty; an id
                // without a value falls back to the plain call.
                if (isInputValid(checkCodeValue, checkCodeId)) {
                    result = loginService.loginV2(username, encyPwd, token,
                            null, appKey, checkCodeValue, checkCodeId, tStr);
                } else {
                    result = loginService.loginV2(username, encyPwd, token,
                            null, appKey, tStr);
                }

                if (result != null) {
                    return parseLoginResp(result, isGetCheckCode);
                }

                SystemClock.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                SystemClock.sleep(1000);
            }

            round++;
        }

        UiHelper.showToast("网络不给力，请稍侯再试", true);

        return false;
    }

    /**
     * A ret entry may hold several comma-separated codes; the first code that starts with
     * "SUCCESS::" after stripping brackets and quotes counts as success and the rest are ignored.
     */
    private boolean parseLoginResp(ApiResponse result, boolean isGetCheckCode) {
        if (result != null) {
            String[] retList = result.getRet().toArray(new String[0]);
            for (int i = 0; i < retList.length; i++) {
                String resp = retList[i];
                if (resp != null) {
                    String respArr[] = resp.split(",");
                    for (int idx = 0; idx < respArr.length; idx++) {
                        String retStr = getRetCode(respArr[idx]);
                        if (retStr.startsWith("SUCCESS::")) {
                            return parseLoginSuccess(result.getData().toString());
                        }
                    }
                }
            }

            return parseLoginFailed(result, isGetCheckCode);
        }

        return false;
    }

    /**
     * Session values are read only when the data has "ecode"; data without it still counts as
     * success and leaves UserInfo unchanged. A JSON error, such as "ecode" present but "sid"
     * missing, returns false with no toast.
     */
    private boolean parseLoginSuccess(String resp) {
        boolean success = false;

        if (resp == null) {
            UiHelper.showToast("登录出错了，请稍侯再试", true);
        } else {
            try {
                JSONObject jsonObj = new JSONObject(resp);

                if (jsonObj.has("ecode")) {
                    String ecode = jsonObj.getString("ecode");
                    SecurityInfo.getSecurityInfo().setEcode(ecode);

                    String sid = jsonObj.getString("sid");
                    String userName = jsonObj.getString("nick");

                    // The token may be missing; keep the stored one then.
                    String token = jsonObj.optString("token");
                    if (!token.equals("")) {
                        mUser.setToken(token);
                    }

                    // An empty userId falls back to the stored id; with none stored, an empty
                    // string reaches resetUserInfo.
                    String userId = jsonObj.optString("userId");
                    if (userId.equals("")) {
                        if (mUser.getUserId() != null) userId = mUser.getUserId();
                    } else {
                        mUser.setUserId(userId);
                    }

                    UserInfo.resetUserInfo(userName, userId, ecode, sid);
                    TBS.updateUserAccount(userName);
                }
                success = true;
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return success;
    }

    /**
     * Strips square brackets and double quotes, e.g. ["SUCCESS::ok"] becomes SUCCESS::ok.
     */
    private String getRetCode(String ret) {
        return ret != null ? ret.replaceAll("[\\[\\]\"]", "") : null;
    }

    /**
     * Replaces everything up to the last "::", along with brackets and quotes, with spaces,
     * keeping the message; e.g. ["FAIL::bad"] becomes bad with spaces around it.
     */
    private String trimString(String str) {
        return str != null ? str.replaceAll(".*::|[\\[\\]\"]", " ") : null;
    }

    /**
     * Joins the error texts of all entries into one hint string and always returns false.
     */
    private boolean parseLoginFailed(ApiResponse result, boolean isGetCheckCode) {
        StringBuilder hint = new StringBuilder();
        String[] retList = result.getRet().toArray(new String[0]);
        for (int i = 0; i < retList.length; i++) {
            String resp = retList[i];
            if (resp != null) {
                String respArr[] = resp.split(",");

                for (int idx = 0; idx < respArr.length; idx++) {
                    hint.append(trimString(respArr[idx]));
                }
            }
        }

        if (result.getData() != null) {
            try {
                JSONObject json = new JSONObject(result.getData().toString());

                // optString gives "" for an absent key, so a failure without check-code fields
                // empties both and turns the check-code path off for the next press; null data
                // leaves them unchanged.
                mCheckCodeUrl = json.optString("checkCodeUrl");
                mCheckCodeId = json.optString("checkCodeId");
            } catch (JSONException e) {
                // Do nothing
            }
        }

        // Refreshing the check code stays silent.
        if (!isGetCheckCode) {
            String hintString = hint.toString();
            String showString = null;

            for (Map.Entry<String, String> hintEntry : sFailedHintMap.entrySet()) {
                // Matching uses contains, so a key still matches when the server adds other text
                // around it.
                if (hintString.contains(hintEntry.getKey())) {
                    showString = hintEntry.getValue();
                    break;
                }
            }

            if (showString == null) {
                showString = DEFAULT_HINT_STRING;
            }

            UiHelper.showToast(showString, true);
        }

        return false;
    }

    /**
     * Returns false if any value is null or empty; with no values it returns true.
     */
    private boolean isInputValid(String... values) {
        boolean valid = true;
        for(String value: values) {
            if (value == null || value.equals("")) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Returns null when the view is missing, which isInputValid treats like an empty field.
     */
    private String getEditText(int id) {
        EditText view = (EditText)findViewById(id);
        return view != null ? view.getText().toString() : null;
    }

    private String getUsername() {
        return getEditText(R.id.login_username);
    }

    private String getPassword() {
        return getEditText(R.id.login_password);
    }

    private String getCheckCode() {
        return getEditText(R.id.login_check_code);
    }

}
