/*
 * Shows a given message as a toast using the static Utils.CONTEXT.
 */
package com.tencent.tads.utilimpl;

import android.widget.Toast;

import com.tencent.ads.utility.Utils;

class ToastRunnable implements Runnable {
    final OrderCutThread owner;
    private final String message;

    ToastRunnable(OrderCutThread owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    public void run() {
		// A duration of 0 is Toast.LENGTH_SHORT.
		Toast.makeText(Utils.CONTEXT, message, 0).show();
	}
}
