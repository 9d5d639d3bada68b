/*
 * Butter Knife binding for MessagesActivity. It finds the message field, send button and list
 * view, forwards every text change to onTextChanged through a TextWatcher, and calls onSendClick
 * through a debouncing click listener. It keeps the watched and clicked views so that unbind can
 * remove both listeners and null the activity's fields.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivitra.avedriver.R;

public class MessagesActivity_ViewBinding implements Unbinder {
  private MessagesActivity target;

  private View textChangedView;
  private TextWatcher textChangedWatcher;
  private View sendView;

  @UiThread
  public MessagesActivity_ViewBinding(MessagesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MessagesActivity_ViewBinding(final MessagesActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.edtContentMessage, "field 'edtContentMessage' and method 'onTextChanged'");
    target.edtContentMessage = Utils.castView(view, R.id.edtContentMessage, "field 'edtContentMessage'", EditText.class);
    textChangedView = view;
    // Only onTextChanged forwards; the before and after callbacks are empty.
    textChangedWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(textChangedWatcher);
    view = Utils.findRequiredView(source, R.id.btnSendMessage, "field 'btnSendMessage' and method 'onSendClick'");
    target.btnSendMessage = Utils.castView(view, R.id.btnSendMessage, "field 'btnSendMessage'", ImageButton.class);
    sendView = view;
    // Ignores further clicks until the main thread has handled the current one, so a quick double
    // tap sends once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClick();
      }
    });
    // The list view is bound by type only and gets no listener.
    target.mListViewMessage = Utils.findRequiredViewAsType(source, R.id.lvMessage, "field 'mListViewMessage'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessagesActivity target = this.target;
    // A second unbind throws, because target has already been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled first, then the listeners are removed from the kept views; the watcher
    // must be the same instance that was added, which is why it was kept in a field.
    target.edtContentMessage = null;
    target.btnSendMessage = null;
    target.mListViewMessage = null;

    ((TextView) textChangedView).removeTextChangedListener(textChangedWatcher);
    textChangedWatcher = null;
    textChangedView = null;

    sendView.setOnClickListener(null);
    sendView = null;
  }
}
