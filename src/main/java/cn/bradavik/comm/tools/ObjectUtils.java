/*
 * Copies values between objects by reflection, driven by @TargetField annotations on the source
 * object's fields. newInstance builds a target with its no-arg constructor and hands it to
 * copyFiedValue. The list variants repeat that per element on parallel streams, and one of them
 * also merges in extra objects whose @EqualField value matches. copyFiedValue keeps a per-thread
 * cache of the last source class and its annotated fields, so repeated copies from one class skip
 * the field scan. object2Map flattens objects' instance fields into one map, and instansOf walks a
 * superclass chain.
 */
package cn.bradavik.comm.tools;

import cn.bradavik.comm.annotation.EqualField;
import cn.bradavik.comm.annotation.TargetField;
import cn.bradavik.comm.annotation.ToMapIgnore;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ObjectUtils {

    // per-thread cache of the last source class and its @TargetField fields
    private final static ThreadLocal<Class<?>> THREAD_LOCAL_OLD_DATA_CLASS = new ThreadLocal<>();

    /**
     * Holds the annotated-field list for the class stored in THREAD_LOCAL_OLD_DATA_CLASS; the two
     * are always set together and the list is read only when the class matches.
     */
    private final static ThreadLocal<List<Field>> THREAD_LOCAL_LIST_FIELDS = new ThreadLocal<>();

    /**
     * The target class needs an accessible no-arg constructor; any failure is rethrown as a
     * RuntimeException that keeps the original message and cause.
     */
    public static <T> T newInstance(Object oldData, Class<T> target) {
        Object obj;
        try {
            obj = target.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return (T) copyFiedValue(oldData, obj);
    }

    public static <T> List<T> newInstances(List<?> dataList, Class<T> target) {
        // Each worker fills its own ArrayList and the combiner appends the right part to the left,
        // so the result keeps the order of dataList.
        return dataList.parallelStream().collect(ArrayList::new, (result, item) -> {
            T t = newInstance(item, target);
            result.add(t);
        }, (left, right) -> left.addAll(right));
    }

    public static <T> List<T> newInstances(Class<T> target, List<?> mainDatas, List<Object>... dataLists) {
        // A synchronized list is needed because parallel forEach adds from several threads; the
        // result order need not match mainDatas.
        List<T> dataList = Collections.synchronizedList(new ArrayList<>());
        mainDatas.parallelStream().forEach(mainData -> {
            T t = newInstance(mainData, target);
            Object mainDataEqualValue = findEqualField(mainData);
            dataList.add(t);
            // A main object with no @EqualField value gets only its own fields; every extra list
            // is scanned in full for each main object.
            if (Objects.nonNull(mainDataEqualValue)) {
                copyFiedValue(mainData, t);
                for (List<Object> list : dataLists) {
                    list.stream().forEach(data -> {
                        // A data object without an @EqualField value yields null, and equals(null)
                        // is false, so it is skipped.
                        Object dataEqualValue = findEqualField(data);
                        // Every matching object is copied onto the same result, one after another,
                        // so fields they share end up with the last matching object in the list.
                        if (mainDataEqualValue.equals(dataEqualValue)) {
                            copyFiedValue(data, t);
                        }
                    });
                }
            }
        });
        return dataList;
    }

    private static Object findEqualField(Object obj) {
        Object value = null;
        Class<?> clazz = obj.getClass();
        while (Objects.nonNull(clazz)) {
            if (clazz == Object.class) {
                break;
            }
            List<Field> fields = Arrays.asList(clazz.getDeclaredFields());
            Field field = fields.parallelStream().filter(item -> ReflectUtils.getFieldAnnotation(item, EqualField.class) != null).findAny().orElse(null);
            if (field != null) {
                value = ReflectUtils.getValueByGetMethod(field, obj);
                break;
            }
            clazz = clazz.getSuperclass();
        }
        return value;
    }

    public static <T> T copyFiedValue(Object oldData, T target) {
        Class<?> clazz = THREAD_LOCAL_OLD_DATA_CLASS.get();
        List<Field> fields = null;
        // On a thread's first call, or when the source class differs from the cached one, the
        // annotated fields are gathered again and cached. Alternating source classes therefore
        // rescan on every call.
        if (Objects.isNull(clazz)) {
            fields = ReflectUtils.getFields(oldData.getClass(), Object.class);
            fields = fields.stream().filter(f -> (f.getAnnotation(TargetField.class) != null))
                    .collect(Collectors.toList());
            THREAD_LOCAL_OLD_DATA_CLASS.set(oldData.getClass());
            THREAD_LOCAL_LIST_FIELDS.set(fields);
        } else {
            if (Objects.equals(clazz, oldData.getClass())) {
                fields = THREAD_LOCAL_LIST_FIELDS.get();
            } else {
                fields = ReflectUtils.getFields(oldData.getClass(), Object.class);
                fields =
                        fields.stream().filter(f -> (f.getAnnotation(TargetField.class) != null)).collect(Collectors.toList());
                THREAD_LOCAL_OLD_DATA_CLASS.set(oldData.getClass());
                THREAD_LOCAL_LIST_FIELDS.set(fields);
            }
        }
        fields.parallelStream().forEach(field -> {
            Annotation annotation = field.getAnnotation(TargetField.class);
            if (annotation != null) {
                String annotationValue = (String) ReflectUtils.getAnnotationValue("value", annotation);
                boolean trans2String = (Boolean) ReflectUtils.getAnnotationValue("trans2string", annotation);
                String datePattern = (String) ReflectUtils.getAnnotationValue("datePattern", annotation);
                boolean isOther = (Boolean) ReflectUtils.getAnnotationValue("isOther", annotation);
                int otherTrans = (Integer) ReflectUtils.getAnnotationValue("otherTrans", annotation);
                boolean moneyFormat = (Boolean) ReflectUtils.getAnnotationValue("moneyFormat", annotation);
                // An empty annotation value writes to the target field of the same name; otherwise
                // the value names the target field. For example, a source field amount marked
                // @TargetField("total") is written to total.
                if ("".equals(annotationValue)) {
                    Field targetField = ReflectUtils.getField(field.getName(), target);
                    Object oldFieldValue = ReflectUtils.getValueByGetMethod(field, oldData);
                    setValue(target, trans2String, datePattern, isOther, otherTrans, moneyFormat, targetField,
                            oldFieldValue);
                } else {
                    Field newField = ReflectUtils.getField(annotationValue, target);
                    Object oldFieldValue = ReflectUtils.getValueByGetMethod(field, oldData);
                    setValue(target, trans2String, datePattern, isOther, otherTrans, moneyFormat, newField,
                            oldFieldValue);
                }
            }
        });
        return target;
    }

    /**
     * A null source value is skipped, so the target keeps what it had. A non-null value is
     * converted by check first, then optionally turned into a string.
     */
    private static <T> void setValue(T target, boolean trans2String, String datePattern, boolean isOther,
                                     int otherTrans, boolean moneyFormat, Field newField, Object oldFieldValue) {
        if (Objects.nonNull(oldFieldValue)) {
            oldFieldValue = check(isOther, otherTrans, moneyFormat, oldFieldValue);
            if (trans2String) {
                ReflectUtils.setValueBySetMethod(newField, target, getStringValue(oldFieldValue, datePattern));
            } else {
                ReflectUtils.setValueBySetMethod(newField, target, oldFieldValue);
            }
        }
    }

    private static Object check(boolean isOther, int otherTrans, boolean moneyFormat, Object oldFieldValue) {
        if (isOther) {
            // The value's toString is parsed and divided by otherTrans, e.g. 12345 with otherTrans
            // 100 gives 123.45. Division without a scale throws ArithmeticException for a zero
            // divisor or a non-terminating quotient such as 1 / 3.
            BigDecimal bigDecimal = new BigDecimal(oldFieldValue.toString());
            BigDecimal rate = new BigDecimal(otherTrans);
            bigDecimal = bigDecimal.divide(rate);
            oldFieldValue = bigDecimal;
            // Money formatting applies only inside the isOther branch, so it has no effect when
            // isOther is false.
            if (moneyFormat) {
                oldFieldValue = StringUtils.formartAmountToStr(bigDecimal);
            }
        }
        return oldFieldValue;
    }

    /**
     * 判断子类中是不是有父类中的属性，即子类是不是继承该父类
     */
    public static boolean instansOf(Class<?> fieldType, Class<?> targetClass) {
        // The loop below returns false on reaching Object, so Object against Object is answered
        // here. Interfaces are not considered: Integer against Number gives true, but Integer
        // against Object gives false.
        if (fieldType == Object.class && targetClass == Object.class) {
            return true;
        }
        while (true) {
            if (fieldType == targetClass) {
                return true;
            }
            fieldType = fieldType.getSuperclass();
            if (fieldType == Object.class) {
                return false;
            }
        }
    }

    /**
     * Numbers use their toString and Dates use the given pattern. Strings, including those already
     * produced by money formatting, pass through unchanged, and any other type becomes an empty
     * string.
     */
    private static String getStringValue(Object value, String datePattern) {
        String valueString = "";
        if (value == null) {
            return valueString;
        }
        if (value instanceof Number) {
            valueString = valueString + value;
        } else if (value instanceof Date) {
            Date date = (Date) value;
            valueString = DateUtils.date2String(date, datePattern);
        } else if (value instanceof String) {
            valueString = (String) value;
        }
        return valueString;
    }

    /**
     * 多个业务对象转换成一个map
     * <p>
     * 被静态修饰，
     * 被@ToMapIgnore修饰，
     * 为null的
     * 将被跳过
     *
     * @param datas 数据对象
     */
    public static Map<String, Object> object2Map(Object... datas) {
        if (Objects.isNull(datas)) {
            // Only a null array is rejected here; a null element inside the array fails at
            // getClass below.
            throw new NullPointerException("params is null");
        }
        Map<String, Object> dataMap = new HashMap<>();
        if (datas.length == 0) {
            return dataMap;
        }
        for (Object data : datas) {
            List<Field> fields = ReflectUtils.getFields(data.getClass(), Object.class);
            if (fields.size() > 0) {
                for (Field field : fields) {
                    boolean isStatic = Modifier.isStatic(field.getModifiers());
                    if (isStatic) {
                        continue;
                    }
                    ToMapIgnore toMapIgnore = field.getAnnotation(ToMapIgnore.class);
                    if (Objects.nonNull(toMapIgnore)) {
                        continue;
                    }
                    String fieldName = field.getName();
                    // Values are read from the field directly rather than through a getter as the
                    // copy path does. A later object overwrites an earlier one's entry when both
                    // have a field of the same name.
                    Object value = ReflectUtils.getValueByField(field, data);
                    if (Objects.nonNull(value)) {
                        dataMap.put(fieldName, value);
                    }
                }
            }
        }
        return dataMap;
    }
}
