/*
 * Replacement for the Modbus-for-Android library's callback type, which no package registry serves.
 * Written from the app's calls only.
 */
package com.zgkxzx.modbus4And.requset;

public interface OnRequestBack<T> {
    void onSuccess(T t);

    void onFailed(String msg);
}
