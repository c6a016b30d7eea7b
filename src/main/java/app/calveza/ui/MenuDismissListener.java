/*
 * Clears PlayerFragment.pendingDialog when the multi-view menu closes, so showScreenMenu can open
 * a new one.
 */
package app.calveza.ui;

import android.content.DialogInterface;

public final class MenuDismissListener implements DialogInterface.OnDismissListener {
   public final PlayerFragment fragment;

   public MenuDismissListener(PlayerFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      this.fragment.pendingDialog = null;
   }
}
