package com.calvabex.presenter;

/**
 * Outcome of an Auth0 login, logout or credentials check (MFApp), delivered on the main thread.
 */
public interface Auth0LoginListener {
    void onLoginSuccess();

    void onLoginFailure();

    void onLogoutSuccess();

    void onLogoutFailure();
}
