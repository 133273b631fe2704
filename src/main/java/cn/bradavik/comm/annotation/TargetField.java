/*
 * Field annotation kept at runtime so its settings can be read by reflection. It holds an optional
 * name, a string-conversion flag with a date pattern defaulting to seconds precision, an isOther
 * flag, an otherTrans value defaulting to 10000, and a money-format flag that defaults to on.
 */
package cn.bradavik.comm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TargetField {
    String value() default "";

    boolean trans2string() default false;

    String datePattern() default "yyyy-MM-dd HH:mm:ss";

    boolean isOther() default false;

    int otherTrans() default 10000;

    /**
     * 货币格式化
     * @return
     */
    boolean moneyFormat() default true;
}
