/*
 * Adapts a Tasks failure callback to a token completion listener: kind 0 hands the listener and
 * exception to the App Check provider's static a, and any other kind hands them to the auth
 * provider's static f.
 */
package com.google.firebase.database.android;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.core.TokenProvider;

public final class TokenFailureListener implements OnFailureListener {
  public final int kind;
  public final TokenProvider.GetTokenCompletionListener listener;

  public TokenFailureListener(TokenProvider.GetTokenCompletionListener listener, int kind) {
    this.kind = kind;
    this.listener = listener;
  }

  @Override
  public final void onFailure(Exception e) {
    switch (kind) {
      case 0 -> AndroidAppCheckTokenProvider.a(listener, e);
      default -> AndroidAuthTokenProvider.f(listener, e);
    }
  }
}
