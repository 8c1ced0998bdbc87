package com.ca.apm.agent.extension.mule4.gateway.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective reads of runtime objects. getObjectFromMethod and getObjectFromField look the member
 * up as declared on the class given, or on the object's own class; the getObjectFromSCMethod forms
 * also search its superclasses. Every failure answers null.
 */
public class MuleGatewayReflectionUtil {

    /**
     * An empty type list selects the no-argument overload of the method.
     */
    private static final String[] NO_PARAM = {};

    private MuleGatewayReflectionUtil() {
        // Throwing also stops a reflective call of the constructor from making an instance.
        throw new IllegalArgumentException("Object can not be created");
    }

    public static Object getObjectFromMethod(Object object, String methodName) {
        return getObjectFromMethod(object, methodName, NO_PARAM, new Object[0]);
    }

    /**
     * Looks the method up on clazz instead of the object's class, so a method declared on a
     * superclass can be named directly; a null object is passed as is to Method.invoke.
     */
    public static Object getObjectFromMethod(Class clazz, Object object, String methodName) {
        return invoke(clazz, false, object, methodName, NO_PARAM, new Object[0]);
    }

    public static Object getObjectFromMethod(Object object, String methodName, String[] paramTypes, Object[] args) {
        // A null object answers null at once, without any debug message.
        return object == null ? null : invoke(object.getClass(), false, object, methodName, paramTypes, args);
    }

    public static Object getObjectFromSCMethod(Object object, String methodName) {
        return getObjectFromSCMethod(object, methodName, NO_PARAM, new Object[0]);
    }

    public static Object getObjectFromSCMethod(Object object, String methodName, String[] paramTypes, Object[] args) {
        return object == null ? null : invoke(object.getClass(), true, object, methodName, paramTypes, args);
    }

    public static Object getObjectFromField(Object object, String fieldName) {
        return object == null ? null : getObjectFromField(object.getClass(), object, fieldName);
    }

    /**
     * Only fields declared on clazz itself are found; an inherited field answers null.
     */
    public static Object getObjectFromField(Class clazz, Object object, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            return failed(fieldName, e);
        }
    }

    public static Class<?> createClass(ClassLoader classLoader, String className) {
        try {
            // Initialises the class while loading it, so its static initialisers run now.
            return Class.forName(className, true, classLoader);
        } catch (Exception e) {
            return (Class<?>) failed(className, e);
        }
    }

    /**
     * Loads the class and makes one with its no-argument constructor.
     */
    public static Object createClassObject(ClassLoader classLoader, String className) {
        try {
            // Exceptions from the constructor are caught as well and answer null.
            return Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return failed(className, e);
        }
    }

    private static Object invoke(Class clazz, boolean superClasses, Object object, String methodName,
                                 String[] paramTypes, Object[] args) {
        try {
            // Parameter types load by name through clazz's loader, or the bootstrap loader when
            // that is null, without initialising them. A primitive name such as int is not found,
            // and a length mismatch between types and args fails in invoke; both answer null.
            Class<?>[] types = new Class<?>[paramTypes.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = Class.forName(paramTypes[i], false, clazz.getClassLoader());
            }
            // Without superClasses the loop runs once; with it, it climbs until the method is
            // found or the last superclass has been tried.
            for (Class<?> c = clazz; c != null; c = superClasses ? c.getSuperclass() : null) {
                try {
                    Method method = c.getDeclaredMethod(methodName, types);
                    method.setAccessible(true);
                    // A null result looks the same as a failure. An exception thrown by the method
                    // itself arrives as InvocationTargetException and is logged like the others.
                    return method.invoke(object, args);
                } catch (NoSuchMethodException e) {
                    // Rethrown only when no class is left to try, so the outer catch logs one
                    // miss, not one per class.
                    if (!superClasses || c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            failed(methodName, e);
        }
        return null;
    }

    private static Object failed(String member, Exception e) {
        // Failures are silent unless a channel has been offered and debug is on.
        IModuleFeedbackChannel feedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        if (feedback != null && feedback.isDebugEnabled()) {
            feedback.debug(Mule4GatewayConstants.MODULE, "Cannot reach " + member + ": " + e);
        }
        return null;
    }
}
