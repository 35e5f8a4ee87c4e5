/*
 * Creates and holds the single InstructionSpeaker: getInstance_ builds it lazily on the
 * application context, copies that context into the injected field and runs
 * startListeningToPreferences before returning it. Later calls return the same instance and ignore
 * their context.
 */
package com.dalbedor.frontline.entities;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InstructionSpeaker_
    extends InstructionSpeaker
{

    private Context context_;
    private static InstructionSpeaker_ instance_;

    private InstructionSpeaker_(Context context) {
        context_ = context;
    }

    public static InstructionSpeaker_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context lets the singleton outlive any Activity that first asked for
            // it.
            instance_ = new InstructionSpeaker_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        startListeningToPreferences();
    }

}
