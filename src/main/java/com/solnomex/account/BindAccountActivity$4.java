package com.solnomex.account;

import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.ResourceHelper;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Bind request for BindAccountActivity, run off the main thread, with results posted back through
 * SendToHandler.
 */
class BindAccountActivity$4 extends Thread {
	final BindAccountActivity this$0;
	final String byVal$password;
	final String byVal$username;
	final String byVal$vcode;

	BindAccountActivity$4(BindAccountActivity this$0, String val$username, String val$password, String val$vcode) {
		this.this$0 = this$0;
		byVal$username = val$username;
		byVal$password = val$password;
		byVal$vcode = val$vcode;
	}

	/**
	 * The password is RSA-encrypted before signing. X-App-Sign is computed over the finished
	 * params and headers, so nothing may be added after it.
	 */
	public void run() {
		Map map = new HashMap<String, String>();
		map.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
		map.put("userName", this.byVal$username);
		map.put("password", RSAUtils.encrypt(this.byVal$password, MLSDK.getInstance().getPublicKey(), "utf-8"));
		map.put("vcode", this.byVal$vcode);
		Map header = MLHttpUtils.getHeaderParams();
		String sign = MLHttpUtils.Sign(map, header, MLSDK.getInstance().getAppKey());
		header.put("X-App-Sign", sign);
		this.this$0.SendToHandler(11,
				this.this$0.getString(ResourceHelper.getIdentifier(this.this$0, "R.string.ml_tt_login_9")));
		if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/BindUser", map, header))
			this.this$0.SendToHandler(21, HttpProxy.getResult());
		else
			this.this$0.SendToHandler(10, this.this$0.getString(
					ResourceHelper.getIdentifier(this.this$0, "R.string.ml_btn_t_cancel")));
		// This is posted on both outcomes, after any reply message, so the loading dialog always
		// closes.
		this.this$0.SendToHandler(12, null);
	}
}
