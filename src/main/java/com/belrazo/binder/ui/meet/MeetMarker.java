/*
 * Declares a runtime-retained annotation for types that carries no values, so it can be found on a
 * class through reflection.
 */
package com.belrazo.binder.ui.meet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MeetMarker {
}
