/*
 * Final doctor-registration step. It reads details stored in the "myRegister" SharedPreferences,
 * lets the user either enter a practice certificate number or skip it, and posts everything to the
 * BookBasis/NewAddDoctorDecode endpoint. onCreate finds the views, loads the stored fields through
 * bind, and only then attaches listeners, so click handlers always see loaded values. The confirm
 * button either validates the typed number or blanks it, then calls uploadingPic. uploadingPic
 * builds the payload, wraps its hash and encrypted form in a second JSON object, and queues a
 * Volley request tagged with the class name so onStop can cancel it.
 */
package com.hk515.cnbook.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hk515.cnbook.BaseActivity;
import com.hk515.cnbook.R;
import com.hk515.util.Encryption;
import com.hk515.util.MyJsonObjectRequest;
import com.hk515.util.Validator;
import com.hk515.util.VolleyErrorHelper;
import com.hk515.util.VolleyTool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 描述：注册填写执业证号
 */
public class UserRegisterNumberActivity extends BaseActivity { // 注册
    private EditText certificateNumber; // 验证执业证书编码
    private Button btn_numberOk; // 确定填写

    private RadioButton rdo_number;
    private RadioButton rdo_later;
    private Button btn_back;
    private RelativeLayout rl_userNumber;
    private RelativeLayout rl_later;

    /**
     * Filled once by bind from preferences; absent keys become empty strings, so the payload never
     * carries null for these.
     */
    private String Password;
    private String UserName;
    private String RealUserName;
    private String Hospital;
    private String DepartmentID;
    private String ZcID;
    private String Phone;
    private String InvitationCode; // 注册邀请码
    private String SID; // 省编号
    private String CID; // 市编号
    private int Sex; // 性别
    /**
     * Set by findNumber from the text field, or forced to "" when the user chooses to fill it in
     * later.
     */
    private String CertificateNumber; // 验证执业证书编码
    private String GoodIllNess; // 擅长
    /**
     * Sent unchanged as CooperationSourceType in every registration payload.
     */
    private int CooperationSourceType = 320; // 软件来源Id 常量320
    private SharedPreferences mPerferences;
    /**
     * Editor on the same preferences file; used after a successful registration to clear every
     * stored field.
     */
    private SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register_number);
        findView();
        bind();
        initOnClickListener();
    }

    /**
     * 1.查找控件
     */
    private void findView() {
        setText(R.id.title_text, "注册");
        setGone(R.id.title_right);
        certificateNumber = (EditText) findViewById(R.id.txt_credentialsNumber);
        btn_numberOk = (Button) findViewById(R.id.btn_numberOk);
        rdo_number = (RadioButton) findViewById(R.id.rdo_number);
        rdo_later = (RadioButton) findViewById(R.id.rdo_later);
        btn_back = (Button) findViewById(R.id.title_back);
        rl_userNumber = (RelativeLayout) findViewById(R.id.rl_userNumber);
        rl_later = (RelativeLayout) findViewById(R.id.rl_later);
    }

    /**
     * 4.监听事件
     */
    private void initOnClickListener() {
        btn_back.setOnClickListener(clickListener);
        btn_numberOk.setOnClickListener(clickListener);
        rl_userNumber.setOnClickListener(clickListener);
        rl_later.setOnClickListener(clickListener);

        // The two radio listeners set the other button to the opposite state. The nested
        // setChecked calls re-enter these listeners, but CompoundButton only notifies when the
        // state actually changes, so the chain stops after one round.
        rdo_later.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rdo_later.setChecked(true);
                    rdo_number.setChecked(false);
                } else {
                    rdo_later.setChecked(false);
                    rdo_number.setChecked(true);
                }
            }
        });
        rdo_number.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rdo_later.setChecked(false);
                    rdo_number.setChecked(true);
                } else {
                    rdo_later.setChecked(true);
                    rdo_number.setChecked(false);
                }
            }
        });
    }

    /**
     * 按钮监听事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.title_back: // 后退
                    // Stores YZM as 1 in the shared registration preferences before closing.
                    // commit writes synchronously, so the value is saved before finish returns
                    // control.
                    mPerferences.edit().putInt("YZM", 1).commit();
                    finish();
                    break;
                case R.id.rl_userNumber: // 填写执业证号
                    rdo_later.setChecked(false);
                    rdo_number.setChecked(true);
                    break;
                case R.id.btn_numberOk: // 确定填写
                    // Skipping sends an empty CertificateNumber with IsSkipCertificateNumber true.
                    // Entering sends the validated number with false. If neither radio is checked,
                    // the click does nothing.
                    if (rdo_later.isChecked()) {
                        showLoading();
                        CertificateNumber = "";
                        uploadingPic(true);
                    } else if (rdo_number.isChecked()) {
                        findNumber();
                        // Validate reads the field again itself and shows its own error message.
                        // The loading indicator and upload start only after it returns true.
                        if (Validate()) {
                            if (CertificateNumber != null) {
                                showLoading();
                                uploadingPic(false);
                            }
                        }
                    }
                    break;
                case R.id.rl_later: // 稍后填写
                    rdo_later.setChecked(true);
                    rdo_number.setChecked(false);
                    break;
            }
        }
    };

    // 2.读取执业证号
    private void findNumber() {
        // Trimmed, so "  12345  " is checked and sent as "12345".
        CertificateNumber = certificateNumber.getText().toString().trim();
    }

    // 3.校验数据
    public boolean Validate() {
        findNumber();
        String errorMsg = null;
        // The empty case is tested first, so Validator only ever sees non-empty text. Only the
        // first failing message is shown, and the method returns true exactly when no message was
        // set.
        if (TextUtils.isEmpty(CertificateNumber)) {
            errorMsg = "请输入验证执业证书编码！";
        } else if (!Validator.CertificateNumber(CertificateNumber)) {
            errorMsg = "验证执业证书编码没有15位或格式不正确";
        }
        if (errorMsg != null) {
            MessShow(errorMsg);
        }
        return errorMsg == null;
    }

    private void bind() {
        // Keys read here must match those written elsewhere under "myRegister". A missing string
        // key yields "", and a missing Sex yields 3.
        mPerferences = getSharedPreferences("myRegister", Context.MODE_PRIVATE);
        editor = mPerferences.edit();
        RealUserName = mPerferences.getString("RealUserName", "");
        Hospital = mPerferences.getString("Hospital", "");
        DepartmentID = mPerferences.getString("DepartmentID", "");
        ZcID = mPerferences.getString("ZcID", "");
        GoodIllNess = mPerferences.getString("GoodIllNess", "");
        Phone = mPerferences.getString("Phone", "");
        UserName = mPerferences.getString("loginName", "");
        Password = mPerferences.getString("Password", "");
        SID = mPerferences.getString("SID", ""); // SID
        CID = mPerferences.getString("CID", ""); // CID
        InvitationCode = mPerferences.getString("InvitationCode", ""); // 注册邀请码
        Sex = mPerferences.getInt("Sex", 3);
    }

    private void uploadingPic(boolean IsSkipCertificateNumber) {
        JSONStringer pWriter = null;
        try {
            // Key order follows the chain below. ConfirmPassWord repeats Password. AppVersion
            // comes from myVersion(), and PlatformType is always the long 2.
            pWriter = new JSONStringer()
                    .object()
                    .key("LoginName")
                    .value(UserName)
                    .key("PassWord")
                    .value(Password)
                    .key("ConfirmPassWord")
                    .value(Password)
                    .key("DoctorName")
                    .value(RealUserName)
                    .key("Sex")
                    .value(Sex)
                    .key("SID")
                    .value(SID)
                    .key("CID")
                    .value(CID)
                    .key("HospitalName")
                    .value(Hospital)
                    .key("DepartmentID")
                    .value(DepartmentID)
                    .key("ZcID")
                    .value(ZcID)
                    .key("Hobby")
                    .value(GoodIllNess)
                    .key("Phone")
                    .value(Phone)
                    .key("CertificateNumber")
                    .value(CertificateNumber)
                    .key("InviteCode").value(InvitationCode)
                    .key("CooperationSourceType").value(CooperationSourceType)
                    .key("IsSkipCertificateNumber").value(IsSkipCertificateNumber)
                    .key("PlatformType")
                    .value(2L)
                    .key("AppVersion")
                    .value(myVersion()).endObject();


            // The same serialized text feeds both the MD5 hash and the encryption call. Of the
            // returned map, only the CBCString entry is used.
            Map<String, String> result = Encryption.getEncryption(pWriter
                    .toString());

            String request_MD5 = Encryption.getMD5(pWriter.toString());
            String request_Str = result.get("CBCString");
            // pWriter is reused for the outer object, so the plain payload is not sent; only its
            // MD5 hash and CBCString travel in the request body.
            pWriter = new JSONStringer()
                    .object()
                    .key("DoctorUserParaHashMd5")
                    .value(request_MD5)
                    .key("DoctorUserParaHashCBC")
                    .value(request_Str)
                    .endObject();
            // Converted because MyJsonObjectRequest takes the body as a JSONObject.
            JSONObject params = new JSONObject(pWriter.toString());
            // The base address comes from the request_url string resource, with the endpoint path
            // appended.
            String url = getString(R.string.request_url) + "BookBasis/NewAddDoctorDecode";
            MyJsonObjectRequest mDecode = new MyJsonObjectRequest(
                    Request.Method.POST, url, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonobj) {
                            // Loading is dismissed first, so the indicator closes on every
                            // response, including ones that later throw JSONException.
                            dismissLoading();
                            // Fallback text is shown when the server reports failure with an empty
                            // ReturnMessage. If IsSuccess or ReturnMessage is absent, getBoolean
                            // or getString throws. The exception is only printed, and no message
                            // appears.
                            String ReturnMessage = "您的网络不太给力，请稍候再试！";
                            if (!jsonobj.equals("") && jsonobj != null) {
                                try {
                                    boolean b = jsonobj.getBoolean("IsSuccess");
                                    String s = jsonobj.getString("ReturnMessage");
                                    if (s != null && !"".equals(s))
                                        ReturnMessage = s;
                                    if (b) {
                                        // Clears every key in "myRegister", including the stored
                                        // password, then opens the success screen and finishes so
                                        // Back does not return here.
                                        editor.clear().commit();
                                        Intent intent = new Intent(UserRegisterNumberActivity.this, UserRegisterSuccessActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        MessShow(ReturnMessage);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // VolleyErrorHelper turns the transport error into display text for this
                    // activity.
                    dismissLoading();
                    MessShow(VolleyErrorHelper.getMessage(volleyError,
                            UserRegisterNumberActivity.this));
                }
            });

            // The tag string must match the one used in onStop; otherwise cancelAll would not find
            // this request.
            mDecode.setTag(UserRegisterNumberActivity.class.getSimpleName());
            VolleyTool.getInstance(this).getmRequestQueue().add(mDecode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling by tag when the activity stops means Volley will not deliver a late response
        // to this screen's listeners.
        if (VolleyTool.getInstance(this).getmRequestQueue() != null) {
            VolleyTool.getInstance(this).getmRequestQueue().cancelAll(UserRegisterNumberActivity.class.getSimpleName());
        }
    }
}
