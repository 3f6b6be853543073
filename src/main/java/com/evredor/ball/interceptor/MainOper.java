/*
 * Runtime retention lets the label be read by reflection while a request is handled, and the
 * annotation may sit on a controller class or on a method.
 */
package com.evredor.ball.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the admin operation a controller method performs.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MainOper {
    String value();
}
