/*
 * A text field whose Done action or Enter key hides the soft keyboard, but only when the accept
 * check returns true.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

final class DoneEditText extends EditText {
    /**
     * The default accept check always lets the keyboard close.
     */
    DoneEditText(Context context) {this(context, () -> true);}

    DoneEditText(Context context, BooleanSupplier accept) {
        super(context); setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener((view, action, event) -> {
            // A hardware Enter arrives with a key event and is left to the key listener, so only a
            // soft keyboard Done is handled here.
            if (event != null || action != EditorInfo.IME_ACTION_DONE) return false;
            dismissKeyboard(accept); return true;
        });
        setOnKeyListener((view, key, event) -> {
            if (key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            // Shift+Enter in a multi-line field falls through and inserts a newline.
            if (event.isShiftPressed() && (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) return false;
            // Enter is consumed on both down and up but acts only once, on a release that was not
            // cancelled.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) dismissKeyboard(accept);
            return true;
        });
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo attributes) {
        InputConnection connection = super.onCreateInputConnection(attributes);
        // Forces a Done action on the keyboard even for multi-line input.
        if (connection != null) attributes.imeOptions = attributes.imeOptions
                & ~(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION) | EditorInfo.IME_ACTION_DONE;
        return connection;
    }

    private void dismissKeyboard(BooleanSupplier accept) {
        // A false result keeps the keyboard open while the key still counts as handled.
        if (!accept.getAsBoolean()) return;
        InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
