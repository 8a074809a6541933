package com.google.firebase.database.android;

import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.concurrent.ExecutorService;

/**
 * Deferred handler: kind 0 passes executor, listener and provider to the App Check provider; any
 * other value goes to the auth provider.
 */
public final class TokenListenerHandler implements Deferred.DeferredHandler {
  public final int kind;
  public final ExecutorService service;
  public final TokenProvider.TokenChangeListener listener;

  /**
   * Here kind is the last parameter; the same service and listener are handed on unchanged
   * whichever provider is picked.
   */
  public TokenListenerHandler(
      ExecutorService service, TokenProvider.TokenChangeListener listener, int kind) {
    this.kind = kind;
    this.service = service;
    this.listener = listener;
  }

  @Override
  public final void handle(Provider provider) {
    // Nothing is checked on provider before it is passed on.
    switch (kind) {
      case 0 -> AndroidAppCheckTokenProvider.d(service, listener, provider);
      default -> AndroidAuthTokenProvider.e(service, listener, provider);
    }
  }
}
