/*
 * A dialog with a title, a message and one button. The button dismisses it and calls onConfirm;
 * when cancel is enabled, back or a touch outside cancels it and calls onDismiss.
 */
package com.gartenix.hangupking.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartenix.hangupking.R;

/**
 * Each setter returns this so calls can be chained before show(). The listener is optional and may
 * be set at any time before the button is pressed.
 */
public class ErrorDialog extends Dialog {
    public interface ErrorDialogListener {
        void onConfirm();

        void onDismiss();
    }

    private TextView messageView;
    private Button button;
    private ErrorDialogListener listener;

    public ErrorDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_error);
        messageView = (TextView) findViewById(R.id.message);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onConfirm runs. A plain dismiss() does not count
                // as a cancel, so one press of the button never calls onDismiss as well.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // This runs only on a cancel, which is back or a touch outside once setCancelEnabled(true)
        // has been called.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public ErrorDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public ErrorDialog setTitle(String title) {
        // This takes a String, so setTitle("x") picks this overload over Dialog's CharSequence one
        // and can return this for chaining.
        super.setTitle(title);
        return this;
    }

    public ErrorDialog setButtonText(String text) {
        button.setText(text);
        return this;
    }

    public ErrorDialog setCancelEnabled(boolean enabled) {
        setCancelable(enabled);
        setCanceledOnTouchOutside(enabled);
        return this;
    }

    public ErrorDialog setListener(ErrorDialogListener listener) {
        this.listener = listener;
        return this;
    }
}
