// Stand-in for the Facebook SDK's FacebookCallback (login result callback), used generic-less as
// the app uses it.
package com.facebook;

public interface FacebookCallback {

    void onSuccess(Object result);

    void onCancel();

    void onError(FacebookException error);
}
