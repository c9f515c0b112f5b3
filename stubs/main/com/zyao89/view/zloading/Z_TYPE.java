// Stand-in for the ZLoading library's animation types (no registry serves it): only CIRCLE is used.
package com.zyao89.view.zloading;

public enum Z_TYPE {
    CIRCLE
}
