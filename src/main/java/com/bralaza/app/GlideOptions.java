/*
 * Subclass of Glide's RequestOptions that re-declares the builder methods so chained calls keep
 * the GlideOptions type. Most static factories start from a new instance and apply one option. The
 * six no-argument factories instead build one shared instance lazily, put it in autoClone mode and
 * cache it in a static field. Instance methods either delegate to RequestOptions and cast the
 * result back, or store a Glide Option directly through set, which itself goes through the parent.
 */
package com.bralaza.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Preconditions;

/**
 * Glide request options whose builder methods all return {@link GlideOptions}.
 */
@SuppressWarnings({"unused", "deprecation"})
public final class GlideOptions extends RequestOptions implements Cloneable {

  // These six fields are each filled on the first call of their factory; after autoClone, changes
  // made through a cached object act on a copy, so sharing it leaves other callers' options
  // intact.
  private static GlideOptions centerCropInstance;
  private static GlideOptions centerInsideInstance;
  private static GlideOptions circleCropInstance;
  private static GlideOptions fitCenterInstance;
  private static GlideOptions noAnimationInstance;
  private static GlideOptions noTransformationInstance;

  // -----------------------------------------------------------------------
  // Static factories
  // -----------------------------------------------------------------------

  @CheckResult
  public static GlideOptions overrideOf(int width, int height) {
    // Each non-cached factory builds a fresh instance, so options from separate calls share no
    // state.
    return new GlideOptions().override(width, height);
  }

  @CheckResult
  public static GlideOptions overrideOf(int size) {
    // The single size is applied to both dimensions, e.g. 300 gives an override of 300 by 300.
    return new GlideOptions().override(size);
  }

  @CheckResult
  public static GlideOptions placeholderOf(@Nullable Drawable drawable) {
    return new GlideOptions().placeholder(drawable);
  }

  @CheckResult
  public static GlideOptions placeholderOf(@DrawableRes int placeholder) {
    return new GlideOptions().placeholder(placeholder);
  }

  @CheckResult
  public static GlideOptions errorOf(@Nullable Drawable drawable) {
    return new GlideOptions().error(drawable);
  }

  @CheckResult
  public static GlideOptions errorOf(@DrawableRes int error) {
    return new GlideOptions().error(error);
  }

  @CheckResult
  public static GlideOptions bitmapTransform(@NonNull Transformation<Bitmap> transformation) {
    // Goes through transform(Transformation), which marks the transformation as required.
    return new GlideOptions().transform(transformation);
  }

  @CheckResult
  public static GlideOptions centerCropTransform() {
    // Created on the first call and reused afterwards; every caller gets the same object.
    if (centerCropInstance == null) {
      centerCropInstance = new GlideOptions().centerCrop().autoClone();
    }
    return centerCropInstance;
  }

  @CheckResult
  public static GlideOptions centerInsideTransform() {
    if (centerInsideInstance == null) {
      centerInsideInstance = new GlideOptions().centerInside().autoClone();
    }
    return centerInsideInstance;
  }

  @CheckResult
  public static GlideOptions circleCropTransform() {
    if (circleCropInstance == null) {
      circleCropInstance = new GlideOptions().circleCrop().autoClone();
    }
    return circleCropInstance;
  }

  @CheckResult
  public static GlideOptions fitCenterTransform() {
    if (fitCenterInstance == null) {
      fitCenterInstance = new GlideOptions().fitCenter().autoClone();
    }
    return fitCenterInstance;
  }

  @CheckResult
  public static GlideOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
    return new GlideOptions().decode(resourceClass);
  }

  @CheckResult
  public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy diskCacheStrategy) {
    return new GlideOptions().diskCacheStrategy(diskCacheStrategy);
  }

  @CheckResult
  public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
    return new GlideOptions().downsample(strategy);
  }

  @CheckResult
  public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
    return new GlideOptions().encodeFormat(format);
  }

  @CheckResult
  public static GlideOptions encodeQualityOf(int quality) {
    return new GlideOptions().encodeQuality(quality);
  }

  @CheckResult
  public static GlideOptions formatOf(@NonNull DecodeFormat format) {
    return new GlideOptions().format(format);
  }

  @CheckResult
  public static GlideOptions frameOf(long frameTimeMicros) {
    return new GlideOptions().frame(frameTimeMicros);
  }

  @CheckResult
  public static GlideOptions noAnimation() {
    // Same lazy, shared, autoClone pattern as centerCropTransform, with dontAnimate storing
    // GifOptions.DISABLE_ANIMATION.
    if (noAnimationInstance == null) {
      noAnimationInstance = new GlideOptions().dontAnimate().autoClone();
    }
    return noAnimationInstance;
  }

  @CheckResult
  public static GlideOptions noTransformation() {
    if (noTransformationInstance == null) {
      // dontTransform is applied once and the result shared the same way.
      noTransformationInstance = new GlideOptions().dontTransform().autoClone();
    }
    return noTransformationInstance;
  }

  @CheckResult
  public static <T> GlideOptions option(@NonNull Option<T> option, @NonNull T value) {
    // Any Option key can be stored; the type parameter ties the value's type to the key's.
    return new GlideOptions().set(option, value);
  }

  @CheckResult
  public static GlideOptions priorityOf(@NonNull com.bumptech.glide.Priority priority) {
    return new GlideOptions().priority(priority);
  }

  @CheckResult
  public static GlideOptions signatureOf(@NonNull Key signature) {
    return new GlideOptions().signature(signature);
  }

  @CheckResult
  public static GlideOptions sizeMultiplierOf(float sizeMultiplier) {
    // Scales the loaded size relative to the target, e.g. 0.5 loads at half size; Glide rejects
    // values outside 0 to 1.
    return new GlideOptions().sizeMultiplier(sizeMultiplier);
  }

  @CheckResult
  public static GlideOptions skipMemoryCacheOf(boolean skip) {
    // true makes this load bypass the memory cache.
    return new GlideOptions().skipMemoryCache(skip);
  }

  @CheckResult
  public static GlideOptions timeoutOf(int timeoutMs) {
    return new GlideOptions().timeout(timeoutMs);
  }

  // -----------------------------------------------------------------------
  // Overrides narrowing the return type to GlideOptions
  // -----------------------------------------------------------------------

  @NonNull @Override @CheckResult
  public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y value) {
    // The cast is needed because RequestOptions' builders are typed to return RequestOptions; the
    // returned object is this instance or a clone of it, whose runtime class stays GlideOptions.
    return (GlideOptions) super.set(option, value);
  }

  @NonNull @Override @CheckResult
  public GlideOptions decode(@NonNull Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }

  @NonNull @Override @CheckResult
  public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @NonNull @Override @CheckResult
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @NonNull @Override @CheckResult
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }

  @NonNull @Override @CheckResult
  public GlideOptions dontTransform() {
    return (GlideOptions) super.dontTransform();
  }

  @NonNull @Override
  public GlideOptions lock() {
    // Unlike the other overrides, lock does not cast the parent's result; it locks this instance
    // and returns it directly.
    super.lock();
    return this;
  }

  @NonNull @Override @CheckResult
  public GlideOptions autoClone() {
    // After autoClone, a builder call on this object changes a clone instead of it; the cached
    // factory instances depend on that.
    return (GlideOptions) super.autoClone();
  }

  @NonNull @Override
  public GlideOptions apply(@NonNull BaseRequestOptions<?> other) {
    // Merges the options set on other into these options.
    return (GlideOptions) super.apply(other);
  }

  @NonNull @Override @CheckResult
  public GlideOptions clone() {
    // The parent's clone keeps the GlideOptions runtime class, so the cast holds.
    return (GlideOptions) super.clone();
  }

  @NonNull @Override @CheckResult
  public GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }

  @NonNull @Override @CheckResult
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @NonNull @Override @CheckResult
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @NonNull @Override @CheckResult
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @NonNull @Override @CheckResult
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  @NonNull @Override @CheckResult
  public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
    // Passing true makes the transformation required; optionalTransform below passes false
    // instead.
    return (GlideOptions) transform(transformation, true);
  }

  @NonNull @Override @CheckResult
  public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideOptions) transform(transformation, false);
  }

  // An empty array still throws if these options were locked, because selfOrThrowIfLocked checks
  // the lock before returning this instance.
  @NonNull @Override @CheckResult
  @SafeVarargs
  public final GlideOptions transform(@NonNull Transformation<Bitmap>... transformations) {
    // Several transformations are combined, a single one is applied as is, none leaves the options unchanged
    return (GlideOptions) (transformations.length > 1
        ? transform(new MultiTransformation<>(transformations), true)
        : transformations.length == 1
            ? transform(transformations[0])
            : selfOrThrowIfLocked());
  }

  @Deprecated
  @NonNull @Override @CheckResult
  @SafeVarargs
  public final GlideOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
    // Unlike transform(...), this always wraps the array in MultiTransformation, even when it holds
    // zero or one transformation.
    return (GlideOptions) transform(new MultiTransformation<>(transformations), true);
  }

  @NonNull @Override @CheckResult
  public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @NonNull @Override @CheckResult
  public GlideOptions priority(@NonNull com.bumptech.glide.Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @NonNull @Override @CheckResult
  public GlideOptions placeholder(@Nullable Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }

  @NonNull @Override @CheckResult
  public GlideOptions placeholder(@DrawableRes int id) {
    return (GlideOptions) super.placeholder(id);
  }

  @NonNull @Override @CheckResult
  public GlideOptions fallback(@Nullable Drawable drawable) {
    return (GlideOptions) super.fallback(drawable);
  }

  @NonNull @Override @CheckResult
  public GlideOptions fallback(@DrawableRes int id) {
    return (GlideOptions) super.fallback(id);
  }

  @NonNull @Override @CheckResult
  public GlideOptions error(@Nullable Drawable drawable) {
    return (GlideOptions) super.error(drawable);
  }

  @NonNull @Override @CheckResult
  public GlideOptions error(@DrawableRes int id) {
    return (GlideOptions) super.error(id);
  }

  @NonNull @Override @CheckResult
  public GlideOptions theme(@Nullable Resources.Theme theme) {
    return (GlideOptions) super.theme(theme);
  }

  @NonNull @Override @CheckResult
  public GlideOptions skipMemoryCache(boolean skip) {
    return (GlideOptions) super.skipMemoryCache(skip);
  }

  @NonNull @Override @CheckResult
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @NonNull @Override @CheckResult
  public GlideOptions override(int size) {
    // Delegates to the two-argument override with the same value for width and height.
    return (GlideOptions) override(size, size);
  }

  @NonNull @Override @CheckResult
  public GlideOptions signature(@NonNull Key signature) {
    return (GlideOptions) super.signature(signature);
  }

  @NonNull @Override @CheckResult
  public GlideOptions sizeMultiplier(float sizeMultiplier) {
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @NonNull @Override @CheckResult
  public GlideOptions format(@NonNull DecodeFormat format) {
    return (GlideOptions) super.format(format);
  }

  @NonNull @Override @CheckResult
  public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @NonNull @Override
  @SuppressWarnings("unchecked")
  public <Y> GlideOptions transform(
      @NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
    // Registers the transformation only for resources decoded as resourceClass; true marks it
    // required.
    return (GlideOptions) transform(resourceClass, transformation, true);
  }

  @NonNull @Override
  @SuppressWarnings("unchecked")
  public <Y> GlideOptions optionalTransform(
      @NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
    // Same registration as transform(Class, Transformation), but passing false marks it optional.
    return (GlideOptions) transform(resourceClass, transformation, false);
  }

  // -----------------------------------------------------------------------
  // Overrides that set the option directly
  // -----------------------------------------------------------------------

  @NonNull @Override @CheckResult
  public GlideOptions centerInside() {
    // scaleOnlyTransform stores the CENTER_INSIDE downsample strategy together with the
    // CenterInside transformation, and true makes that transformation required.
    return (GlideOptions) scaleOnlyTransform(
        DownsampleStrategy.CENTER_INSIDE,
        new CenterInside(),
        true);
  }

  @NonNull @Override @CheckResult
  public GlideOptions fitCenter() {
    // Same as centerInside, with FIT_CENTER downsampling and FitCenter.
    return (GlideOptions) scaleOnlyTransform(
        DownsampleStrategy.FIT_CENTER,
        new FitCenter(),
        true);
  }

  @NonNull @Override @CheckResult
  @SuppressWarnings("unchecked")
  public GlideOptions optionalCircleCrop() {
    // Uses CENTER_OUTSIDE downsampling with CircleCrop in the optional form, so resource types
    // CircleCrop cannot handle are left untransformed instead of failing.
    return (GlideOptions)
        optionalTransform(DownsampleStrategy.CENTER_OUTSIDE, new CircleCrop());
  }

  @NonNull @Override @CheckResult
  public GlideOptions disallowHardwareConfig() {
    // Stores false under Downsampler.ALLOW_HARDWARE_CONFIG so decoding does not produce hardware
    // bitmaps.
    return (GlideOptions)
        set(Downsampler.ALLOW_HARDWARE_CONFIG, false);
  }

  @NonNull @Override @CheckResult
  public GlideOptions dontAnimate() {
    return (GlideOptions)
        set(GifOptions.DISABLE_ANIMATION, true);
  }

  @NonNull @Override @CheckResult
  public GlideOptions frame(long frameTimeMicros) {
    // The time is in microseconds, e.g. a frame two seconds into a video is 2000000.
    return (GlideOptions)
        set(
            VideoDecoder.TARGET_FRAME,
            frameTimeMicros);
  }

  @NonNull @Override @CheckResult
  public GlideOptions encodeQuality(int quality) {
    // The value goes to BitmapEncoder.COMPRESSION_QUALITY as given; this method does no range
    // check.
    return (GlideOptions)
        set(
            BitmapEncoder.COMPRESSION_QUALITY,
            quality);
  }

  @NonNull @Override @CheckResult
  public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    // A null format fails with a NullPointerException carrying this message, before anything is
    // stored.
    Preconditions.checkNotNull(format, "Argument must not be null");
    return (GlideOptions)
        set(
            BitmapEncoder.COMPRESSION_FORMAT,
            format);
  }

  @NonNull @Override @CheckResult
  public GlideOptions timeout(int timeoutMs) {
    // Milliseconds, stored under HttpGlideUrlLoader.TIMEOUT, so it affects URL loads through that
    // loader.
    return (GlideOptions)
        set(
            HttpGlideUrlLoader.TIMEOUT,
            timeoutMs);
  }
}
