package com.google.firebase.database.android;

import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.concurrent.ExecutorService;

/**
 * Deferred handler: a of 0 passes executor, listener and provider to the App Check provider; any
 * other value goes to the auth provider.
 */
public final class c_2 implements Deferred.DeferredHandler {
  public final int a;
  public final ExecutorService b;
  public final TokenProvider.TokenChangeListener c;

  public c_2(
      ExecutorService service, TokenProvider.TokenChangeListener listener, int kind) {
    this.a = kind;
    this.b = service;
    this.c = listener;
  }

  @Override
  public final void handle(Provider provider) {
    switch (a) {
      case 0 -> AndroidAppCheckTokenProvider.d(b, c, provider);
      default -> AndroidAuthTokenProvider.e(b, c, provider);
    }
  }
}
