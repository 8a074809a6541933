// Stand-in for the Firebase Realtime Database client (not served here): marks a class whose
// unknown stored keys are ignored (this stand-in ignores unknown keys for every class).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This has no effect here. Without it, the real mapper logs a warning for each unknown key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {}
