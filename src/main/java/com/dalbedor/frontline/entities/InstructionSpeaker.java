/*
 * Speaks navigation instructions aloud through Android TextToSpeech in UK English. It is an
 * AndroidAnnotations singleton bean: once the context is injected, startListeningToPreferences
 * creates the engine, reads navigation_sound from navigation_prefs and registers for later
 * preference changes, which keep the sound flag up to date. speakInstruction strips HTML and
 * expands Rd, Ave and Pl into full words, then passes the text to speak, which drops it while
 * sound is off.
 */
package com.dalbedor.frontline.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;

import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class InstructionSpeaker implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "InstructionSpeaker";

    /**
     * Speech is on by default until the preference is read.
     */
    private boolean sound = true;

    @RootContext
    protected Context context;

    private TextToSpeech tts;

    private boolean isListeningToPreferences = false;

    protected InstructionSpeaker() {
    }

    @AfterInject
    public void startListeningToPreferences() {
        // The language is set in onInit because the engine is not ready earlier; on ERROR the
        // engine keeps its default language.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.UK);
                }
            }
        });


        // Registers the preference listener at most once; the engine above is created on every
        // call.
        if (!isListeningToPreferences) {
            isListeningToPreferences = true;
            SharedPreferences preferences = context.getSharedPreferences("navigation_prefs", Context.MODE_PRIVATE);
            sound = preferences.getBoolean("navigation_sound", true);
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void speakInstruction(String html) {


        String instruction = Html.fromHtml(html).toString();

        // Mid-text expansions need a space before and a space, period or newline after, e.g. "onto
        // Main Rd. Continue" becomes "onto Main Road. Continue"; the newline forms also add a
        // period so the speech pauses there. Doubled newlines are then collapsed to one.
        instruction = instruction //
                .replaceAll(" Rd ", " Road ") //
                .replaceAll(" Rd\\.", " Road.") //
                .replaceAll(" Rd\n", " Road.\n") //

                .replaceAll(" Ave ", " Avenue ") //
                .replaceAll(" Ave\\.", " Avenue.") //
                .replaceAll(" Ave\n", " Avenue.\n") //

                .replaceAll(" Pl ", " Place ") //
                .replaceAll(" Pl\\.", " Place.") //
                .replaceAll(" Pl\n", " Place.\n") //

                .replaceAll("\n\n", "\n");

        // Handles an abbreviation at the very end, which the patterns above miss because nothing
        // follows it; only the first matching suffix is replaced, e.g. "Main Rd" becomes "Main
        // Road".
        if (instruction.endsWith("Rd")) {
            instruction = instruction.substring(0, instruction.length() - 2) + "Road";
        } else if(instruction.endsWith("Ave")){
            instruction = instruction.substring(0, instruction.length() - 3) + "Avenue";
        } else if(instruction.endsWith("Pl")){
            instruction = instruction.substring(0, instruction.length() - 2) + "Place";
        }

        Log.e(TAG, "SPEAKING: " + instruction);
        speak(instruction);
    }

    public void speak(String speech) {
        if (sound) {
            // QUEUE_FLUSH cuts off anything still being spoken, so only the latest instruction is
            // heard.
            tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Stops current speech whatever the sound flag is.
     */
    public void shupUp() {
        tts.stop();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for a change to any key in navigation_prefs and re-reads navigation_sound, the only
        // key this class uses.
        SharedPreferences preferences = context.getSharedPreferences("navigation_prefs", Context.MODE_PRIVATE);
        sound = preferences.getBoolean("navigation_sound", true);
        Log.e(TAG, "sound: " + sound);
        
    }
}
