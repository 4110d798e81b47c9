/*
 * Implements the javax.inject Singleton annotation as a plain object, whose annotationType reports
 * Singleton itself.
 */
package de.garmemex.hitradioffh;

import java.lang.annotation.Annotation;
import javax.inject.Singleton;

final class AppAnnotationImplJavaxInjectSingletonClosure0 implements Singleton {
    @Override
    public Class<? extends Annotation> annotationType() {
        return Singleton.class;
    }
}
