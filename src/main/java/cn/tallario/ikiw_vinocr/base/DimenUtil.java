package cn.tallario.ikiw_vinocr.base;

import android.content.Context;
import android.util.DisplayMetrics;

public class DimenUtil {

    /** The screen's size in pixels. */
    public static DisplayMetrics getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** dp to px, rounded to nearest. */
    public static int dip2px(Context context, float dp) {
        return Math.round(dp * getScreenSize(context).density);
    }

    /** px to dp, rounded to nearest. */
    public static int px2dip(Context context, float px) {
        return Math.round(px / getScreenSize(context).density);
    }
}
