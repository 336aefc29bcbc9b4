package org.fenmevex.moml.framework.pub.core;

import android.content.Intent;

/**
 * Handler for receive {@link Activity} result.
 *
 * @see Activity
 */
public class MOMLActivityResultHandler {

  /**
   * Receiving result from another Activity
   *
   * @param requestCode Request code
   * @param resultCode Result code
   * @param intent Intent data
   *
   * @see Activity
   */
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {}
  
} // end MOMLActivityResultHandler class
