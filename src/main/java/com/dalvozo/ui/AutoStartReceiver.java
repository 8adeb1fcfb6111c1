/*
 * On any received broadcast, starts AmsipService only when the key_autostart preference is true;
 * it defaults to false, so nothing starts until that preference has been set.
 */
package com.dalvozo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AutoStartReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    boolean autostart = preferences.getBoolean("key_autostart", false);
    
    if (autostart) {
      // An explicit intent naming the service class, so only AmsipService is started.
      Intent serviceIntent = new Intent();
      serviceIntent.setClass(context, AmsipService.class);
      context.startService(serviceIntent);
    }
    
  }

}
