package com.core.cbx.util;

import java.lang.reflect.Field;

/**
 * Reads and writes object fields through reflection, including private fields declared in
 * superclasses.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Returns the value of the named field, or null when neither the object's class nor any of
     * its superclasses declares the field.
     */
    public static Object getFieldValue(final Object obj, final String fieldName) {
        // A null obj throws NullPointerException in getField.
        final Field field = getField(obj, fieldName);
        // Null also comes back for a declared field that holds null; the caller cannot tell the
        // two cases apart.
        if (field == null) {
            return null;
        }
        try {
            // For a static field of that name obj is ignored and the static value is returned.
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + fieldName + " of " + obj.getClass(), e);
        }
    }

    /**
     * Sets the named field, which may be private or declared in a superclass.
     *
     * @throws IllegalArgumentException when no such field is declared
     */
    public static void setFieldValue(final Object obj, final String fieldName, final Object value) {
        final Field field = getField(obj, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + obj.getClass());
        }
        try {
            // A value of the wrong type, or null for a primitive field, makes field.set throw
            // IllegalArgumentException.
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field " + fieldName + " of " + obj.getClass(), e);
        }
    }

    /**
     * Finds the field in the class of obj or the nearest superclass declaring it, made accessible.
     */
    private static Field getField(final Object obj, final String fieldName) {
        // Searched from the object's own class upward, so a field redeclared in a subclass hides
        // the superclass field of the same name. Fields of interfaces are not searched.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                final Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
