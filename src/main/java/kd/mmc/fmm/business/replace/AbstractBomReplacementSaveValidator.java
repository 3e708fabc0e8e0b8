/*
 * Checks BOM entries before save, one row per onValidate call, given the row's index and an error
 * consumer. It reports overlapping duplicate replacements, component type B, and, on ECO BOM
 * bills, change modes other than A or C. Rows that have not expired are collected per replacement
 * group in the inherited uniqueInfoMap. Each row is therefore compared only with earlier rows of
 * its group, and the later row of a clash gets the message. preparePropertys must run first,
 * because it sets isEcoBom and requests every field read here.
 */
package kd.mmc.fmm.business.replace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.common.util.CaptionUtils;

/***
 * @Description: 物料替代关系抽象的保存校验器
 *
 * 校验项：
 * 1. 未过期的分录，同一“替代关系分组”下“组件物料”、“组件辅助属性”、“组件版本”和“替代优先级”相同且生效期间有交叉，则替代关系重复。
 *
 * 2. “选择类型”等于“选项类”时，不能存在替代关系分组。
 *
 * 3. 工程变更BOM的分录，“变更模式”不等于“新增”或“变更后”时，不能存在替代关系分组。
 *
 */
public class AbstractBomReplacementSaveValidator extends AbstractReplacementSaveValidator {

    private static final String ENTRY_MODE = "entrymode";

    /**
     * Used in place of a missing invalid date, so an open-ended row is treated as overlapping
     * every later period.
     */
    private static final Date MAX_INVALID_DATE;

    static {
        // Built once from the default calendar; the millisecond field is cleared separately
        // because getInstance carries the current instant's milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.set(2999, 11, 31, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        MAX_INVALID_DATE = cal.getTime();
    }

    /**
     * Whether the bill is an ECO BOM. It is set in preparePropertys and only read in onValidate,
     * so onValidate depends on preparePropertys having run.
     */
    private boolean isEcoBom;

    @Override
    protected String getEntryKey() {
        return "entry";
    }

    @Override
    public Set<String> preparePropertys() {
        isEcoBom = "pdm_ecobom".equals(getValidateContext().getBillEntityType().getName());
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("entrytype");
        fieldKeys.add("entryversion_id");
        fieldKeys.add("entrymaterialid_id");
        fieldKeys.add("entryauxproperty_id");
        fieldKeys.add("reppriority");
        fieldKeys.add("entryvaliddate");
        fieldKeys.add("entryinvaliddate");
        // The change-mode field is requested only for ECO BOM, matching the only branch of
        // onValidate that reads it.
        if (isEcoBom) {
            fieldKeys.add(ENTRY_MODE);
        }
        return fieldKeys;
    }

    /**
     * A row with no invalid date never expires; otherwise it is expired once that date is strictly
     * before the current instant.
     */
    private boolean isReplacementMainMaterialExpired(DynamicObject entryEntity) {
        Date invalidDate = entryEntity.getDate("entryinvaliddate");
        if (invalidDate == null) {
            return false;
        }
        return invalidDate.before(new Date());
    }

    @Override
    protected void onValidate(DynamicObject entryEntity, int index, Consumer<String> consumer) {
        String replacementGroupNo = entryEntity.getString("entryreplacegroup");

        long versionId = entryEntity.getLong("entryversion_id");
        long materialId = entryEntity.getLong("entrymaterialid_id");
        long auxAttrId = entryEntity.getLong("entryauxproperty_id");
        long reppriority = entryEntity.getLong("reppriority");

        Date validDate = entryEntity.getDate("entryvaliddate");
        Date invalidDate = entryEntity.getDate("entryinvaliddate");

        UniqueInfo uniqueInfo = new UniqueInfo(materialId, auxAttrId, versionId, reppriority);
        uniqueInfo.setValidDate(validDate);
        uniqueInfo.setInvalidDate(invalidDate);

        // One list per replacement group, kept across calls on this validator, so a row is checked
        // only against rows seen before it.
        List<UniqueInfo> uniqueInfoList = uniqueInfoMap.computeIfAbsent(replacementGroupNo, key -> new ArrayList<>(16));
        // 判断替代主物料是否过期，已过期的可以替代不做校验。
        boolean replacementMainMaterialExpired = isReplacementMainMaterialExpired(entryEntity);
        // Expired rows are neither checked nor added, so they can never clash with later rows; the
        // type and change-mode checks below still apply to them.
        if (!replacementMainMaterialExpired) {// 未过期的才进行重复校验
            // contains is a pre-check; the loop then tests each equal entry for date overlap, and
            // break limits a row to one duplicate message even if it clashes with several earlier
            // rows.
            if (uniqueInfoList.contains(uniqueInfo)) {
                for (UniqueInfo info : uniqueInfoList) {
                    if (info.equals(uniqueInfo)){
                        if (hasTimeOverlap(info.getValidDate(),info.getInvalidDate(),validDate,invalidDate)) {
                            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}等于{3}”时，“{4}”、“{5}”、“{6}”和“{7}”在生效期间内存在重复行。",
                                    "AbstractBomReplacementSaveValidator_04", "mmc-fmm-business",
                                    CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                                    CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup"), replacementGroupNo,
                                    CaptionUtils.getFieldCaption(billEntityType, "entrymaterial"),
                                    CaptionUtils.getFieldCaption(billEntityType, "entryauxproperty"),
                                    CaptionUtils.getFieldCaption(billEntityType, "entryversion"),
                                    CaptionUtils.getFieldCaption(billEntityType, "reppriority")));
                            break;
                        }
                    }
                }
            }
            // 无论是否重复，都需把unique信息添加到上下文
            uniqueInfoList.add(uniqueInfo);
        }

        String componentType = entryEntity.getString("entrytype");
        // This check runs whether or not the row expired or duplicated, so one row can produce
        // several messages.
        if ("B".equals(componentType)) {
            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“选项类”时，不允许进行替代（“{3}”不允许有值）。",
                    "AbstractBomReplacementSaveValidator_01", "mmc-fmm-business",
                    CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                    CaptionUtils.getFieldCaption(billEntityType, "entrytype"),
                    CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup")));

        }
        if (isEcoBom) {
            String entryMode = entryEntity.getString(ENTRY_MODE);
            // A null change mode fails both comparisons and is reported.
            if (!"A".equals(entryMode) && !"C".equals(entryMode)) {
                consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”不等于“新增”或者“变更后”时，不允许进行替代（“{3}”不允许有值）。",
                        "AbstractBomReplacementSaveValidator_02", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                        CaptionUtils.getFieldCaption(billEntityType, ENTRY_MODE),
                        CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup")));
            }
        }
    }

    /**
     * 判断时间交叉
     */
    private boolean hasTimeOverlap(Date existValidDate,Date existInvalidDate,Date newValidDate,Date newInvalidDate) {
// 转换为时间戳
        long start1 = existValidDate != null ? existValidDate.getTime() : System.currentTimeMillis();
        // A missing start counts as the current time and a missing end as the far-future cap; the
        // time is read at each call.
        long end1 = existInvalidDate != null ? existInvalidDate.getTime() : MAX_INVALID_DATE.getTime();
        long start2 = newValidDate != null ? newValidDate.getTime() : System.currentTimeMillis();
        // Bounds are inclusive: 10–20 and 20–30 overlap since 10<=30 and 20>=20, while 10–19 and
        // 20–30 do not since 19<20.
        long end2 = newInvalidDate != null ? newInvalidDate.getTime() : MAX_INVALID_DATE.getTime();

        // 重叠判断
        return start1 <= end2 && end1 >= start2;
    }

}
