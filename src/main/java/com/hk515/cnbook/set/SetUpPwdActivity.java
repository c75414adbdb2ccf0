/*
 * Lets a logged-in user change the account password. The confirm button first runs local checks on
 * three input fields, then shows a loading indicator and posts the change to the server. The
 * stored login name and passwords are read once during setup and reused both by validation, which
 * compares the old password to the stored decrypted one, and by the request body. The server reply
 * dismisses the loading view, shows a message and, on success, closes the screen. onStop cancels
 * any request still pending under the class-name tag.
 */
package com.hk515.cnbook.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.ControlManage;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.PropertiesManage;
import com.hk515.util.Validator;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * ClassName SetUpPwdActivity <br/>
 * 修改密码
 */
public class SetUpPwdActivity extends BaseActivity {
    private Button btn_sure;
    private PropertiesManage manage;
    /**
     * Validate_pwd fills these on each click and upPwdData reads them afterwards, so validation
     * must run before the request is built.
     */
    private String newpassword, password,newpasswordtwo;

    /**
     * These stay empty when no user is logged in; an empty loginPassWord then makes every
     * non-empty old password fail the match check.
     */
    private String loginName = "";
    private String loginPwd = "";
    private String loginPassWord = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_up_pwd);
        initControll();
    }

    private void initControll() {
        setGone(R.id.title_right);
        setClickBackListener(R.id.title_back);
        setText(R.id.title_text, "修改密码");
        btn_sure = (Button) findViewById(R.id.btn_next);
        manage = new PropertiesManage();

        if (manage.IsLogin()) {
            info = manage.GetUser();
            loginName = info.getLoginName();
            loginPwd = info.getPassword();
            loginPassWord = info.getPasswordDecrypt();
        }

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Validate_pwd()) {
                    showLoading();
                    upPwdData();
                }
            }
        });
    }

    private void upPwdData() {
        try {
            // The plain fields, including the new password, go only into this inner JSON; the
            // server receives just its MD5 string and the CBCString entry of the encryption map,
            // wrapped in an outer object.
            JSONStringer userJson = new JSONStringer().object().key("UserName")
                    .value(loginName).key("PassWord").value(loginPwd)
                    .key("NewPassWord").value(newpassword)
                    .key("PlatformType").value(2L).key("AppVersion").value(myVersion()).endObject();
            Map<String, String> encrypted = Encryption.getEncryption(userJson.toString());

            String MD5String = Encryption.getMD5(userJson.toString());
            String CBCString = encrypted.get("CBCString");

            JSONStringer paramterJson = new JSONStringer().object()
                    .key("DoctorUserParaHashMd5").value(MD5String)
                    .key("DoctorUserParaHashCBC").value(CBCString).endObject();

            JSONObject requestJson = new JSONObject(paramterJson.toString());

            String URL = getString(R.string.request_url)
                    + "BookSetup/NewUpdateDoctorUserPwd";

            MyJsonObjectRequest req = new MyJsonObjectRequest(Method.POST, URL,
                    requestJson, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    dismissLoading();
                    String ReturnMessage = "您的网络不太给力，请稍候再试！";
                    // Any exception here, such as a missing IsSuccess key, is caught and only
                    // printed, so the user sees no message; the default text is used only when
                    // ReturnMessage is empty.
                    if (jsonObj != null && !jsonObj.equals("")) {
                        try {
                            boolean IsSuccess = jsonObj
                                    .getBoolean("IsSuccess");
                            String rm = jsonObj
                                    .getString("ReturnMessage");
                            if (rm != null && !rm.equals("")) {
                                ReturnMessage = rm;
                            }
                            // On success loginReguest receives the whole response before the
                            // screen closes; on failure the screen stays open for another try.
                            if (IsSuccess) {
                                loginReguest(jsonObj);
                                MessShow(ReturnMessage);
                                finish();
                            } else {
                                MessShow(ReturnMessage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoading();
                    MessShow(VolleyErrorHelper.getMessage(error, SetUpPwdActivity.this));
                }
            });
            // 标记这个请求，并把这个请求加入到请求队列中
            req.setTag(SetUpPwdActivity.class.getSimpleName());
            VolleyTool.getInstance(this).getmRequestQueue().add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 如果队列中有该请求，取消该请求
        if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
            VolleyTool.getInstance(this).getmRequestQueue()
                    .cancelAll(SetUpPwdActivity.class.getSimpleName());
        }
    }

    private boolean Validate_pwd() {
        ControlManage controlManage = new ControlManage(this);
        // The old password is read from the view with id et_newPassword and the new one from
        // et_password; the third field is the confirmation.
        password = controlManage.getControlValue(R.id.et_newPassword);
        newpassword = controlManage.getControlValue(R.id.et_password);
        newpasswordtwo = controlManage.getControlValue(R.id.et_passwordAgin);

        String msgString = null;
        // Checks run in order and only the first failure is reported. For example, "abc 12" typed
        // twice passes the Chinese, length and match checks and is rejected only for its space,
        // while "12345" stops at the length check because 5 < 6.
        if (TextUtils.isEmpty(password)) {
            msgString = "请输入旧密码";
        } else if (!loginPassWord.equals(password)) {
            msgString = "旧密码不正确";
        } else if (TextUtils.isEmpty(newpassword)) {
            msgString = "请输入新密码";
        } else if (!TextUtils.isEmpty(newpassword)) {
            if (Validator.isContainsChinese(newpassword)) {
                msgString = "密码不能有中文";
            } else if (newpassword.length() < 6) {
                msgString = "密码不能小于6位";
            } else if (!newpassword.equals(newpasswordtwo)) {
                msgString = "两次密码输入不一致";
            } else if (newpassword.contains(" ")) {
                msgString = "密码中不能有空格";
            }
        }

        if (msgString != null) {
            MessShow(msgString);
        }

        // This is true only when no check set a message.
        return msgString == null;
    }
}
