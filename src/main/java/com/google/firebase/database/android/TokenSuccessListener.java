package com.google.firebase.database.android;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.core.TokenProvider;

/**
 * Success listener: the result must be an AppCheckTokenResult when kind is 0, a GetTokenResult for
 * any other value, or the cast throws.
 */
public final class TokenSuccessListener implements OnSuccessListener {
  public final int kind;
  public final TokenProvider.GetTokenCompletionListener listener;

  /**
   * kind must match the task this listener is added to, since onSuccess casts the result by it.
   */
  public TokenSuccessListener(TokenProvider.GetTokenCompletionListener listener, int kind) {
    this.kind = kind;
    this.listener = listener;
  }

  @Override
  public final void onSuccess(Object result) {
    switch (kind) {
      case 0 -> AndroidAppCheckTokenProvider.c(listener, (AppCheckTokenResult) result);
      default -> AndroidAuthTokenProvider.a(listener, (GetTokenResult) result);
    }
  }
}
