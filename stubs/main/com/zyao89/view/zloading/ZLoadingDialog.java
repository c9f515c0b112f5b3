// Stand-in for the ZLoading library's loading dialog (no registry serves it): a modal dialog with
// the platform's round spinner in the loading colour above the hint text.
package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ZLoadingDialog {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private int loadingColor = Color.BLACK;
    private String hintText = "";
    private float hintTextSize = 14;
    private int hintTextColor = Color.BLACK;

    public ZLoadingDialog(Context context) {
        this.context = context;
    }

    /** CIRCLE, the only type, is the platform's round spinner. */
    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        return this;
    }

    public ZLoadingDialog setLoadingColor(int color) {
        loadingColor = color;
        return this;
    }

    public ZLoadingDialog setHintText(String text) {
        hintText = text;
        return this;
    }

    /** Size in dp. */
    public ZLoadingDialog setHintTextSize(float size) {
        hintTextSize = size;
        return this;
    }

    public ZLoadingDialog setHintTextColor(int color) {
        hintTextColor = color;
        return this;
    }

    /** The platform spinner keeps its own pace, so the duration share is not applied. */
    public ZLoadingDialog setDurationTime(double percent) {
        return this;
    }

    public void show() {
        if (dialog != null) {
            dialog.dismiss();
        }
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(loadingColor));
        TextView hint = new TextView(context);
        hint.setText(hintText);
        hint.setTextColor(hintTextColor);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hintTextSize);
        hint.setGravity(Gravity.CENTER);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        // Mid grey keeps both a black spinner and white text readable.
        box.setBackgroundColor(0xFF757575);
        box.addView(spinner);
        box.addView(hint);
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /** Closes the dialog on the main thread, so a worker thread may call it. */
    public void dismiss() {
        mainHandler.post(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });
    }
}
