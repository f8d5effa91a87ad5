package com.velnenor.gagtmhelper;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class used to read SystemProperties with hidden API.
 * Wrapper class to use the {@code android.os.SystemProperties} class.
 * Do not call it directly unless you know what you are doing.
 */
final class SystemPropertiesProxy {

    private SystemPropertiesProxy() { }

    /**
     * Will read system property.
     * @param context Context to be used for performing work
     * @param key Key to be read
     * @return Value of the property, with an empty string as default
     * @throws IllegalArgumentException If the reflective call is given unsuitable arguments
     */
    public static String get(Context context, String key)
            throws IllegalArgumentException {
        // Stays empty if any caught reflective step fails, so callers see the same value as for an
        // unset property.
        String ret = "";
        try {
            // A null context throws NullPointerException, which is not caught.
            ClassLoader classLoader = context.getClassLoader();
            Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            // get is static, so the receiver passed here is ignored. An IllegalArgumentException
            // from invoke is not caught and reaches the caller.
            ret = (String) get.invoke(SystemProperties, key);
        } catch (NoSuchMethodException e) {
            // Fall through and return empty string.
        } catch (IllegalAccessException e) {
            // Fall through and return empty string.
        } catch (InvocationTargetException e) {
            // Fall through and return empty string.
        } catch (ClassNotFoundException e) {
            // Fall through and return empty string.
        }
        return ret;
    }

}
