/*
 * Timer task that, when run, hands its stored owner and key value to KeyCodes.onTimer and prints
 * any throwable rather than letting it escape.
 */
package com.zaldaria.ui;

import java.util.TimerTask;

final class KeyResetTask extends TimerTask {
   private int keyValue;
   private final KeyCodes owner;
   public KeyResetTask(KeyCodes owner, int keyValue) {
      this.owner = owner;
      this.keyValue = keyValue;
   }

   public final void run() {
      try {
    	 KeyCodes.onTimer(owner, keyValue);
      } catch(Throwable error) {
         error.printStackTrace();
      }

   }
}
