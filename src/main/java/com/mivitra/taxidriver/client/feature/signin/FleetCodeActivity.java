/*
 * Lets the driver enter or pick a fleet code, asks the server whether it is valid, and moves on to
 * SignInActivity. onCreate prefills the code field from saved testing info and focuses it. The
 * fleet list dialog and the city picker both write a code into that same field. onContinueClick
 * sends the field's text through FleetApi and stores the reply's settings before switching
 * screens. fleetId and fleetName hold the fleet dialog's pending choice between a row tap and the
 * Select button, and checkSubscription holds the running request so onDestroy can dispose it.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import com.mivitra.taxidriver.client.core.app.DriverActivity;
import unnamed.AppSettings;
import unnamed.FleetInfo;
import unnamed.FleetApi;
import unnamed.SocketResponse;
import unnamed.DialogUtils;
import unnamed.ResponseTransformers;
import unnamed.FleetAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class FleetCodeActivity extends DriverActivity {

    @Inject
    ActionBar actionBar;

    @BindView(R.id.llMain)
    LinearLayout llMain;
    @BindView(R.id.edtFleetCode)
    EditText edtFleetCode;
    @BindView(R.id.tvSelectCity)
    RelativeLayout tvSelectCity;
    @BindView(R.id.tvCitySelected)
    TextView tvCitySelected;
    @BindView(R.id.tvSelectFleet)
    TextView tvSelectFleet;

    boolean fleetSelected = false;
    /**
     * Both start empty and are never reset, so pressing Select before any tap writes empty text,
     * and reopening the dialog keeps the earlier pick.
     */
    String fleetId = "";
    String fleetName = "";
    private Disposable checkSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(getString(R.string.fleet_code));
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Element 1 of the testing-info array becomes the prefilled code, so the array needs at
        // least two entries.
        edtFleetCode.setText(AppSettings.getInstance(this).getTestingInfo()[1]);
        // Puts the cursor after the prefilled text so typing appends.
        edtFleetCode.setSelection(edtFleetCode.length());
        showKeyboard(edtFleetCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fleet_code_activity;
    }

    @Override
    protected void onSocketResponse(String method, SocketResponse socketResponse) {
        // do nothing
    }

    @OnClick(R.id.tvSelectFleet)
    void onSelectFleetClick() {
        AlertDialog.Builder builder = DialogUtils.getBuilder(this);
        View customizeLayout = getLayoutInflater().inflate(R.layout.fleet_code_dialog, null, false);
        builder.setView(customizeLayout);

        ListView lvFleetCode = (ListView) customizeLayout.findViewById(R.id.lvFleetCode);

        List<FleetInfo> data = new ArrayList<>();

        // The list is fixed, rebuilt each time the dialog opens, and not fetched from the server.
        data.add(new FleetInfo("Sample Fleet 1", "avisbudget"));
        data.add(new FleetInfo("Sample Fleet 2", "avisindia"));
        data.add(new FleetInfo("Sample Fleet 3", "avissingapore"));
        data.add(new FleetInfo("Sample Fleet 4", "avissa"));
        data.add(new FleetInfo("Sample Fleet 5", "avisjordan"));

        FleetAdapter adapter = new FleetAdapter(this, R.layout.item_spinner_cab, data);
        lvFleetCode.setAdapter(adapter);
        // Marks the tapped row with the sent drawable and clears it from every other row shown.
        // Only the rows on screen are children, the first of them at getFirstVisiblePosition().
        lvFleetCode.setOnItemClickListener((parent, view, position, id) -> {
            for (int i = 0; i < lvFleetCode.getChildCount(); i++) {
                // Converts the adapter position to a child index; for example, first visible
                // position 3 and tapped position 5 mark child 2.
                if (i == position - lvFleetCode.getFirstVisiblePosition()) {
                    ((TextView) lvFleetCode.getChildAt(i))
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
                } else {
                    ((TextView) lvFleetCode.getChildAt(i))
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            // Only stored here; the label and field change when Select is pressed.
            fleetId = adapter.getItem(position).getFleetId();
            fleetName = adapter.getItem(position).getShowName();
        });

        builder.setNegativeButton(getString(R.string.close), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.select), (di, i) -> {
            tvSelectFleet.setText(fleetName);
            // The id is trimmed before it becomes the code that onContinueClick sends.
            edtFleetCode.setText(fleetId.trim());
        });
        // The dialog is not cancelable, so only Close or Select leaves it.
        builder.setCancelable(false);
        builder.show();
    }

    @OnClick(R.id.tvSelectCity)
    void onSelectCityClick() {
        AlertDialog.Builder builder = DialogUtils.getBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_select_city, null, false);
        builder.setView(view);
        NumberPicker picker = (NumberPicker) view.findViewById(R.id.np);
        String[] items = new String[]{"Edmonton", "Calgary"};
        // Range 0..1 matches the two names, so the picker value indexes items directly.
        picker.setMaxValue(items.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(items);
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.set), (di, i) -> {
            tvCitySelected.setText(items[picker.getValue()]);
            // Value 0 and value 1 each set their own code; the range allows no other value.
            if (picker.getValue() == 0) edtFleetCode.setText("tappcar");
            else if (picker.getValue() == 1) edtFleetCode.setText("tappcar-calgary");
        });
        AlertDialog dialog = builder.create();
        // Touching outside does nothing; the Cancel button closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @OnClick(R.id.btnContinueFleet)
    void onContinueClick() {
        // Only an empty field is refused; whitespace-only text is sent as is.
        if (TextUtils.isEmpty(edtFleetCode.getText().toString())) {
            DialogUtils.showToast(this, R.string.input_fleet_code_error, false);
        } else {
            DialogUtils.showProgress(this);
            hideKeyboard(edtFleetCode);
            Map<String, String> data = new HashMap<>();
            // The code goes to the server under the key fleetId.
            data.put("fleetId", edtFleetCode.getText().toString());
            // The handle is kept so onDestroy can stop the request. Results are observed on the
            // main thread because both callbacks touch views and start an activity.
            checkSubscription = QUpRestAdapter.createApi(this, FleetApi.class)
                    .checkFleetCode(data)
                    .compose(ResponseTransformers.apply())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Success needs a non-null response with return code 200. Any other code,
                        // or a null response, shows the invalid-code toast.
                        if (response != null && response.getReturnCode() == 200) {
                            if (!response.isActive()) {
                                DialogUtils.showToast(this, R.string.fleet_inactive, true);
                            } else {
                                // Stores regBy, then the code together with the password and
                                // SMS-verify flags. The code is read from the field when the reply
                                // arrives.
                                AppSettings.getInstance(this).addRegBy(response.getRegBy());
                                AppSettings
                                        .getInstance(this)
                                        .addFleetCodeAndPasswordSetting(edtFleetCode.getText().toString(), response.isPassword(), response.isSmsVerifyDriver());
                                DialogUtils.closeMessage();
                                openActivity(SignInActivity.class);
                                // Finishing removes this screen, so going back from sign-in does
                                // not return here.
                                finish();
                            }
                        } else {
                            DialogUtils.showToast(this, R.string.error_input_fleet_code_invalid, false);
                        }
                    }, throwable -> {
                        // When the check fails, keep the entered code and continue to sign-in
                        DialogUtils.closeMessage();
                        // Only the code is stored on this path, without the flags the success path
                        // saves.
                        AppSettings
                                .getInstance(this)
                                .addFleetCode(edtFleetCode.getText().toString());
                        openActivity(SignInActivity.class);
                        finish();
                    });
        }
    }

    /**
     * A check still running when the screen goes gets no answer here.
     */
    @Override
    protected void onDestroy() {
        // Null when no check has been started.
        if (checkSubscription != null) {
            checkSubscription.dispose();
        }
        super.onDestroy();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached.
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Always targets edtFleetCode, whatever view was passed to showKeyboard.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(edtFleetCode, 0);
        }
    };

    protected void showKeyboard(View view) {
        // Focus comes first, and the keyboard request is posted so it runs after the focus change
        // has been handled.
        view.requestFocus();
        view.post(showKeyboardRunnable);
    }
}
