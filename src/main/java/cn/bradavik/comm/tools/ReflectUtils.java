/*
 * Reflection helpers for collecting a class hierarchy's fields and reading annotation elements.
 * They also read or write field values either through public getters and setters or by direct
 * field access, and wrap every checked reflection failure in a RuntimeException that keeps the
 * cause.
 */
package cn.bradavik.comm.tools;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 反射工具类
 */
public class ReflectUtils {

    /**
     * 获取类及其父类(不含stopClass)中声明的全部字段
     */
    public static List<Field> getFields(Class<?> clazz, Class<?> stopClass) {
        List<Field> fields = new ArrayList<>();
        // Walks upward, so subclass fields come before superclass fields; a null stopClass walks
        // until getSuperclass returns null.
        while (clazz != null && clazz != stopClass) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    /**
     * 在目标对象的类及其父类中按名称查找字段, 找不到时返回null
     */
    public static Field getField(String name, Object target) {
        // Takes the first match, so a subclass field hides a same-named superclass field.
        for (Field field : getFields(target.getClass(), null)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * 获取字段上的指定注解, 没有时返回null
     */
    public static <A extends Annotation> A getFieldAnnotation(Field field, Class<A> annotationClass) {
        return field.getAnnotation(annotationClass);
    }

    /**
     * 获取注解的属性值
     */
    public static Object getAnnotationValue(String name, Annotation annotation) {
        try {
            // The element is read by calling its accessor method, e.g. name "value" calls value();
            // an unknown name fails with NoSuchMethodException, wrapped.
            return annotation.annotationType().getMethod(name).invoke(annotation);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 通过字段的get方法(boolean字段为is方法)取值
     */
    public static Object getValueByGetMethod(Field field, Object obj) {
        try {
            // Only primitive boolean uses "is"; a Boolean wrapper field still needs getX. Example:
            // field "name" calls getName().
            String prefix = field.getType() == boolean.class ? "is" : "get";
            return obj.getClass().getMethod(prefix + capitalize(field.getName())).invoke(obj);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 通过字段的set方法赋值
     */
    public static void setValueBySetMethod(Field field, Object target, Object value) {
        try {
            // The setter is looked up with the field's exact type, so a Long field needs
            // setX(Long); getMethod finds public methods only.
            target.getClass().getMethod("set" + capitalize(field.getName()), field.getType()).invoke(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 直接读取字段的值, 私有字段也可读取
     */
    public static Object getValueByField(Field field, Object obj) {
        try {
            // The accessibility flag stays set on this Field object after the call.
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static String capitalize(String name) {
        // Upper-cases only the first character, e.g. "mainId" becomes "MainId".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
