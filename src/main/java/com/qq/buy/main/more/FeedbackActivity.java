/*
 * Collects up to 500 characters of user feedback, posts it to the server's feedback endpoint on a
 * background task, then shows the server's reply or an error in an alert dialog. A click on the
 * submit view gathers the user key (empty when not logged in), mk, pgid and the text, and starts a
 * new FeedbackUploader unless one is still pending or running. The uploader checks the network
 * first, prefixes the text with a build tag and sets the activity's success flag. onPostExecute
 * reads that flag to decide whether dismissing the dialog closes the screen. Destroying the
 * activity cancels an unfinished upload.
 */
package com.qq.buy.main.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.buy.R;
import com.qq.buy.main.SubActivity;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.SysUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedbackActivity extends SubActivity {

    private EditText feedback;
    private TextView feedbackButton;

    private FeedbackUploader feedbackUploader;

    /**
     * Set to true in the background thread when the server answers with errCode 0, and to false
     * for empty text; onPostExecute reads it afterwards on the UI thread.
     */
    private boolean success = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.more_feedback);
        this.initBackButton();

        feedback = (EditText) findViewById(R.id.feedback_content);
        feedbackButton = (TextView) findViewById(R.id.feedback_submit);

        // Caps the text at 500 characters, the same limit quoted in the empty-input message.
        feedback.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(500)
        });
        
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                feedbackButton.setClickable(false);
                
                // Stays empty for guests, so the server then receives an empty uk parameter.
                String uk = "";
                if(isLogin()){
                    uk = getUk();
                }

                String mk = getMk();
                String content = FeedbackActivity.this.feedback.getText().toString();
                // Allows one upload at a time: a pending or running task makes the click show a
                // wait toast instead. A FINISHED task is replaced with a new instance because an
                // AsyncTask can execute only once.
                if (feedbackUploader != null && feedbackUploader.getStatus() != AsyncTask.Status.FINISHED)
                    Toast.makeText(FeedbackActivity.this, "正在提交反馈，请稍后", 2000).show();
                else {
                    feedbackUploader = new FeedbackUploader(FeedbackActivity.this);
                    // Argument order matters: doInBackground reads uk, mk, pgid and content from
                    // params[0] to params[3].
                    feedbackUploader.execute(uk, mk, pgid, content); 
                }
                
                feedbackButton.setClickable(true);
            }         
        });
    }

    @Override  
    protected void onDestroy() {
        if(feedbackUploader != null && feedbackUploader.getStatus() != AsyncTask.Status.FINISHED){
            // cancel(false) lets a request already in progress run on, but per AsyncTask
            // onPostExecute is then skipped, so no dialog is shown for a destroyed activity.
            feedbackUploader.cancel(false);
        }
        
        super.onDestroy();
    }

    private class FeedbackUploader extends AsyncTask<String, Void, String> {
        /**
         * Built once per task from the current environment's server URL.
         */
        final String FEEDBACK_URL = app.getEnv().getServerUrl() + "feedback/commit.xhtml";

        Context context = null;

        FeedbackUploader(Context cxt) {
            this.context = cxt;
        }

        protected void onPreExecute() {
            if (!SysUtil.isNetworkAvaliable(context)) {
                FeedbackActivity.this.showNetworkUnavailableToast(2000);
                // A task cancelled here never reaches onPostExecute, so the network toast is the
                // only message the user sees.
                this.cancel(true);
            }
        }

        protected String doInBackground(String... params) {
            // Sends uk, mk, pgid and a fixed pv of 1, plus c only when the text is non-empty.
            ArrayList<BasicNameValuePair> pMap = new ArrayList<BasicNameValuePair>(5);
            pMap.add(new BasicNameValuePair("uk", params[0]));
            pMap.add(new BasicNameValuePair("mk", params[1]));
            pMap.add(new BasicNameValuePair("pgid", params[2]));
            pMap.add(new BasicNameValuePair("pv", "1"));
            
            String content;
            if(params[3].length() > 0){
                try {
                    // For example, the text "hi" in a release build becomes "[and-<pack
                    // name>-Release]hi" and is then URL-encoded as UTF-8.
                    params[3] = getVersionInfo() + params[3];
                    content = URLEncoder.encode(params[3], "utf-8");
                    pMap.add(new BasicNameValuePair("c", content));
                    
                    JSONObject result = HttpUtils.downloadJsonByPost(FeedbackActivity.this, FEEDBACK_URL,pMap);
                    
                    // A reply without errCode defaults to 0 and counts as success; its msg, or an
                    // empty string, becomes the dialog text.
                    int errCode = result.optInt("errCode", 0);
                    if(errCode == 0){
                        success = true;
                        
                        return result.optString("msg", "");
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("FeedbackActivity", "转码反馈意见内容失败", e);
                } catch(Exception e) {
                    Log.e("FeedbackActivity", "feedback fail with exception", e);
                }
                // Reached on a non-zero errCode or on any exception, and replaces the encoded text
                // with a retry message.
                content = "抱歉，反馈意见提交失败，请重试~";
            }else{
                success = false;
                content = "请输入反馈意见，不超过500字";
            }
            
            return content;
        }

        protected void onPostExecute(String result) {
            Resources res = getResources();
            String title = res.getString(R.string.notice);
            String msg = result;
            String okText = res.getString(R.string.ok);
            DialogInterface.OnClickListener clk = null;
            DialogInterface.OnCancelListener canl = null;
            
            // Only after success do OK and back-cancel close the screen. Otherwise the listeners
            // stay null, so the user remains on the form to edit and resubmit.
            if(success){
                clk = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                
                canl = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                };
            }
            FeedbackActivity.this.showAlertDialog(title, msg, okText, clk, canl);
        }

        private String getVersionInfo() {
            final String strFormat = "[and-%s-%s]";
            String verNameExtra = "unknown";
            final String ver = SysUtil.getPackName(FeedbackActivity.this);
            final ApplicationInfo ai = FeedbackActivity
                    .this
                    .getApplicationInfo();
            if (ai != null) {
                // A set FLAG_DEBUGGABLE bit gives Debuggable and a clear one gives Release; if
                // getApplicationInfo returns null, the tag keeps unknown.
                if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
                    verNameExtra = "Debuggable";
                } else {
                    verNameExtra = "Release";
                }
            }
            return String.format(strFormat, ver, verNameExtra);
        }
    }
    
}
