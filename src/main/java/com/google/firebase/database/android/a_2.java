package com.google.firebase.database.android;

import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.util.ArrayMap;
import android.view.Surface;

import async.AppLogger;

import camera.CallbackHolder;
import camera.CameraController;
import camera.CameraSession;
import camera.CaptureResultCallback;

import capture.CameraCallback;
import capture.CaptureResultInfo;
import capture.UseCaseInfo;

import chain.FutureChains;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.internal.InternalTokenResult;
import com.bralaza.app.StaffScanActivity;

import executor.FontProviderLoader;

import failure.CaptureFailure;

import fonts.ShopFormCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import registry.ExecutorRegistry;

import resolver.ControllerResolver;

import tasks.TaskTracker;

import usecase.UseCaseEntry;

// Runs one of several queued actions; the value of a selects which one.
public final class a_2 implements Runnable {
  /**
   * Fields b and c are cast by the value of a when run, so a mismatched pair fails with
   * ClassCastException then, not at construction.
   */
  public final int a;
  public final Object b;
  public final Object c;

  public a_2(int kind, Object target, Object argument) {
    this.a = kind;
    this.b = target;
    this.c = argument;
  }

  @Override
  public final void run() {
    switch (a) {
      case 0 -> AndroidAppCheckTokenProvider.f(
          (TokenProvider.TokenChangeListener) b, (AppCheckTokenResult) c);
      case 1 -> AndroidAuthTokenProvider.c(
          (TokenProvider.TokenChangeListener) b, (InternalTokenResult) c);
      case 2 -> StaffScanActivity.handleScanResult(
          (StaffScanActivity) b, (String) c);
      case 3 -> ((ShopFormCallback) b).onTypeface((Typeface) c);
      case 4 -> {
        Runnable runnable = (Runnable) c;
        TaskTracker helper = (TaskTracker) b;
        // finish() runs in the finally block, so the tracker is finished even when the runnable
        // throws; the exception still propagates.
        try {
          runnable.run();
        } finally {
          helper.finish();
        }
      }
      case 5 -> {
        ExecutorRegistry registry =
            ((CameraController) b).callbackRegistry;
        ((HashSet) registry.callbacks).remove((CameraCallback) c);
        ((ArrayMap) registry.executors).remove((CameraCallback) c);
      }
      case 6 -> {
        CameraController controller = (CameraController) b;
        // Each run takes a new version number and hands it to the resolver before the result is
        // propagated into c.
        long n = controller.nextVersion();
        FutureChains.propagate(
            true,
            AppLogger.futureOf(
                new ControllerResolver(controller, n)),
            (androidx.concurrent.futures.k_2) c,
            FontProviderLoader.directExecutor());
      }
      case 7 -> {
        ((CameraCallback) b).onCompleted((CaptureResultInfo) c);
      }
      case 8 -> {
        ((CameraCallback) b).onFailed((CaptureFailure) c);
      }
      case 9 -> {
        // Drop every callback that reports it is done with this result.
        CallbackHolder holder = (CallbackHolder) b;
        // Matches are collected separately and removed after the loop, because removing from the
        // HashSet while iterating it would throw ConcurrentModificationException.
        HashSet hashSet = new HashSet();
        HashSet set = (HashSet) holder.callbacks;
        Iterator it = set.iterator();
        while (it.hasNext()) {
          CaptureResultCallback cameraCaptureCallback = (CaptureResultCallback) it.next();
          if (cameraCaptureCallback.handleResult((TotalCaptureResult) c)) {
            hashSet.add(cameraCaptureCallback);
          }
        }
        if (!hashSet.isEmpty()) {
          set.removeAll(hashSet);
        }
      }
      case 10 -> {
        CameraSession session = (CameraSession) b;
        UseCaseEntry useCase = session.currentUseCase;
        androidx.concurrent.futures.k_2 completer = (androidx.concurrent.futures.k_2) c;
        // With no current use case the answer is always false.
        if (useCase == null) {
          completer.a(Boolean.FALSE);
        } else {
          String id = CameraSession.idOf(useCase);
          completer.a(session.attachState.isAttached(id));
        }
      }
      case 11 -> {
        ((Surface) b).release();
        ((SurfaceTexture) c).release();
      }
      // Every value of a outside 0 to 11, negatives included, lands here.
      default -> {
        CameraSession session = (CameraSession) b;
        String className = (String) c;
        session.log("Use case " + className + " INACTIVE", null);
        LinkedHashMap useCaseMap = (LinkedHashMap) session.attachState.useCases;
        // An unknown name is ignored. A known entry is marked inactive but kept while still
        // attached, and removed only once neither active nor attached.
        if (useCaseMap.containsKey(className)) {
          UseCaseInfo info = (UseCaseInfo) useCaseMap.get(className);
          info.active = false;
          if (!info.attached) {
            useCaseMap.remove(className);
          }
        }
        // The session is updated even when the name was not found.
        session.updateSession();
      }
    }
  }
}
