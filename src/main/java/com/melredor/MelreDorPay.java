/*
 * A lazily created singleton with a single pay method. pay passes the order fields to PayService
 * with a callback; each state report is moved to the main thread, where a paid order gives
 * onPayResult and then onResult code 10, and any other state gives onResult code 11.
 */
package com.melredor;

import android.app.Activity;

import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLPayResult;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MelreDorListener;
import com.melredor.stub.pay.PayService;

/**
 * Hands the game's orders to the channel's payment service and reports each order's state.
 */
public class MelreDorPay {
    private static MelreDorPay instance;

    private MelreDorPay() {
    }

    public static MelreDorPay getInstance() {
        if (instance == null) {
            // Created on the first getInstance call, without locking.
            instance = new MelreDorPay();
        }
        return instance;
    }

    /**
     * Only productId, productName, price, buyNum, roleId, serverId and extension reach PayService;
     * the other fields of params are not passed on.
     */
    public void pay(Activity activity, MLPayParams params) {
        PayService.getInstance().submit(params.getProductId(), params.getProductName(), params.getPrice(),
                params.getBuyNum(), params.getRoleId(), params.getServerId(), params.getExtension(),
                new PayService.Callback() {
                    @Override
                    public void onPayState(final PayService.Order order) {
                        MLSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is fetched when the state arrives, so the one last
                                // set through setSDKListener is used.
                                MelreDorListener listener = MLSDK.getInstance().getSDKListener();
                                if (order.isPaid()) {
                                    listener.onPayResult(new MLPayResult(order.getProductId()));
                                    listener.onResult(10, "支付成功");
                                } else {
                                    listener.onResult(11, "支付失败:订单未支付");
                                }
                            }
                        });
                    }
                });
    }
}
