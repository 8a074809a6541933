/*
 * Gives static entry points to Glide that return request managers cast to GlideRequests, plus
 * hooks to replace, tear down or configure the Glide singleton. Each with overload picks a
 * RequestManagerRetriever scope (application context, activity or fragment), so loads follow that
 * owner's lifecycle. The init methods and the Glide.class lock guard swapping the global instance,
 * and any existing instance is torn down before a new one is set.
 */
package com.bralaza.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.GeneratedAppGlideModule;

import java.io.File;

public final class GlideApp {
  private GlideApp() {
  }

  public static com.bumptech.glide.Glide get(Context context) {
    return com.bumptech.glide.Glide.get(context);
  }

  @Deprecated()
  public static GlideRequests with(Activity activity) {
    // This deprecated path scopes loads to the application context rather than the activity, so
    // they are not tied to the activity's lifecycle.
    return (GlideRequests) com.bumptech.glide.Glide.with(activity.getApplicationContext());
  }

  public static GlideRequests with(Context context) {
    // These casts hold only if the retriever hands out GlideRequests instances; anything else
    // throws ClassCastException here.
    return (GlideRequests) com.bumptech.glide.Glide.with(context);
  }

  public static GlideRequests with(androidx.fragment.app.FragmentActivity activity) {
    return (GlideRequests) com.bumptech.glide.Glide.getRetriever(activity).get(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests)
        com.bumptech.glide.Glide.getRetriever(fragment.getContext()).get(fragment);
  }

  @Deprecated()
  public static GlideRequests with(android.app.Fragment fragment) {
    Context activity = fragment.getActivity();
    // The check runs before getApplicationContext is called, so a detached fragment fails with
    // this message rather than a NullPointerException.
    com.bumptech.glide.util.Preconditions.checkNotNull(activity,
        "You cannot start a load on a not yet attached View or a Fragment where getActivity() "
            + "returns null (which usually occurs when getActivity() is called before the Fragment "
            + "is attached or after the Fragment is destroyed).");
    return (GlideRequests) com.bumptech.glide.Glide.with(activity.getApplicationContext());
  }

  public static GlideRequests with(View view) {
    com.bumptech.glide.manager.RequestManagerRetriever retriever =
        com.bumptech.glide.Glide.getRetriever(view.getContext());
    com.bumptech.glide.RequestManager requestManager;
    // Off the main thread the application-wide manager is used.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      requestManager = retriever.get(view.getContext().getApplicationContext());
    } else {
      com.bumptech.glide.util.Preconditions.checkNotNull(view.getContext(),
          "Unable to obtain a request manager for a view without a Context");
      Activity activity =
          com.bumptech.glide.manager.RequestManagerRetriever.findActivity(view.getContext());
      if (activity == null) {
        requestManager = retriever.get(view.getContext().getApplicationContext());
      } else if (activity instanceof androidx.fragment.app.FragmentActivity) {
        androidx.fragment.app.FragmentActivity fragmentActivity =
            (androidx.fragment.app.FragmentActivity) activity;
        // The retriever's scratch map is shared between calls, so it is cleared before being
        // filled with each support fragment's root view, and cleared again after the search.
        androidx.collection.ArrayMap<View, Fragment> viewMap = retriever.tempViewToSupportFragment;
        viewMap.clear();
        com.bumptech.glide.manager.RequestManagerRetriever.findAllSupportFragmentsWithViews(
            fragmentActivity.getSupportFragmentManager().getFragments(), viewMap);
        View content = fragmentActivity.findViewById(android.R.id.content);
        // Walk up from the view until a fragment's root view or the content view is reached.
        Fragment fragment = null;
        // The walk stops at the content view, at the first view that is a fragment's root, or when
        // the parent is not a View. For example, a button inside a fragment's layout climbs to
        // that layout and yields the fragment.
        for (; !view.equals(content); view = (View) view.getParent()) {
          fragment = viewMap.get(view);
          if (fragment != null || !(view.getParent() instanceof View)) {
            break;
          }
        }
        viewMap.clear();
        // If no fragment is found, the load is scoped to the whole activity.
        requestManager =
            fragment != null ? retriever.get(fragment) : retriever.get(fragmentActivity);
      } else {
        // Activities that are not a FragmentActivity fall back to the application scope.
        requestManager = retriever.get(view.getContext().getApplicationContext());
      }
    }
    return (GlideRequests) requestManager;
  }

  @SuppressLint("VisibleForTests")
  @Deprecated
  public static void init(com.bumptech.glide.Glide glide) {
    synchronized (com.bumptech.glide.Glide.class) {
      // The old instance is released before the global reference changes, all while holding the
      // lock.
      if (com.bumptech.glide.Glide.glide != null) {
        com.bumptech.glide.Glide.tearDown();
      }
      com.bumptech.glide.Glide.glide = glide;
    }
  }

  @SuppressLint("VisibleForTests")
  public static void init(Context context, com.bumptech.glide.GlideBuilder builder) {
    // The generated module is looked up before taking the lock, so only teardown and
    // initialization run while holding it.
    GeneratedAppGlideModule annotationGeneratedModule =
        com.bumptech.glide.Glide.getAnnotationGeneratedGlideModules(context);
    synchronized (com.bumptech.glide.Glide.class) {
      if (com.bumptech.glide.Glide.glide != null) {
        com.bumptech.glide.Glide.tearDown();
      }
      com.bumptech.glide.Glide.initializeGlide(context, builder, annotationGeneratedModule);
    }
  }

  @SuppressLint("VisibleForTests")
  public static void isInitialized() {
    // Only takes and releases the Glide lock.
    synchronized (com.bumptech.glide.Glide.class) {
    }
  }

  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    com.bumptech.glide.Glide.tearDown();
  }

  public static File getPhotoCacheDir(Context context) {
    // Uses Glide's default disk cache folder name.
    return com.bumptech.glide.Glide.getPhotoCacheDir(context, "image_manager_disk_cache");
  }

  public static File getPhotoCacheDir(Context context, String cacheName) {
    return com.bumptech.glide.Glide.getPhotoCacheDir(context, cacheName);
  }

  @SuppressLint("VisibleForTests")
  public static void enableHardwareBitmaps() {
    com.bumptech.glide.load.resource.bitmap.HardwareConfigState state =
        com.bumptech.glide.load.resource.bitmap.HardwareConfigState.getInstance();
    // This must run on the main thread; otherwise the assertion throws before the flag is set.
    com.bumptech.glide.util.Util.assertMainThread();
    state.isHardwareConfigAllowedByAppState.set(true);
  }
}
