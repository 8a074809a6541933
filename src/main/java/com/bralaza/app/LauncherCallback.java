package com.bralaza.app;

import launcher.PickListener;
import launcher.PickResult;

/**
 * Kind 0 expects a PickResult; every other kind expects a Boolean permission answer.
 */
public final class LauncherCallback implements PickListener {
  public final int kind;
  public final BulkVoiceAddActivity activity;

  public LauncherCallback(BulkVoiceAddActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onResult(Object value) {
    switch (kind) {
      case 0 -> {
        BulkVoiceAddActivity.onSpeechResult(
            activity, (PickResult) value);
      }
      default -> {
        // Unboxing throws NullPointerException if the value is null.
        boolean granted = (Boolean) value;
        BulkVoiceAddActivity.onAudioPermissionResult(activity, granted);
      }
    }
  }
}
