/*
 * Creates the single WebAPIHelper the first time getInstance_ is called and wires its dependencies
 * by hand: REST client, context and UserManager, then afterInject. The view-change notifier is
 * cleared while it is built and restored afterwards.
 */
package com.dalbedor.frontline.webapi;

import android.content.Context;

import com.dalbedor.frontline.UserManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebAPIHelper_ extends WebAPIHelper {
  private Context context_;
  private static WebAPIHelper_ instance_;

  private WebAPIHelper_(Context context) {
    context_ = context;
  }

  public static WebAPIHelper_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Keeps the application context rather than the caller's, so the long-lived instance holds
      // no activity.
      instance_ = new WebAPIHelper_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    annotatedRestClient = new AnnotatedRestClient_(context_);
    context = context_;
    userManager = UserManager_.getInstance_(context_);
    afterInject();
  }

}
