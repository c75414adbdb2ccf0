/*
 * Schedules a Runnable on a View after a delay of about one frame at sixty frames per second.
 */
package com.hk515.common;

import android.view.View;

public class Compat {
  /**
   * Integer division gives 1000 / 60 = 16 ms, not 16.67.
   */
  private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

  public static void postOnAnimation(View view, Runnable runnable) {
    view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
  }
}
