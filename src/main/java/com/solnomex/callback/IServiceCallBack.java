/*
 * One-method callback that hands back a string result when an operation finishes.
 */
package com.solnomex.callback;

public interface IServiceCallBack {
    void onFinish(String data);
}
