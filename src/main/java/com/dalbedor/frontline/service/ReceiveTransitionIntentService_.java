/*
 * Subclass whose only addition is an intent builder that targets this class.
 */
package com.dalbedor.frontline.service;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ReceiveTransitionIntentService_
    extends ReceiveTransitionIntentService
{


    /**
     * Returns a ServiceIntentBuilder bound to the given context, used to start this service.
     */
    public static ReceiveTransitionIntentService_.IntentBuilder_ intent(Context context) {
        return new ReceiveTransitionIntentService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<ReceiveTransitionIntentService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, ReceiveTransitionIntentService_.class);
        }

    }

}
