package com.solnomex.account;

import android.os.SystemClock;

/**
 * Countdown thread for BindAccountActivity, using the same tick order as setVcodeBtnState:
 * decrement, post 14, then sleep one second. So 60 posts 59 down to 0.
 */
class BindAccountActivity$3 extends Thread {
	final BindAccountActivity this$0;
	final int byVal$times;

	BindAccountActivity$3(final BindAccountActivity this$0, final int val$times) {
		this.this$0 = this$0;
		byVal$times = val$times;
	}

	public void run() {
		this.this$0.leftTimes = this.byVal$times;
		this.this$0.bGeting = true;
		while (this.this$0.leftTimes > 0) {
			this.this$0.leftTimes--;
			this.this$0.SendToHandler(14, Integer.toString(this.this$0.leftTimes));
			SystemClock.sleep(1000);
		}
	}
}
