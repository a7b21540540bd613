/*
 * Collects user feedback text and optional contact info and posts them asynchronously through
 * RpcAsyncPostHelper to the feedback API URL. A text watcher keeps the content at 500 characters
 * by trimming longer input, and it shows the remaining count. A focus listener shows the contact
 * clear button only while that field has focus. The observer parses the JSON reply and finishes
 * the page only when its status is "ok", in any letter case. Any other status, a parse error or a
 * failed call shows a failure toast and keeps the page open.
 */
package com.taobao.ecoupon.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.model.Feedback;
import com.taobao.ecoupon.transaction.RpcAsyncPostHelper;
import com.taobao.ecoupon.uihelper.UiHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * The character limit is shared by all three watcher callbacks and by the remaining-count
     * label.
     */
    final int MAX_LETTERS_LIMIT_COUNT = 500;

    private EditText mainContent;
    private EditText contactInfo;
    private TextView leftLetters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ((TextView) findViewById(R.id.title)).setText(R.string.more_feedback_text);
        findViewById(R.id.feedback_post).setOnClickListener(this);

        mainContent = (EditText) findViewById(R.id.feedback_main_content);
        contactInfo = (EditText) findViewById(R.id.feedback_contact);
        leftLetters = (TextView) findViewById(R.id.feedback_content_left_letters);
        leftLetters.setText(String.valueOf(MAX_LETTERS_LIMIT_COUNT) + "字");

        mainContent.addTextChangedListener(this);
        setContactFocusListener();
    }

    @Override
    protected String getPageName() {
        return "用户反馈";
    }

    public void onContactClearClicked(View view) {
        setViewText(R.id.feedback_contact, "");
    }

    @Override
    public void onClick(View v) {
        // Content is trimmed, so input of only spaces counts as empty and is rejected with a
        // toast. The contact field may be empty.
        String content = mainContent.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            String contact = contactInfo.getText().toString().trim();
            Feedback fb = new Feedback(content, contact);
            // The Feedback model builds the parameter map from the content, the contact and this
            // context, and makeParameters flattens that map into name/value pairs.
            RpcAsyncPostHelper.invokeRPC(makeParameters(fb.getParamsMap(this)), mObserver, getString(R.string.feedback_api_url));
        } else {
            UiHelper.showToast(getString(R.string.feedback_tip_content_empty), true);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // When onTextChanged truncates the text with setText, this callback runs again on the
        // still over-long text, and that is when the limit toast appears.
        if (s.length() > MAX_LETTERS_LIMIT_COUNT) {
            UiHelper.showToast(getString(R.string.feedback_tip_max_letters), true);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > MAX_LETTERS_LIMIT_COUNT) {
            // Truncating with setText re-enters the watcher, and the nested pass sees exactly 500
            // characters and stops. For example, pasting 520 characters keeps the first 500 and
            // puts the cursor at the end.
            mainContent.setText(s.subSequence(0, MAX_LETTERS_LIMIT_COUNT));
            mainContent.setSelection(MAX_LETTERS_LIMIT_COUNT);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The count is clamped so the label never shows a negative number. For example, 520
        // characters give 0 rather than -20.
        int left = MAX_LETTERS_LIMIT_COUNT - s.length();
        if (left < 0) {
            left = 0;
        }
        leftLetters.setText(String.valueOf(left) + "字");
    }

    private List<NameValuePair> makeParameters(Map<String, Object> p) {
        // A null or empty map returns null, not an empty list. Each value goes through
        // String.valueOf, so a null value is sent as the text "null".
        List<NameValuePair> ps = null;
        if (p != null && !p.isEmpty()) {
            ps = new ArrayList<NameValuePair>();
            Set<Map.Entry<String, Object>> set = p.entrySet();
            Iterator<Map.Entry<String, Object>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                ps.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
        }
        return ps;
    }

    private RpcAsyncPostHelper.RpcAsyncPostObserver mObserver = new RpcAsyncPostHelper.RpcAsyncPostObserver() {

        @Override
        public void onSuccess(String response) {
            JSONObject json;
            try {
                json = new JSONObject(response);
                // getString throws JSONException when "status" is missing, and that exception
                // lands in the failure toast below.
                String status = json.getString("status");
                if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("ok")) {
                    UiHelper.showToast(getString(R.string.feedback_post_hint_success), true);
                    FeedbackActivity.this.finish();
                } else {
                    UiHelper.showToast(getString(R.string.feedback_post_hint_failure), true);
                }
            } catch (JSONException e) {
                UiHelper.showToast(getString(R.string.feedback_post_hint_failure), true);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed() {
            UiHelper.showToast(getString(R.string.feedback_post_hint_failure), true);
        }

    };
    
    /**
     * The contact clear button exists only while the contact field holds focus, and showView and
     * removeView toggle it on each focus change.
     */
    private void setContactFocusListener(){
        EditText contactEditText = (EditText) findViewById(R.id.feedback_contact);
        if(contactEditText != null){
            contactEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        showView(R.id.feedback_contact_clear);
                    }else{
                        removeView(R.id.feedback_contact_clear);
                    }
                }
            });
        }
    }
}
