package com.solnomex.account;

import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.ResourceHelper;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import java.util.HashMap;
import java.util.Map;

class BindAccountActivity$5 extends Thread {
	final BindAccountActivity this$0;
	final String byVal$username;

	BindAccountActivity$5(BindAccountActivity this$0, String val$username) {
		this.this$0 = this$0;
		byVal$username = val$username;
	}

	public void run() {
		Map map = new HashMap<String, String>();
		map.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
		map.put("sendTo", this.byVal$username);
		// sysType is always BindUser here.
		map.put("sysType", "BindUser");
		Map header = MLHttpUtils.getHeaderParams();
		String sign = MLHttpUtils.Sign(map, header, MLSDK.getInstance().getAppKey());
		header.put("X-App-Sign", sign);
		this.this$0.SendToHandler(11,
				this.this$0.getString(ResourceHelper.getIdentifier(this.this$0, "R.string.ml_tt_login_13")));
		if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/SendVerifyCode", map, header))
			this.this$0.SendToHandler(16, HttpProxy.getResult());
		else {
			this.this$0.SendToHandler(10, this.this$0.getString(
					ResourceHelper.getIdentifier(this.this$0, "R.string.ml_btn_t_cancel")));
			// On failure leftTimes becomes 1, so a running countdown posts 0 on its next tick and
			// the button returns to idle.
			this.this$0.leftTimes = 1;
		}
		this.this$0.SendToHandler(12, null);
	}
}
