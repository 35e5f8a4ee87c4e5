/*
 * Injects the user manager into InactivityService before the base's own onCreate runs. It also
 * provides intent(context) to build intents that start this subclass.
 */
package com.dalbedor.frontline.service;

import android.content.Context;

import com.dalbedor.frontline.UserManager_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class InactivityService_
    extends InactivityService
{


    private void init_() {
        userManager = UserManager_.getInstance_(this);
    }

    /**
     * The intent targets InactivityService_ rather than the base, so the service that starts is
     * the one whose onCreate injects userManager.
     */
    public static InactivityService_.IntentBuilder_ intent(Context context) {
        return new InactivityService_.IntentBuilder_(context);
    }

    @Override
    public void onCreate() {
        // Beans are injected before super.onCreate, so they are set before any intent is handled.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<InactivityService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, InactivityService_.class);
        }

    }

}
