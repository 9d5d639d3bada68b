/*
 * Sign-in screen with two forms, the sign-in form and the forgot-password form, shown one at a
 * time. onCreate adapts the form to the fleet settings held in AppSettings. onClickSend validates
 * the input, builds the authorise JSON and connects through QUPService. The answer comes back on
 * the main thread in onSocketResponse, which branches on returnCode. For SMS-verify fleets,
 * returnCode 3 reveals the code field, and typing a complete code sends the registration again.
 * The forgot form resets the password over REST instead of the socket.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.DialogUtils;
import unnamed.FleetApi;
import unnamed.LogUtils;
import unnamed.ResponseTransformers;
import unnamed.SocketJsonFactory;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.UserInfo;
import io.reactivex.disposables.Disposable;

/**
 * Signs the driver in to the fleet chosen on the fleet-code screen, through QUPService's
 * registration. The same screen holds the forgot-password form.
 */
public class SignInActivity extends DriverActivity {

    /** The server answers a register of an SMS-verify fleet without a code by texting one. */
    static final int RETURN_CODE_SMS_SENT = 3;
    /**
     * This is the server's answer when the code sent with the registration does not match.
     */
    static final int RETURN_CODE_WRONG_VERIFY_CODE = 4;
    /**
     * This is the number of characters in a texted code; the registration is re-sent when the
     * field reaches exactly this length.
     */
    static final int VERIFY_CODE_LENGTH = 4;

    /**
     * The views ending in Forgot belong to the forgot form, whose country is chosen independently
     * of the sign-in form's.
     */
    TextView tvCountryFlag;
    TextView tvCountryCode;
    EditText mPhoneEdit;
    EditText mCodeVerify;
    ListView listCountryView;
    Button btnSignIn;
    TextView tvCountryFlagForgot;
    TextView tvCountryCodeForgot;
    EditText edtPhoneForgot;
    EditText edtPassword;
    TextView tvForgotPass;
    CheckBox cbTerm;
    /**
     * Only the latest reset is held here, and that is the one onDestroy disposes.
     */
    private Disposable resetSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        AppSettings settings = AppSettings.getInstance(this);
        // The password field is made visible only for fleets that use passwords; otherwise it
        // keeps its layout visibility.
        if (settings.isPassword()) {
            edtPassword.setVisibility(View.VISIBLE);
        }
        // Username fleets sign in with the same field.
        if (settings.getRegBy() == 1) {
            mPhoneEdit.setHint(R.string.hint_username);
            mPhoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Every entry must contain a space, because setCountry splits on it. The first entry is
        // the default country for both forms.
        String[] countries = getResources().getStringArray(R.array.countries);
        listCountryView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        setCountry(tvCountryFlag, tvCountryCode, countries[0]);
        setCountry(tvCountryFlagForgot, tvCountryCodeForgot, countries[0]);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sign_in_activity;
    }

    /**
     * A reset still running when the screen goes gets no answer here.
     */
    @Override
    protected void onDestroy() {
        if (resetSubscription != null) {
            resetSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * The answer to the registration: 1 once the driver's data are loaded; otherwise the reason
     * is shown and the screen stays.
     */
    @Override
    protected void onSocketResponse(String action, SocketResponse response) {
        DialogUtils.closeMessage();
        // On a failed request the reason is toasted and the form stays as it is.
        if (!response.isSuccess()) {
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // A successful response is expected to carry a JSONObject model.
        JSONObject json = (JSONObject) response.getModel();
        // A missing returnCode reads as -1 and is treated below as a connection error.
        int returnCode = json.optInt("returnCode", -1);
        switch (returnCode) {
            case 1:
                // The main screen opens before finish(), so back from it does not return to
                // sign-in.
                openActivity(QUpMainActivity.class);
                finish();
                break;
            case RETURN_CODE_SMS_SENT:
                // The code field appears here; onTextChangeVerifyCode sends the registration once
                // the code is complete.
                mCodeVerify.setVisibility(View.VISIBLE);
                mCodeVerify.requestFocus();
                DialogUtils.showToast(this, R.string.verify_code_sent, true);
                break;
            case RETURN_CODE_WRONG_VERIFY_CODE:
                DialogUtils.showToast(this, R.string.error_verify_code, true);
                break;
            case -1:
                DialogUtils.showToast(this, R.string.error_connect_server, true);
                break;
            default:
                // A refusal may carry the server's reason.
                String msg = json.optString("msg");
                // For example, returnCode 7 with no "msg" shows sign_in_refused formatted with 7.
                Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.sign_in_refused, returnCode) : msg, Toast.LENGTH_LONG).show();
                break;
        }
    }

    void onClickCountry() {
        showCountries(tvCountryFlag, tvCountryCode);
    }

    void onCountryCodeClickForgot() {
        showCountries(tvCountryFlagForgot, tvCountryCodeForgot);
    }

    /**
     * The keyboard's send or done key signs in.
     */
    boolean onEditorActionPhone(int actionId) {
        // Other editor actions return false, so the system handles them.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
            onClickSend();
            return true;
        }
        return false;
    }

    /**
     * Sends the registration again once the texted code is complete.
     */
    void onTextChangeVerifyCode(CharSequence s) {
        // Only a length of exactly 4 resends. A fifth character does nothing, but deleting back to
        // 4 characters sends again.
        if (s.length() == VERIFY_CODE_LENGTH) {
            onClickSend();
        }
    }

    void onClickSend() {
        AppSettings settings = AppSettings.getInstance(this);
        // The phone is trimmed but the password is not, so spaces in a password count.
        String phone = mPhoneEdit.getText().toString().trim();
        String password = edtPassword.getText().toString();
        // The checks run in order. The first failing check shows its toast and nothing is sent.
        if (TextUtils.isEmpty(phone)) {
            DialogUtils.showToast(this, R.string.error_input_phone, false);
        } else if (!cbTerm.isChecked()) {
            DialogUtils.showToast(this, R.string.error_accept_term, false);
        } else if (settings.isPassword() && TextUtils.isEmpty(password)) {
            DialogUtils.showToast(this, R.string.error_input_password, false);
        } else {
            UserInfo userInfo = new UserInfo();
            // The phone format holds the dialling code alone, while the phone joins code and
            // number: "+1" and "5551234" become "+15551234". The user name keeps the raw text for
            // username fleets.
            userInfo.setPhoneFormat(tvCountryCode.getText().toString());
            userInfo.setPhone(tvCountryCode.getText() + phone);
            userInfo.setUserName(phone);
            userInfo.setFleetId(settings.getFleetId());
            userInfo.setPassword(password);
            boolean isUsernameReg = settings.getRegBy() == 1;
            JSONObject obj = SocketJsonFactory.getJSONAuthorise(userInfo, isUsernameReg, this);
            // An SMS-verify fleet texts a code for a register without one.
            String verifyCode = mCodeVerify.getText().toString();
            // The code is added only for SMS-verify fleets when the field is non-empty. The first
            // send has an empty field, which leads the server to text a code (returnCode 3).
            if (settings.isSmsVerifyDriver() && !TextUtils.isEmpty(verifyCode)) {
                try {
                    obj.put("verifyCode", verifyCode);
                } catch (JSONException e) {
                    // If the put fails, the request still goes out, without the code.
                    LogUtils.printStackTrace(e);
                }
            }
            // This action name is set on the shared static field and also passed to the request,
            // so both carry the same value.
            QUPService.ACTION_REGISTER = isUsernameReg ? "registerUsername" : "register";
            SocketRequest request = new SocketRequest(obj, QUPService.ACTION_REGISTER, this);
            request.setMode(4);
            // onSocketResponse calls DialogUtils.closeMessage as its first step.
            DialogUtils.showProgress(this);
            QUPService.getInstance().connect(request, true);
        }
    }

    void onForgotClick() {
        // The forgot form replaces the sign-in form; a successful reset in onResetPassword swaps
        // them back.
        findViewById(R.id.llSignInForm).setVisibility(View.GONE);
        findViewById(R.id.llForgotForm).setVisibility(View.VISIBLE);
    }

    void onSubmitForgotClick() {
        // This is the same empty check onResetPassword makes; there, an empty phone returns
        // without sending anything.
        if (TextUtils.isEmpty(edtPhoneForgot.getText().toString().trim())) {
            DialogUtils.showToast(this, R.string.error_input_phone, false);
        } else {
            DialogUtils.showProgress(this);
        }
    }

    /**
     * Asks the fleet's server to reset the password of the driver with this phone; on success
     * the sign-in form shows again.
     */
    void onResetPassword() {
        String phone = edtPhoneForgot.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("fleetId", AppSettings.getInstance(this).getFleetId());
        // The phone is built by the same code-plus-number concatenation used for sign-in.
        data.put("phone", tvCountryCodeForgot.getText() + phone);
        resetSubscription = QUpRestAdapter.createApi(this, FleetApi.class)
                .resetPassword(data)
                .compose(ResponseTransformers.apply())
                .subscribe(response -> {
                    // Success here is a returnCode of 200 in the response, whereas the socket
                    // registration uses 1.
                    if (response.getReturnCode() == 200) {
                        DialogUtils.showToast(this, R.string.reset_password_success, true);
                        findViewById(R.id.llForgotForm).setVisibility(View.GONE);
                        findViewById(R.id.llSignInForm).setVisibility(View.VISIBLE);
                    } else {
                        DialogUtils.showToast(this, R.string.reset_password_failed, true);
                    }
                }, throwable -> DialogUtils.showToast(this, R.string.error_connect_server, true));
    }

    void onClickTermOfUse() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_term_of_use))));
    }

    void onClickPrivacy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy))));
    }

    void onCheckBox() {
        // Tapping the label flips the checkbox as a tap on the box would.
        cbTerm.toggle();
    }

    /**
     * Shows the country list over the form; a tap puts the country into that form's views.
     */
    private void showCountries(TextView flagView, TextView codeView) {
        // The listener is replaced on each call, so a tap fills whichever form last opened the
        // list.
        listCountryView.setOnItemClickListener((parent, view, position, id) -> {
            setCountry(flagView, codeView, (String) parent.getItemAtPosition(position));
            // The list hides only after a pick; opening it without picking leaves it shown.
            listCountryView.setVisibility(View.GONE);
        });
        listCountryView.setVisibility(View.VISIBLE);
    }

    /**
     * An entry reads "CA Canada +1": the first word is the flag, the last the dialling code.
     */
    private static void setCountry(TextView flagView, TextView codeView, String country) {
        // An entry with no space gives indexOf -1, and substring(0, -1) throws, so every entry
        // must contain a space.
        flagView.setText(country.substring(0, country.indexOf(' ')));
        codeView.setText(country.substring(country.lastIndexOf(' ') + 1));
    }
}
