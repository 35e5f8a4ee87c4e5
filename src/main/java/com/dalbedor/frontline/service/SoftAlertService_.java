/*
 * Injects the user manager into SoftAlertService before the base's onCreate runs. It also offers
 * intent(context) to build intents that start this subclass.
 */
package com.dalbedor.frontline.service;

import android.content.Context;

import com.dalbedor.frontline.UserManager_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class SoftAlertService_
    extends SoftAlertService
{


    private void init_() {
        userManager = UserManager_.getInstance_(this);
    }

    /**
     * The builder names SoftAlertService_, so starting through it runs the onCreate below that
     * sets userManager.
     */
    public static SoftAlertService_.IntentBuilder_ intent(Context context) {
        return new SoftAlertService_.IntentBuilder_(context);
    }

    @Override
    public void onCreate() {
        // The bean is injected before super.onCreate, so the volume receiver finds it set.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<SoftAlertService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, SoftAlertService_.class);
        }

    }

}
