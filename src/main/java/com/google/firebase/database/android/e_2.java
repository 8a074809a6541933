package com.google.firebase.database.android;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.core.TokenProvider;

/**
 * Failure listener: kind 0 passes the exception to the App Check provider, every other kind to the
 * auth provider.
 */
public final class e_2 implements OnFailureListener {
  public final int a;
  public final TokenProvider.GetTokenCompletionListener b;

  public e_2(TokenProvider.GetTokenCompletionListener listener, int kind) {
    this.a = kind;
    this.b = listener;
  }

  @Override
  public final void onFailure(Exception e) {
    switch (a) {
      case 0 -> AndroidAppCheckTokenProvider.a(this.b, e);
      default -> AndroidAuthTokenProvider.f(this.b, e);
    }
  }
}
