/*
 * Packs one deferred action into a Runnable as an int kind and two untyped objects; run switches
 * on kind to a token callback, a scan result, a font callback, task tracking or camera
 * bookkeeping. Several branches change collections held by a camera controller, session or
 * callback holder. Because run takes no locks itself, those changes happen on whichever thread or
 * executor runs it.
 */
package com.google.firebase.database.android;

import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.util.ArrayMap;
import android.view.Surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;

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

// Runs one of several queued actions; the value of kind selects which one.
public final class QueuedAction implements Runnable {
  /**
   * Fields target and argument are cast by the value of kind when run, so a mismatched pair fails
   * with ClassCastException then, not at construction.
   */
  public final int kind;
  public final Object target;
  /**
   * For example, kind 2 needs a StaffScanActivity target with a String argument, and kind 11 needs
   * a Surface target with a SurfaceTexture argument.
   */
  public final Object argument;

  public QueuedAction(int kind, Object target, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> AndroidAppCheckTokenProvider.f(
          (TokenProvider.TokenChangeListener) target, (AppCheckTokenResult) argument);
      case 1 -> AndroidAuthTokenProvider.c(
          (TokenProvider.TokenChangeListener) target, (InternalTokenResult) argument);
      case 2 -> StaffScanActivity.handleScanResult(
          (StaffScanActivity) target, (String) argument);
      case 3 -> ((ShopFormCallback) target).onTypeface((Typeface) argument);
      case 4 -> {
        Runnable runnable = (Runnable) argument;
        TaskTracker tracker = (TaskTracker) target;
        // finish runs even when the runnable throws, so the tracker is told the task ended either
        // way; the exception still propagates.
        try {
          runnable.run();
        } finally {
          tracker.finish();
        }
      }
      case 5 -> {
        // The callback is removed from both the set and the executor map, so neither keeps an
        // entry the other lacks.
        ExecutorRegistry registry =
            ((CameraController) target).callbackRegistry;
        ((HashSet) registry.callbacks).remove((CameraCallback) argument);
        ((ArrayMap) registry.executors).remove((CameraCallback) argument);
      }
      case 6 -> {
        CameraController controller = (CameraController) target;
        // Each run takes a new version number and hands it to the resolver before the result is
        // propagated into argument.
        long n = controller.nextVersion();
        FutureChains.propagate(
            true,
            AppLogger.futureOf(
                new ControllerResolver(controller, n)),
            (CallbackToFutureAdapter.Completer) argument,
            FontProviderLoader.directExecutor());
      }
      case 7 -> {
        ((CameraCallback) target).onCompleted((CaptureResultInfo) argument);
      }
      case 8 -> {
        ((CameraCallback) target).onFailed((CaptureFailure) argument);
      }
      case 9 -> {
        // Drop every callback that reports it is done with this result.
        CallbackHolder holder = (CallbackHolder) target;
        HashSet hashSet = new HashSet();
        HashSet set = (HashSet) holder.callbacks;
        // Removal waits until the loop ends, because removing from the set other than through the
        // iterator during the loop throws ConcurrentModificationException.
        Iterator it = set.iterator();
        while (it.hasNext()) {
          CaptureResultCallback cameraCaptureCallback = (CaptureResultCallback) it.next();
          if (cameraCaptureCallback.handleResult((TotalCaptureResult) argument)) {
            hashSet.add(cameraCaptureCallback);
          }
        }
        // When no callback has finished, the removeAll call is skipped.
        if (!hashSet.isEmpty()) {
          set.removeAll(hashSet);
        }
      }
      case 10 -> {
        CameraSession session = (CameraSession) target;
        UseCaseEntry useCase = session.currentUseCase;
        CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) argument;
        // With no current use case the future completes with false; otherwise it completes with
        // whether the session's attach state has that use case's id attached.
        if (useCase == null) {
          completer.set(Boolean.FALSE);
        } else {
          String id = CameraSession.idOf(useCase);
          completer.set(session.attachState.isAttached(id));
        }
      }
      case 11 -> {
        ((Surface) target).release();
        ((SurfaceTexture) argument).release();
      }
      // Every value of kind outside 0 to 11, negatives included, lands here.
      default -> {
        CameraSession session = (CameraSession) target;
        String className = (String) argument;
        session.log("Use case " + className + " INACTIVE", null);
        LinkedHashMap useCaseMap = (LinkedHashMap) session.attachState.useCases;
        // An unknown class name leaves the map untouched, but updateSession still runs.
        if (useCaseMap.containsKey(className)) {
          UseCaseInfo info = (UseCaseInfo) useCaseMap.get(className);
          info.active = false;
          // The entry is dropped only when it is neither active nor attached. For example,
          // attached true keeps it with active false, while attached false removes it.
          if (!info.attached) {
            useCaseMap.remove(className);
          }
        }
        session.updateSession();
      }
    }
  }
}
