/*
 * Converts the loosely typed values kept in the validators' statistics maps: a Number, a Boolean
 * or their text.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

/**
 * 类型转换工具类
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * 转换为整数
     *
     * @param value 数字或数字文本
     * @return 整数值，null时返回0
     */
    public static Integer toInteger(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return new BigDecimal(String.valueOf(value).trim()).intValue();
    }

    /**
     * 转换为布尔值
     *
     * @param value 布尔值或其文本
     * @return 布尔值，null时返回false
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }
}
