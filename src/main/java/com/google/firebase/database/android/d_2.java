package com.google.firebase.database.android;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.core.TokenProvider;

/**
 * Success listener: the result must be an AppCheckTokenResult when a is 0 and a GetTokenResult for
 * any other value, or the cast throws.
 */
public final class d_2 implements OnSuccessListener {
  public final int a;
  public final TokenProvider.GetTokenCompletionListener b;

  public d_2(TokenProvider.GetTokenCompletionListener listener, int kind) {
    this.a = kind;
    this.b = listener;
  }

  @Override
  public final void onSuccess(Object result) {
    switch (a) {
      case 0 -> AndroidAppCheckTokenProvider.c(this.b, (AppCheckTokenResult) result);
      default -> AndroidAuthTokenProvider.a(this.b, (GetTokenResult) result);
    }
  }
}
