/*
 * Looks up resource ids of the host application by name through reflection on its generated R
 * classes. The first call to a public getter stores the application context and resolves each R
 * subclass once, leaving null any that are absent; later calls reuse them even with another
 * context. getResId then reads the named public static field, throwing when the class is missing
 * and returning -1 when the field is.
 */
package com.jalnovia.android.support;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourceUtils {
    private static Class drawableClass;
    private static Class layoutClass;
    private static Class idClass;
    private static Class rawClass;
    private static Class animClass;
    private static Class styleClass;
    private static Class stringClass;
    private static Class arrayClass;
    private static Class colorClass;
    private static Class xmlClass;

    /**
     * Non-null after the first lookup; it both guards initialization and names the package in the
     * error text.
     */
    private static Context appContext;

    public static int getDrawableRes(Context context, String field) {
        initResClasses(context);
        // For a drawable named "icon" this reads the int constant R.drawable.icon of the host
        // package.
        return getResId(drawableClass, field);
    }

    public static int getRawRes(Context context, String field) {
        initResClasses(context);
        return getResId(rawClass, field);
    }

    private static int getResId(Class cls, String field) {
        // A null class means the R subclass was not found at initialization, which is reported as
        // an IllegalArgumentException rather than an id.
        if (cls == null) {
            throw new IllegalArgumentException("ResClass is not initialized. " + "Please make sure you have added necessary resources. "
                                               + "Also make sure you have " + appContext.getPackageName()
                                               + ".R$* configured in obfuscation. field=" + field);
        }
        int id = -1;
        try {
            // getField sees only public fields; since the field is static, the argument given to
            // getInt is ignored.
            Field idField = cls.getField(field);
            id = idField.getInt(field);
        } catch (Exception e) {
            Log.e("ResUtils", "getRes(" + cls.getName() + ", " + field + ")");
            Log.e("ResUtils", "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project.");
        }
        return id;
    }

    // Resolves the host application's generated R classes once.
    private static void initResClasses(Context context) {
        if (appContext == null) {
            // The application context is kept instead of the caller's, so a stored Activity is not
            // retained.
            appContext = context.getApplicationContext();
            try {
                // Each lookup has its own try so one missing subclass does not stop the rest from
                // resolving.
                drawableClass = Class.forName(appContext.getPackageName() + ".R$drawable");
            } catch (ClassNotFoundException e1) {
            }
            try {
                layoutClass = Class.forName(appContext.getPackageName() + ".R$layout");
            } catch (ClassNotFoundException e1) {
            }
            try {
                idClass = Class.forName(appContext.getPackageName() + ".R$id");
            } catch (ClassNotFoundException e1) {
            }
            try {
                animClass = Class.forName(appContext.getPackageName() + ".R$anim");
            } catch (ClassNotFoundException e1) {
            }
            try {
                styleClass = Class.forName(appContext.getPackageName() + ".R$style");
            } catch (ClassNotFoundException e1) {
            }
            try {
                stringClass = Class.forName(appContext.getPackageName() + ".R$string");
            } catch (ClassNotFoundException e1) {
            }
            try {
                arrayClass = Class.forName(appContext.getPackageName() + ".R$array");
            } catch (ClassNotFoundException e1) {
            }
            try {
                rawClass = Class.forName(appContext.getPackageName() + ".R$raw");
            } catch (ClassNotFoundException e1) {
            }
            try {
                colorClass = Class.forName(appContext.getPackageName() + ".R$color");
            } catch (ClassNotFoundException e1) {
            }
            try {
                xmlClass = Class.forName(appContext.getPackageName() + ".R$xml");
            } catch (ClassNotFoundException e1) {
            }
        }
    }
}
