/*
 * Wraps Java reflection so callers can read and write non-public fields, call methods and
 * constructors by name, and pass a dynamic proxy to a method. getFieldValue, getTypedFieldValue
 * and getFieldOptional go through getCachedField. getCachedField searches a class and its
 * superclasses once per class-and-name pair and stores both hits and misses in a shared
 * synchronized map. The typed path then checks the value with checkFieldValue and
 * isTypeCompatible, and getFieldOptional turns a lookup or type failure into a null result. The
 * remaining method, constructor and field helpers look members up again on each call and let
 * reflection exceptions reach the caller.
 */
package com.vivo.contentcatcher.capture;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * 反射工具类:访问非公开字段、反射调用方法
 */
public class ReflectUtils {
    /**
     * Maps "className#fieldName" to an accessible Field, or to null when the search failed. A miss
     * is therefore remembered, and later calls throw at once without walking the hierarchy again.
     */
    private static final HashMap<String, Field> fieldCache = new HashMap();

    /**
     * argTypeName must name an interface, because Proxy.newProxyInstance only implements
     * interfaces. The proxy sends every call to handler and becomes the only argument of a method
     * declared directly on host's runtime class; inherited methods are not searched.
     */
    public static Object invokeWithProxy(Object host, String methodName, String argTypeName, InvocationHandler handler) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> proxyType = host.getClass();
        Class<?> argType = loadClass(argTypeName);
        Object proxy = Proxy.newProxyInstance(ReflectUtils.class.getClassLoader(), new Class[]{argType}, handler);
        Method method = proxyType.getDeclaredMethod(methodName, new Class[]{argType});
        method.setAccessible(true);
        return method.invoke(host, new Object[]{proxy});
    }

    public static Object invokeNoArg(Object target, String methodName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds only public methods, inherited ones included. A non-public method raises
        // NoSuchMethodException.
        Method method = target.getClass().getMethod(methodName);
        method.setAccessible(true);
        return method.invoke(target);
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] paramTypes, Object... params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // With paramTypes null, getMethod looks for a no-argument method. ScreenUtils relies on
        // this when it calls getFocusedDisplayId.
        Method method = target.getClass().getMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(target, params);
    }

    public static <T> T invokeStaticMethod(Class<?> cls, Class<T> resultType, String methodName, Class<?>[] paramTypes, Object... params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod sees methods of every visibility, but only those declared on cls
        // itself. The cast to T is unchecked, so a wrong resultType shows up only where the caller
        // uses the result.
        Method method = cls.getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        return (T) method.invoke(null, params);
    }

    public static Object invokeStaticNoArg(Class<?> cls, String methodName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = cls.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(null);
    }

    public static Object invokeStaticMethod(Class<?> cls, String methodName, Class<?>[] paramTypes, Object... params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = cls.getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(null, params);
    }

    private static Object checkFieldValue(Object obj, Class<?> fieldClazz) {
        // Void.class is always rejected. A null value passes for any other type, and a null
        // fieldClazz accepts any value. Field.get boxes primitives, so a value read from an int
        // field is an Integer: Integer.class or Number.class passes, while int.class throws
        // IllegalArgumentException.
        if (fieldClazz == Void.class) {
            throw new IllegalArgumentException("fieldClazz");
        } else if (obj == null) {
            return null;
        } else {
            if (fieldClazz == null || isTypeCompatible(obj.getClass(), fieldClazz)) {
                return obj;
            }
            throw new IllegalArgumentException("fieldClazz");
        }
    }

    public static Field getCachedField(Class<?> seedType, String fieldName) throws NoSuchFieldException {
        // The key uses the class the search starts from. A field found on a superclass is
        // therefore cached once for each subclass that asks for it.
        String fullName = seedType.getName() + '#' + fieldName;
        // Lookup and insert happen under one lock, so a second thread asking for the same key
        // waits and then finds the cached entry. The inner synchronized blocks re-enter the
        // monitor this thread already holds.
        synchronized (fieldCache) {
            if (fieldCache.containsKey(fullName)) {
                Field field = fieldCache.get(fullName);
                if (field == null) {
                    throw new NoSuchFieldException(fullName);
                }
                return field;
            }
            try {
                Field field = findDeclaredField(seedType, fieldName);
                field.setAccessible(true);
                synchronized (fieldCache) {
                    fieldCache.put(fullName, field);
                }
                return field;
            } catch (NoSuchFieldException e) {
                synchronized (fieldCache) {
                    fieldCache.put(fullName, null);
                    throw e;
                }
            }
        }
    }

    private static Field findDeclaredField(Class<?> seedType, String fieldName) throws NoSuchFieldException {
        // On each NoSuchFieldException the search moves up one superclass and stops before Object,
        // rethrowing the exception from the last class tried. Interfaces are not searched.
        try {
            return seedType.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class<?> superType = seedType.getSuperclass();
            if (superType == null || superType.equals(Object.class)) {
                throw e;
            }
            return findDeclaredField(superType, fieldName);
        }
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static Method getDeclaredMethodOf(Class clazz, String name, boolean setAccessible) throws NoSuchMethodException {
        // Looks only for a no-argument method declared on clazz itself.
        Method method = clazz.getDeclaredMethod(name, new Class[0]);
        if (setAccessible) {
            method.setAccessible(true);
        }
        return method;
    }

    public static Object getPrivateFieldValue(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // Unlike getFieldValue, this searches only the runtime class and caches nothing, so a
        // field declared in a superclass raises NoSuchFieldException.
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * The value of a field declared on the object's class or a superclass below Object.
     */
    public static Object getFieldValue(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        return getCachedField(obj.getClass(), fieldName).get(obj);
    }

    private static <T> T getTypedFieldValue(Object obj, String fieldName, Class<T> fieldClazz) throws IllegalAccessException, NoSuchFieldException {
        Field field = getCachedField(obj.getClass(), fieldName);
        return (T) checkFieldValue(field.get(obj), fieldClazz);
    }

    public static Object getStaticFieldValue(Class<?> clz, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // Reads a static field declared on clz itself. The null receiver is what Field.get expects
        // for a static field.
        Field field = clz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static boolean isTypeCompatible(Class<?> clazz, Class<?> superClazz) {
        if (superClazz == null) {
            return false;
        }
        // A null clazz stands for a null value, which fits any reference type but no primitive.
        if (clazz == null) {
            return !superClazz.isPrimitive();
        }
        if (clazz.equals(superClazz)) {
            return true;
        }
        // Reference types use isAssignableFrom without unboxing, so Integer.class does not match
        // int.class. In the other direction, a primitive never matches a reference type.
        if (!clazz.isPrimitive()) {
            return superClazz.isAssignableFrom(clazz);
        }
        if (!superClazz.isPrimitive()) {
            return false;
        }
        // Primitives match only a wider primitive. Examples: byte matches short, int, long, float
        // or double; char and short match int and wider; long matches float or double; float
        // matches only double; boolean and double match nothing else.
        if (int.class.equals(clazz)) {
            if (long.class.equals(superClazz) || float.class.equals(superClazz) || double.class.equals(superClazz)) {
                return true;
            }
            return false;
        } else if (long.class.equals(clazz)) {
            if (float.class.equals(superClazz) || double.class.equals(superClazz)) {
                return true;
            }
            return false;
        } else if (boolean.class.equals(clazz)) {
            return false;
        } else {
            if (double.class.equals(clazz)) {
                return false;
            }
            if (float.class.equals(clazz)) {
                return double.class.equals(superClazz);
            }
            if (char.class.equals(clazz)) {
                if (int.class.equals(superClazz) || long.class.equals(superClazz) || float.class.equals(superClazz) || double.class.equals(superClazz)) {
                    return true;
                }
                return false;
            } else if (short.class.equals(clazz)) {
                if (int.class.equals(superClazz) || long.class.equals(superClazz) || float.class.equals(superClazz) || double.class.equals(superClazz)) {
                    return true;
                }
                return false;
            } else if (byte.class.equals(clazz)) {
                if (short.class.equals(superClazz) || int.class.equals(superClazz) || long.class.equals(superClazz) || float.class.equals(superClazz) || double.class.equals(superClazz)) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    public static <T> T constructInstance(Class<T> clazz, Class<?>[] paramTypes, Object... params) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // getConstructor finds only public constructors. params must match paramTypes in count and
        // type, or newInstance throws IllegalArgumentException.
        Constructor<T> constructor = clazz.getConstructor(paramTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(params);
    }

    public static Object newInstanceByName(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class<?> clazz = loadClass(className);
        // Class.newInstance runs the no-argument constructor.
        return clazz.newInstance();
    }

    public static Object constructInstanceByName(String className, Class<?>[] paramTypes, Object... params) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return constructInstance(loadClass(className), paramTypes, params);
    }

    public static void setPrivateFieldValue(Object obj, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException {
        // Like getPrivateFieldValue, this searches only the runtime class, so a superclass field
        // raises NoSuchFieldException.
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    public static <T> ValueHolder<T> getFieldOptional(Object obj, String fieldName, Class<T> fieldClazz) {
        // Returns null when the field is missing, unreadable or of an incompatible type. A null
        // result is therefore different from a holder built from a field whose value is null.
        try {
            return new ValueHolder<>(getTypedFieldValue(obj, fieldName, fieldClazz));
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            return null;
        }
    }
}
