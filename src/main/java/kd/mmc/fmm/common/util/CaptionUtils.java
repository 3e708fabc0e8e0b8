/*
 * Gives the caption under which a bill's entity type shows a field or an entry, so that messages
 * name fields as the user sees them.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;

/**
 * 字段标题工具类
 */
public class CaptionUtils {

    private CaptionUtils() {
    }

    /**
     * 获取字段或分录的标题
     *
     * @param entityType 单据实体类型
     * @param key        字段或分录key
     * @return 实体类型中该key的标题，没有标题时返回key本身
     */
    public static String getFieldCaption(MainEntityType entityType, String key) {
        String caption = entityType.getCaption(key);
        return StringUtils.isBlank(caption) ? key : caption;
    }
}
