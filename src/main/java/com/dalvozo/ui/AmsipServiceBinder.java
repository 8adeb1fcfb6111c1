/*
 * Wraps an IAmsipService so a bound client can get the service object back from the binder through
 * getService.
 */
package com.dalvozo.ui;

import android.os.Binder;

import com.beldanix.amsip.IAmsipService;

public class AmsipServiceBinder extends Binder {

  private IAmsipService service = null;

  public AmsipServiceBinder(IAmsipService service) {
    this.service = service;
  }

  public IAmsipService getService() {
    return service;
  }
}
