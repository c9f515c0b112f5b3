/*
 * Holds a flag and a string. On a_, it calls f.a(), then passes db, a code chosen by the flag, and
 * the string's bytes to f.a.
 */
package com.igexin.push.core.task;

import com.igexin.push.a.d;

public final class f$19 extends d {
    final f outer;
    final boolean enabled;
    final String value;

    public f$19(f outer, boolean enabled, String value) {
        super();
        this.outer = outer;
        this.enabled = enabled;
        this.value = value;
    }

    @Override
    public final void a_() throws Exception {
        f.a();
        // A true enabled sends code 50; a false one sends 49.
        f.a(db, this.enabled ? 50 : 49, f.toBytes(this.value));
    }
}
