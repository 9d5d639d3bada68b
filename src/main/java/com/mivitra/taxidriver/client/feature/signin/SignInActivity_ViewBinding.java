/*
 * Connects SignInActivity's view fields and input handlers to its window and removes them in
 * unbind. Besides click listeners, the phone field gets an editor-action listener and the
 * verify-code field gets a text watcher. Two pairs of views share a handler: the flag and code
 * views both call onClickCountry, and the forgot-password flag and code both call
 * onCountryCodeClickForgot. Each view with a listener is kept in a field so unbind can detach it.
 * A second unbind throws.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.avedriver.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  private View countryFlagView;

  private View countryCodeView;

  private View phoneView;

  private TextWatcher verifyCodeTextWatcher;

  private View verifyCodeView;

  private View sendView;

  private View countryFlagForgotView;

  private View countryCodeForgotView;

  private View forgotPassView;

  private View submitForgotView;

  private View termOfUseView;

  private View privacyView;

  private View touView;

  @UiThread
  public SignInActivity_ViewBinding(SignInActivity target) {
    // The lookup covers the whole decor view, so every id below must exist somewhere in the
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignInActivity_ViewBinding(final SignInActivity target, View source) {
    this.target = target;

    View view;
    // This view and tvCountryCode below run the same onClickCountry handler.
    view = Utils.findRequiredView(source, R.id.tvCountryFlag, "field 'tvCountryFlag' and method 'onClickCountry'");
    target.tvCountryFlag = Utils.castView(view, R.id.tvCountryFlag, "field 'tvCountryFlag'", TextView.class);
    countryFlagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCountry();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCountryCode, "field 'tvCountryCode' and method 'onClickCountry'");
    target.tvCountryCode = Utils.castView(view, R.id.tvCountryCode, "field 'tvCountryCode'", TextView.class);
    countryCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCountry();
      }
    });
    view = Utils.findRequiredView(source, R.id.phone, "field 'mPhoneEdit' and method 'onEditorActionPhone'");
    target.mPhoneEdit = Utils.castView(view, R.id.phone, "field 'mPhoneEdit'", EditText.class);
    phoneView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only actionId is passed on. The boolean returned tells the editor whether the action was
        // consumed; false lets default handling go ahead.
        return target.onEditorActionPhone(actionId);
      }
    });
    view = Utils.findRequiredView(source, R.id.edtVerifyCode, "field 'mCodeVerify' and method 'onTextChangeVerifyCode'");
    target.mCodeVerify = Utils.castView(view, R.id.edtVerifyCode, "field 'mCodeVerify'", EditText.class);
    verifyCodeView = view;
    // Kept in a field because removeTextChangedListener in unbind needs this same instance.
    verifyCodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every text change, typed or set from code, and passes the full current text. The
        // other two callbacks do nothing.
        target.onTextChangeVerifyCode(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(verifyCodeTextWatcher);
    // The list gets a field only; no listener is attached here.
    target.listCountryView = Utils.findRequiredViewAsType(source, R.id.listCountryView, "field 'listCountryView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSignIn' and method 'onClickSend'");
    target.btnSignIn = Utils.castView(view, R.id.btn_send, "field 'btnSignIn'", Button.class);
    sendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSend();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot' and method 'onCountryCodeClickForgot'");
    target.tvCountryFlagForgot = Utils.castView(view, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot'", TextView.class);
    countryFlagForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCountryCodeClickForgot();
      }
    });
    // Shares onCountryCodeClickForgot with the forgot-flow flag view above.
    view = Utils.findRequiredView(source, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot' and method 'onCountryCodeClickForgot'");
    target.tvCountryCodeForgot = Utils.castView(view, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot'", TextView.class);
    countryCodeForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCountryCodeClickForgot();
      }
    });
    // These fields get no handlers.
    target.edtPhoneForgot = Utils.findRequiredViewAsType(source, R.id.edtPhoneForgot, "field 'edtPhoneForgot'", EditText.class);
    target.edtPassword = Utils.findRequiredViewAsType(source, R.id.edtPassword, "field 'edtPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tvForgotPass, "field 'tvForgotPass' and method 'onForgotClick'");
    target.tvForgotPass = Utils.castView(view, R.id.tvForgotPass, "field 'tvForgotPass'", TextView.class);
    forgotPassView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotClick();
      }
    });
    target.cbTerm = Utils.findRequiredViewAsType(source, R.id.cbTerm, "field 'cbTerm'", CheckBox.class);
    // The submit button has no field, and both of its methods are attached to the one listener.
    view = Utils.findRequiredView(source, R.id.btnSubmitForgot, "method 'onSubmitForgotClick' and method 'onResetPassword'");
    submitForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // One click runs onSubmitForgotClick first, then onResetPassword, under a single debounce.
        target.onSubmitForgotClick();
        target.onResetPassword();
      }
    });
    // The terms, privacy and TOU-row views have no fields, only listeners.
    view = Utils.findRequiredView(source, R.id.tvTermOfUseSignup, "method 'onClickTermOfUse'");
    termOfUseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTermOfUse();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvPrivacy, "method 'onClickPrivacy'");
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPrivacy();
      }
    });
    // Clicks on this row container call onCheckBox; cbTerm itself gets no listener here.
    view = Utils.findRequiredView(source, R.id.llTOU, "method 'onCheckBox'");
    touView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckBox();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInActivity target = this.target;
    // Guards against a second unbind, since the fields below are already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCountryFlag = null;
    target.tvCountryCode = null;
    target.mPhoneEdit = null;
    target.mCodeVerify = null;
    target.listCountryView = null;
    target.btnSignIn = null;
    target.tvCountryFlagForgot = null;
    target.tvCountryCodeForgot = null;
    target.edtPhoneForgot = null;
    target.edtPassword = null;
    target.tvForgotPass = null;
    target.cbTerm = null;

    // Each listener is detached before its view reference is dropped, so the views no longer call
    // into the activity.
    countryFlagView.setOnClickListener(null);
    countryFlagView = null;
    countryCodeView.setOnClickListener(null);
    countryCodeView = null;
    ((TextView) phoneView).setOnEditorActionListener(null);
    phoneView = null;
    ((TextView) verifyCodeView).removeTextChangedListener(verifyCodeTextWatcher);
    verifyCodeTextWatcher = null;
    verifyCodeView = null;
    sendView.setOnClickListener(null);
    sendView = null;
    countryFlagForgotView.setOnClickListener(null);
    countryFlagForgotView = null;
    countryCodeForgotView.setOnClickListener(null);
    countryCodeForgotView = null;
    forgotPassView.setOnClickListener(null);
    forgotPassView = null;
    submitForgotView.setOnClickListener(null);
    submitForgotView = null;
    termOfUseView.setOnClickListener(null);
    termOfUseView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
    touView.setOnClickListener(null);
    touView = null;
  }
}
