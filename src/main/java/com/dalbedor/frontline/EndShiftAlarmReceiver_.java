package com.dalbedor.frontline;

import android.content.Context;
import android.content.Intent;

public final class EndShiftAlarmReceiver_
    extends EndShiftAlarmReceiver
{


    private void init_(Context context) {
        userManager = UserManager_.getInstance_(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Beans are injected on every broadcast, before the receiver's own work.
        init_(context);
        super.onReceive(context, intent);
    }

}
