/*
 * Shows a full name passed in the launching Intent, under a title taken from a status string. The
 * action bar menu lets the user edit the shown name through a confirm dialog. The edit changes
 * only the TextView; nothing is stored or sent. getLayoutId supplies the layout to the
 * DriverActivity base.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.mivitra.avedriver.R;

import unnamed.DialogUtils;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import unnamed.SocketResponse;
import unnamed.StringUtils;

public class MeetGreatActivity extends DriverActivity
{
    @BindView(R.id.tvFullName)
    TextView tvFullName;

    /**
     * The extra keys "fullName" and "status" must match the ones onCreate reads.
     */
    public static Intent getIntent(Context context, String fullName, String status) {
        Intent intent = new Intent(context, MeetGreatActivity.class);
        intent.putExtra("fullName", fullName);
        intent.putExtra("status", status);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initActionBar();
        tvFullName.setText(getIntent().getStringExtra("fullName"));
        // The title is the status extra passed through StringUtils.capitalize.
        setTitle(StringUtils.capitalize(getIntent().getStringExtra("status")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            case R.id.actionEdit:
                showEditNameDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEditNameDialog() {
        final EditText editText = new EditText(this);
        editText.setText(tvFullName.getText());
        // Puts the cursor after the prefilled name.
        editText.setSelection(editText.length());

        DialogUtils.showMessageConfirm(this, editText, () -> {
            String text = editText.getText().toString();
            // This lambda is the confirm action passed to DialogUtils.showMessageConfirm; an empty
            // entry is ignored, so the name is never blanked.
            if (!TextUtils.isEmpty(text)) {
                tvFullName.setText(text);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.action_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.meet_great_activity;
    }

    /**
     * Socket responses are ignored on this screen.
     */
    @Override
    protected void onSocketResponse(String event, SocketResponse response)
    {

    }

    @Override
    public void onBackPressed() {
        // Back only finishes; the superclass handling is not called.
        finish();
    }
}
