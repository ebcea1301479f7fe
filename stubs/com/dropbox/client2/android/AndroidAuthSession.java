// Plain stand-in for the Dropbox client SDK's sign-in session (a sign-in service, not rebuilt):
// startAuthentication stands for the user signing in, after which finishAuthentication links the
// session with a locally made token pair.
package com.dropbox.client2.android;

import java.util.UUID;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private static boolean sAuthenticationStarted = false;
    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return mAccessTokenPair != null;
    }

    public void startAuthentication(Context context) {
        sAuthenticationStarted = true;
    }

    public boolean authenticationSuccessful() {
        return sAuthenticationStarted;
    }

    /**
     * Unlike the SDK, which throws when no sign-in completed, this always links. It returns the
     * token key, not the user id.
     */
    public String finishAuthentication() {
        sAuthenticationStarted = false;
        mAccessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        return mAccessTokenPair.key;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }
}
