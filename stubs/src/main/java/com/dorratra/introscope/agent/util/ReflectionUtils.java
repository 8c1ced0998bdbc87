// Stand-in for the monitoring agent: reflective reads and calls. Members are looked up as declared on
// the class given, and on its superclasses too where searchSuperclasses is set.
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Object invokeMethodOnObject(Class<?> clazz, Object object, String methodName, String[] parameterTypes,
            Object[] arguments, boolean searchSuperclasses, IModuleFeedbackChannel feedback)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        Method method = findMethod(clazz, methodName, parameterTypes, searchSuperclasses);
        if (method == null) {
            if (feedback != null && feedback.isDebugEnabled()) {
                feedback.debug("No method " + methodName + " on " + clazz.getName());
            }
            throw new ReflectionLookupException("No method " + methodName + " on " + clazz.getName(), null);
        }
        return method.invoke(object, arguments);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, String[] parameterTypes,
            Object[] arguments, boolean searchSuperclasses, IModuleFeedbackChannel feedback)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        return invokeMethodOnObject(object.getClass(), object, methodName, parameterTypes, arguments,
                searchSuperclasses, feedback);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, boolean searchSuperclasses,
            IModuleFeedbackChannel feedback)
            throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
        return invokeMethodOnObject(object, methodName, new String[0], new Object[0], searchSuperclasses, feedback);
    }

    public static boolean checkMethodExists(Object object, String methodName, boolean searchSuperclasses,
            IModuleFeedbackChannel feedback) throws ReflectionLookupException {
        return findMethod(object.getClass(), methodName, new String[0], searchSuperclasses) != null;
    }

    public static Object getFieldValueFromClass(Object object, Class<?> clazz, String fieldName,
            boolean searchSuperclasses) throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException {
        for (Class<?> c = clazz; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                return accessible(c.getDeclaredField(fieldName)).get(object);
            } catch (NoSuchFieldException e) {
                if (!searchSuperclasses || c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    public static Object getFieldValueOfObject(Class<?> clazz, Object object, String fieldName)
            throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException {
        return getFieldValueFromClass(object, clazz, fieldName, false);
    }

    /** Replaces the characters that separate a metric name's parts. */
    public static String formatToBeResourceSafe(String text) {
        return text.replace('|', '_').replace(':', '_');
    }

    private static Method findMethod(Class<?> clazz, String methodName, String[] parameterTypes,
            boolean searchSuperclasses) throws ReflectionLookupException {
        Class<?>[] types = new Class<?>[parameterTypes.length];
        try {
            for (int i = 0; i < types.length; i++) {
                types[i] = Class.forName(parameterTypes[i], false, clazz.getClassLoader());
            }
            for (Class<?> c = clazz; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
                try {
                    return accessible(c.getDeclaredMethod(methodName, types));
                } catch (NoSuchMethodException e) {
                    // try the superclass
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            throw new ReflectionLookupException("Unknown parameter type of " + methodName, e);
        }
    }

    private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) throws ReflectionLookupException {
        try {
            member.setAccessible(true);
            return member;
        } catch (RuntimeException e) {
            throw new ReflectionLookupException("Cannot reach " + member, e);
        }
    }
}
