/*
 * Delivers activity-result callbacks to BulkVoiceAddActivity's static handlers, routing by the
 * kind fixed at construction.
 */
package com.bralaza.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Kind 0 expects an ActivityResult; every other kind expects a Boolean permission answer.
 */
public final class LauncherCallback implements ActivityResultCallback {
  public final int kind;
  public final BulkVoiceAddActivity activity;

  public LauncherCallback(BulkVoiceAddActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onActivityResult(Object value) {
    switch (kind) {
      case 0 -> {
        // The result is passed on unchanged; reading the recognised speech is left to
        // onSpeechResult.
        BulkVoiceAddActivity.onSpeechResult(
            activity, (ActivityResult) value);
      }
      default -> {
        // A null value throws NullPointerException on unboxing, before the handler is called.
        boolean granted = (Boolean) value;
        BulkVoiceAddActivity.onAudioPermissionResult(activity, granted);
      }
    }
  }
}
