/*
 * Shows the customer-service web page, whose URL comes from HttpProxy, under a fixed Chinese title
 * in the base web-message screen.
 */
package com.solnomex.account;

import android.os.Bundle;

import com.melredor.NetMessageActivity;
import com.solnomex.utils.HttpProxy;

/**
 * The customer-service screen.
 */
public class ML_ServiceActivity extends NetMessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be in place before super.onCreate runs.
        getIntent().putExtra("title", "联系客服");
        getIntent().putExtra("url", HttpProxy.getCustomerV3SvcUrl());
        super.onCreate(savedInstanceState);
    }
}
