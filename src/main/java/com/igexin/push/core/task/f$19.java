package com.igexin.push.core.task;

import com.igexin.push.a.d;

public final class f$19 extends d {
    final f outer;
    final boolean enabled;
    final String value;

    public f$19(f fVar, boolean z, String str) {
        super();
        this.outer = fVar;
        this.enabled = z;
        this.value = str;
    }

    @Override
    public final void a_() throws Exception {
        f.a();
        // Passes 50 when enabled is true and 49 otherwise, after converting value.
        f.a(d_3, this.enabled ? 50 : 49, f.access$13100(this.value));
    }
}
