package com.dalbedor.frontline;

import android.content.Context;

public final class DeclineTaskHelper_
    extends DeclineTaskHelper
{

    private Context context_;

    private DeclineTaskHelper_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Default scope: each injection gets its own helper.
     */
    public static DeclineTaskHelper_ getInstance_(Context context) {
        return new DeclineTaskHelper_(context);
    }

    private void init_() {
        userManager = UserManager_.getInstance_(context_);
    }

}
