// Stand-in for the uni-app runtime: marks a method that the app's JavaScript may call.
package io.dcloud.feature.uniapp.annotation;

public @interface UniJSMethod {
    boolean uiThread() default true;
}
