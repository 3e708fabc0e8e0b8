/*
 * Tells whether advanced replacement is on. The setting is the JVM system property
 * fmm.advanceReplace: "true" turns it on, and unset leaves it off.
 */
package kd.mmc.fmm.business.bom;

/**
 * BOM替代工具类
 */
public class BomReplaceUtils {

    /**
     * 高级替代开关的系统属性
     */
    public static final String ADVANCE_REPLACE_PROPERTY = "fmm.advanceReplace";

    private BomReplaceUtils() {
    }

    /**
     * 是否开启高级替代
     *
     * @return true:开启高级替代
     */
    public static boolean isAdvanceReplace() {
        return Boolean.getBoolean(ADVANCE_REPLACE_PROPERTY);
    }
}
