/*
 * Callback that CamLayer invokes with the decoded code text after it stops the preview.
 */
package com.taobao.locallife.joybaselib.qbarscanner;

public interface OnQbarResultListener {
    public void onQbarResult(String url);
}
