/*
 * Checks the replacement-group entry rows of each bill being saved and reports every broken rule
 * as an error on that bill. validate() resets shared state and then hands each data entity's entry
 * collection to doValidateReplacementData. That method walks the rows once, reports row-level
 * errors straight away, and collects per-group statistics in maps keyed by the group number.
 * validateReplacementGroupData then checks group-level rules from those statistics.
 * PriorityCheckInfo holds the values seen for each priority inside a group, and DateRangeCluster
 * merges rows whose validity windows overlap, so main-material rules apply per overlapping window.
 */
package kd.mmc.fmm.business.replace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.fmm.common.util.ConvertUtils;

/**
 * Subclasses must supply getEntryKey. They may also narrow which rows are checked through test,
 * add row checks through onValidate, and fill uniqueInfoMap for the combination check in
 * onValidateReplacementGroup. All of these run inside the single row loop of
 * doValidateReplacementData.
 */
public abstract class AbstractReplacementSaveValidator extends AbstractValidator {

    /**
     * Within one group and one priority, each of these fields may hold only one distinct value;
     * checkForDuplicates walks this list for every row. The entryreplacemethod values gathered
     * this way are read again by the group-level priority-order check.
     */
    private static final List<String> VALIDATE_DUPLICATE_KEYS = Collections.unmodifiableList(
            Arrays.asList("entrybyratio",
                    "entryreplaceratio",
                    "entryreplacemethod",
                    "entrygrouprepclass",
                    "entrykittingrepclass"));

    /**
     * Key in the per-group statistics map for the set of priorities used by rows whose
     * entryisreplace is false.
     */
    private static final String REPLACEMENT_PART = "replacementPart";

    /**
     * Key in the per-group statistics map whose Boolean.TRUE value means at least one row of the
     * group has entryisreplace true; when it is absent the group-level check reports an error.
     */
    private static final String EXISTED_REPLACEMENT_PART = "existedReplacementPart";

    /**
     * Same text as the field key, so the group map entry written during the row loop can be read
     * back by this name.
     */
    private static final String REPLACE_GROUP_REPCLASS = "entrygrouprepclass";

    /**
     * Key set to true in the group map when a row is flagged entryisreplaceplanmm but not
     * entryisreplace.
     */
    private static final String REPLACE_MAINMAT_REPMAT = "isMainNatAndRepMat";

    /**
     * 替代组子分录key
     */
    protected String entryKey;

    /**
     * 高级替代
     */
    protected boolean advanceReplace;

    /**
     * Used only to look up field captions for messages, so it must be set before any row is
     * checked; validate() sets it, and direct callers of doValidateReplacementData must call
     * setBillEntityType first.
     */
    protected MainEntityType billEntityType;

    /**
     * Keyed by replacement group number. initVariable creates it and validateReplacementData
     * clears it before each data entity, so its contents cover one bill at a time; while it is
     * null the combination check is skipped.
     */
    protected Map<String, List<UniqueInfo>> uniqueInfoMap;

    /**
     * 追加校验所需的分录字段
     *
     * @return 需要加载的字段集合
     */
    @Override
    public Set<String> preparePropertys() {
        // Adds to the base set every entry field that the row checks read, so that these values
        // are present on the data entities being validated.
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("entrybyratio");
        fieldKeys.add("entryrepbynum");
        fieldKeys.add("entryisreplace");
        fieldKeys.add("entryreplacestra");
        fieldKeys.add("reppriority");
        fieldKeys.add("entryreplacegroup");
        fieldKeys.add("entryreplaceratio");
        fieldKeys.add("entrymaterialattr");
        fieldKeys.add("entrygrouprepclass");
        fieldKeys.add("entryreplacemethod");
        fieldKeys.add("entrykittingrepclass");
        fieldKeys.add("entryisreplaceplanmm");
        fieldKeys.add("entryvaliddate");
        fieldKeys.add("entryinvaliddate");
        return fieldKeys;
    }

    /**
     * 获取子分录key
     *
     * @return 子分录key
     */
    protected abstract String getEntryKey();

    /**
     * 逐行交给子类进行校验
     *
     * @param entryEntity 当前分录行数据包
     * @param index       当前分录行索引
     */
    protected void onValidate(DynamicObject entryEntity, int index, Consumer<String> consumer) {
    }

    /**
     * 校验替代组基础信息
     *
     * @param replacementGroupNo 替代组编码
     * @param consumer           错误信息消费者
     */
    protected void onValidateReplacementGroup(String replacementGroupNo, Consumer<String> consumer) {
        // Guards callers that skip initVariable, which is the only place shown that creates the
        // map.
        if (uniqueInfoMap == null) {
            return;
        }
        List<UniqueInfo> uniqueInfoList = uniqueInfoMap.get(replacementGroupNo);
        if (uniqueInfoList == null || uniqueInfoList.isEmpty()) {
            return;
        }
        // 不同替代优先级的物料、物料版本、辅助属性组合不能完全相同
        Map<Long, Set<String>> priorityComboMap = new HashMap<>(16);
        for (UniqueInfo info : uniqueInfoList) {
            // Example: material 5, version 7, aux attribute 0 gives the key "5_7_0". Rows with
            // identical ids in one priority collapse into one set element, so repeated rows do not
            // change the comparison.
            String combo = info.getMaterialId() + "_" + info.getVersionId() + "_" + info.getAuxAttrId();
            priorityComboMap.computeIfAbsent(info.getReppriority(), k -> new HashSet<>(8)).add(combo);
        }
        // Compares every pair of priorities once. Two priorities clash only when their sets of
        // combinations are exactly equal. For example, priority 1 with {5_7_0, 6_7_0} and priority
        // 2 with the same two keys clash, while priority 2 with only {5_7_0} does not.
        List<Long> priorities = new ArrayList<>(priorityComboMap.keySet());
        for (int i = 0; i < priorities.size(); i++) {
            for (int j = i + 1; j < priorities.size(); j++) {
                Set<String> set1 = priorityComboMap.get(priorities.get(i));
                Set<String> set2 = priorityComboMap.get(priorities.get(j));
                if (set1.equals(set2)) {
                    consumer.accept(ResManager.loadKDString("{0}分录{1}等于{2}的数据行，不同{3}的{4}、{5}和{6}组合不能完全相同。",
                            "AbstractReplacementSaveValidator_23", "mmc-fmm-business",
                            CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                            replacementGroupNo,
                            CaptionUtils.getFieldCaption(this.billEntityType, "reppriority"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entrymaterial"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryversion"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryauxproperty")));
                    // One message per group is enough, so the method stops at the first equal pair
                    // and does not report further pairs.
                    return;
                }
            }
        }
    }

    @Override
    public void validate() {
        // Must run first: it fixes entryKey, which both the captions and the collection lookup
        // use, and it creates a fresh uniqueInfoMap.
        initVariable();

        setBillEntityType(this.getValidateContext().getBillEntityType());

        // Each data entity is checked on its own, and its errors are attached to that entity
        // through the consumer built in validateReplacementData.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            validateReplacementData(extendedDataEntity);
        }
    }

    /**
     * 设置单据实体类型
     *
     * @param billEntityType 单据实体类型
     */
    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    /**
     * 初始化变量
     */
    public void initVariable() {
        this.entryKey = getEntryKey();
        this.uniqueInfoMap = new HashMap<>(16);
        // Read once per validate() call, so the advanced-replacement branches use the same setting
        // for every row of every bill in this run.
        this.advanceReplace = BomReplaceUtils.isAdvanceReplace();
    }

    /**
     * 校验单据中的替代组数据
     *
     * @param entryEntities 替代组分录数据集合
     * @param consumer      错误消息
     */
    public void doValidateReplacementData(DynamicObjectCollection entryEntities, Consumer<String> consumer) {
        // Holds the name of the entity type that owns the entry collection, or null when the
        // parent is not a DynamicObject; it decides whether rows are skipped below.
        String parentEntityName =null;
        Object obj=entryEntities.getParent();
        if (obj instanceof DynamicObject){
            DynamicObject pObj = (DynamicObject) obj;
            parentEntityName = pObj.getDataEntityType().getName();
        }
        // KEY-替代组，value-相同替代组的行统计数据
        Map<String, Map<String, Object>> replacementGroupMap = new HashMap<>(16);
        // 逐行校验
        int entryEntitiesSize = entryEntities.size();
        for (int i = 0; i < entryEntitiesSize; i++) {
            DynamicObject entryEntity = entryEntities.get(i);
            String replacementGroupNo = entryEntity.getString("entryreplacegroup");
            // Rows with a blank group number, rows rejected by the subclass test, and all rows
            // whose parent entity is named pdm_ecobom take no part in any check. Groups made only
            // of such rows never enter replacementGroupMap, so they get no group-level check
            // either.
            if (StringUtils.isBlank(replacementGroupNo)||!test(entryEntity) || "pdm_ecobom".equals(parentEntityName)) {
                continue;
            }
            // 初始化替代组子分录行数据
            Map<String, Object> itemMap = replacementGroupMap.computeIfAbsent(replacementGroupNo, k -> new HashMap<>(16));
            // Row counter per group, stored under entryKey. The group check needs it to be greater
            // than 1.
            int count = (int) itemMap.computeIfAbsent(entryKey, k -> 0);
            itemMap.put(entryKey, count + 1);
            // Overwritten by each row, so the group map keeps the group class of the last checked
            // row of that group; the group-level main-material check uses this single value.
            itemMap.put(REPLACE_GROUP_REPCLASS, entryEntity.get("entrygrouprepclass"));
            // Each of these sets is created the first time the group is seen, and later rows add
            // to it. A set growing past one element marks the row where a second distinct value
            // first appeared.
            Set<Integer> replacementPartSet = (Set<Integer>) itemMap.computeIfAbsent(REPLACEMENT_PART, k -> new HashSet<>(4));
            Set<Boolean> byRatioSet = (Set<Boolean>) itemMap.computeIfAbsent("entrybyratio", k -> new HashSet<>(4));
            Set<String> replacementMethodSet = (Set<String>) itemMap.computeIfAbsent("entryreplacemethod", k -> new HashSet<>(16));
            Set<String> replacementStrategySet = (Set<String>) itemMap.computeIfAbsent("entryreplacestra", k -> new HashSet<>(16));
            int priority = entryEntity.getInt("reppriority");

            // A TreeMap, so group-level checks visit priorities in ascending numeric order. The
            // priority-order rule for replacement methods depends on that order.
            Map<Integer, PriorityCheckInfo> priorityMap = (Map<Integer, PriorityCheckInfo>) itemMap.computeIfAbsent("reppriority", k -> new TreeMap<>());
            PriorityCheckInfo priorityCheckInfo = priorityMap.computeIfAbsent(priority, k -> new PriorityCheckInfo());

            // 以下校验仅在未失效的数据中有效
            Date validDate = entryEntity.getDate("entryvaliddate");
            Date invalidDate = entryEntity.getDate("entryinvaliddate");
            // A row counts as expired only when its invalid date is set and lies before now. A
            // null invalid date never expires, and a valid date in the future does not exclude the
            // row.
            boolean rowExpired = invalidDate != null && invalidDate.before(new Date());
            // 以下校验无生效失效日期限制
            boolean isReplacementPart = entryEntity.getBoolean("entryisreplace");
            boolean replacementMainMaterial = entryEntity.getBoolean("entryisreplaceplanmm");
            // Recorded regardless of expiry, unlike the cluster checks below.
            if (!isReplacementPart && replacementMainMaterial) {
                itemMap.put(REPLACE_MAINMAT_REPMAT, true);
            }
            // 校验替代件
            if (isReplacementPart) {
                itemMap.put(EXISTED_REPLACEMENT_PART, Boolean.TRUE);
            } else {
                // Rows with entryisreplace false must share one priority. Example: such rows at
                // priorities 1, 1, 2 report an error on the third row only, because add returns
                // true only the first time 2 appears.
                if (replacementPartSet.add(priority) && replacementPartSet.size() > 1) {
                    consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“否”时，“{3}”必须保持一致。",
                            "AbstractReplacementSaveValidator_22", "mmc-fmm-business",
                            CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                            String.valueOf(i + 1),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplace"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")));
                }
            }

            // Group class "A" marks a row for the main-material-kit checks: it sets the cluster's
            // kit flag here and is required below when replacement by quantity is on.
            boolean isMainMaterialKit = "A".equals(entryEntity.getString("entrygrouprepclass"));
            if (!rowExpired) {
                // Only rows still in force join a validity cluster. The cluster returned may have
                // absorbed earlier clusters of the same priority, and their main-material counts
                // and flags come with it.
                DateRangeCluster dateRangeCluster = priorityCheckInfo.getOrCreateDateRangeCluster(validDate, invalidDate);
                if (replacementMainMaterial) {
                    dateRangeCluster.setExistedMainMaterial(true);
                    dateRangeCluster.incrementMainMaterialCount();
                    if (!isReplacementPart) {
                        itemMap.put("entryisreplace", Boolean.TRUE);
                    }
                }
                if (isMainMaterialKit) {
                    dateRangeCluster.setExistedMainMaterialKit(true);
                }
                // The count covers the whole merged cluster, so a bridging row can trigger the
                // report. Example: rows valid 1–5 and 8–12 at the same priority, each flagged
                // entryisreplaceplanmm, sit in separate clusters. A third flagged row valid 4–9
                // merges them, the count becomes 3 and one error is reported on that row. The
                // reported flag stops repeats for later rows.
                if (dateRangeCluster.getMainMaterialCount() > 1 && !dateRangeCluster.isMainMaterialExcessReported()) {
                    dateRangeCluster.setMainMaterialExcessReported(true);
                    consumer.accept(ResManager.loadKDString("{0}分录第{1}行，同一“{2}”、“{3}”和生效区间下，只能存在一个“{4}”行。",
                            "AbstractReplacementSaveValidator_01", "mmc-fmm-business",
                            CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                            String.valueOf(i + 1),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "reppriority"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")));
                }
            }

            String replacementMethod = entryEntity.getString("entryreplacemethod");
            // True only for replacement method "A"; the per-row checks and the group-level
            // priority-order check both use this same test.
            boolean isReplaced = isReplaced(replacementMethod);
            // With advanced replacement on, only rows with entryrepbynum set get the checks below.
            // With it off, the group must use a single replacement method instead.
            if (this.advanceReplace) {
                boolean replacedByQty = entryEntity.getBoolean("entryrepbynum");
                if (replacedByQty) {
                    // 按数量替代时：
                    // 1.替代方式等于“替代”
                    if (isReplaced) {
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，只有“{2}”等于“取代”时，“{3}”才允许等于“是”。",
                                "AbstractReplacementSaveValidator_03", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                String.valueOf(i + 1),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")));
                    }
                    // 2.替代组类别等于“主料配套”
                    if (!isMainMaterialKit) {
                        // The "A" group-class requirement and the entryisreplaceplanmm requirement
                        // exclude each other, so a row reports at most one of these two messages.
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“是”时，“{3}”必须等于“主料配套”。",
                                "AbstractReplacementSaveValidator_12", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                String.valueOf(i + 1),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entrygrouprepclass")));
                    } else {
                        // 3.是否替代主料批次需要等于“是”
                        if (!replacementMainMaterial) {
                            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，只有“{2}”等于“主料配套”且“{3}”等于“否”时，“{4}”才允许等于“是”。",
                                    "AbstractReplacementSaveValidator_13", "mmc-fmm-business",
                                    CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                    String.valueOf(i + 1),
                                    CaptionUtils.getFieldCaption(this.billEntityType, "entrygrouprepclass"),
                                    CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm"),
                                    CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")));
                        }
                    }
                    // 4.物料属性不能等于“虚拟件”
                    if ("10020".equals(entryEntity.getString("entrymaterialattr"))) {
                        // This check is separate from the group-class checks, so a row can report
                        // it together with them.
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“虚拟件”时，“{3}”不允许等于“是”。",
                                "AbstractReplacementSaveValidator_20", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                String.valueOf(i + 1),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entrymaterialattr"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")));
                    }
                }
            } else {
                // 非高级替代时，组内替代方式需相同
                if (replacementMethodSet.add(replacementMethod) && replacementMethodSet.size() > 1) {
                    // Reported on the row whose method is the second distinct value in the group,
                    // and again on any row bringing a further new value.
                    consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”在同一“{3}”下不一致。",
                            "AbstractReplacementSaveValidator_05", "mmc-fmm-business",
                            CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                            String.valueOf(i + 1),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")));
                }
            }
            boolean byRatio = entryEntity.getBoolean("entrybyratio");
            BigDecimal replacementRatio = entryEntity.getBigDecimal("entryreplaceratio");
            // Compared with compareTo, so 0 and 0.00 both pass; any positive ratio requires
            // entrybyratio to be true.
            if (replacementRatio.compareTo(BigDecimal.ZERO) > 0 && !byRatio) {
                consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“否”时，“{3}”必须小于等于0。",
                        "AbstractReplacementSaveValidator_11", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                        String.valueOf(i + 1),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entrybyratio"),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplaceratio")));
            }

            String replacementStrategy = entryEntity.getString("entryreplacestra");
            // Rows with a blank strategy skip the strategy, ratio-permission and kitting checks.
            // Their entrybyratio value is then not added to the group's byRatioSet.
            if (StringUtils.isNotBlank(replacementStrategy)) {
                // 组内替代策略需相同
                if (replacementStrategySet.add(replacementStrategy) && replacementStrategySet.size() > 1) {
                    consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”在同一“{3}”下不一致。",
                            "AbstractReplacementSaveValidator_05", "mmc-fmm-business",
                            CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                            String.valueOf(i + 1),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra"),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")));
                }

                // The by-ratio permission and the ratio sum only apply when the strategy is "1002"
                // and the method passes isReplaced. Any other row with entrybyratio true is
                // reported.
                boolean isHybridReplacement = "1002".equals(replacementStrategy);
                if (isHybridReplacement && isReplaced) {
                    // 添加优先级汇总
                    if (byRatio) {
                        // Overwrites the priority's ratio, so when several qualifying rows share a
                        // priority the last one's ratio is the one summed at group level.
                        priorityCheckInfo.setReplacementRatio(replacementRatio);
                    }
                    // 同一替代组，按比例替代需要等于同一个值
                    byRatioSet.add(byRatio);
                } else {
                    // The group-level rule needs byRatioSet to hold a single value, so rows
                    // outside this branch are kept out of it.
                    if (byRatio) {
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，只有“{2}”等于“混用替代”且“{3}”等于“替代”时，“{4}”才允许等于“是”。",
                                "AbstractReplacementSaveValidator_06", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                String.valueOf(i + 1),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entrybyratio")));
                    }
                }
                // 若开启高级替代，则“配套替代类别”必须在替代策略为“混用替代”的时候可编辑，否则为“无”
                if (this.advanceReplace && !isHybridReplacement) {
                    // Applies only with advanced replacement on and a non-blank strategy other
                    // than "1002".
                    String kitReplacementCategory = entryEntity.getString("entrykittingrepclass");
                    if ("B".equals(kitReplacementCategory)) {
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“标杆齐套”时，“{3}”必须等于“混用替代”。",
                                "AbstractReplacementSaveValidator_14", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                String.valueOf(i + 1),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entrykittingrepclass"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra")));
                    }
                    // Any value other than "A" is reported here, so a row with "B" gets both this
                    // message and the one above.
                    if (!"A".equals(kitReplacementCategory)) {
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”不等于“混用替代”时，“{3}”必须等于“无齐套”。",
                                "AbstractReplacementSaveValidator_15", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                String.valueOf(i + 1),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entrykittingrepclass")));
                    }
                }
            }

            // 校验同一优先级下按比例替代、替代比例、替代方式、替代组类别、配套替代类别是否重复
            checkForDuplicates(entryEntity, priorityCheckInfo, i, consumer);

            // 子类需要校验的逐行项：
            onValidate(entryEntity, i, consumer);
        }

        // 替代组校验
        validateReplacementGroupData(replacementGroupMap, consumer);
    }

    /**
     * 具体的子类实现是否过滤校验
     *
     * @param entryEntity 当前分录行数据包
     * @return true:参与校验
     */
    protected boolean test(DynamicObject entryEntity) {
        return true;
    }

    // 逐条校验
    private void validateReplacementData(ExtendedDataEntity extendedDataEntity) {
        this.uniqueInfoMap.clear();
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(this.entryKey);
        doValidateReplacementData(entryEntities, errorMsg -> this.addErrorMessage(extendedDataEntity, errorMsg));
    }

    /**
     * 校验替代组分录行中同一替代优先级的行中的按比例替代、替代比例、替代方式、替代组类别、配套替代类别是否相同
     *
     * @param entryEntity        当前替代组的替代项
     * @param priorityCheckInfo  替代优先级重复项校验信息
     * @param entryRowIndex      当前替代项的行索引
     * @param consumer           错误信息消费者
     */
    private void checkForDuplicates(DynamicObject entryEntity, PriorityCheckInfo priorityCheckInfo, int entryRowIndex, Consumer<String> consumer) {
        // The sets live on the row's priority entry, so values are only compared between rows of
        // the same group and priority. Each field is reported on the row where its second distinct
        // value first appears.
        for (String key : VALIDATE_DUPLICATE_KEYS) {
            Object value = entryEntity.get(key);
            Set<Object> duplicateSet = priorityCheckInfo.getDuplicateSet(key);
            // 校验按比例替代、替代比例、替代方式、替代组类别、配套替代类别是否相同
            if (priorityCheckInfo.addValue(duplicateSet, value) && duplicateSet.size() > 1) {
                consumer.accept(ResManager.loadKDString("{0}分录第{1}行，同一“{2}”和“{3}”下，只能存在一种“{4}”行。", "AbstractReplacementSaveValidator_02", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                        String.valueOf(entryRowIndex+1),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                        CaptionUtils.getFieldCaption(this.billEntityType, "reppriority"),
                        CaptionUtils.getFieldCaption(this.billEntityType, key)));
            }
        }
    }

    private boolean isReplaced(String replacementMethod) {
        return "A".equals(replacementMethod);
    }

    private void validateReplacementGroupData(Map<String, Map<String, Object>> replacementGroupMap, Consumer<String> consumer) {
        // The label lets the priority-order check leave its nested loops and move on to the next
        // group after one report.
        groupLoop:
        for (Map.Entry<String, Map<String, Object>> entry : replacementGroupMap.entrySet()) {
            String replacementGroupNo = entry.getKey();
            Map<String, Object> itemMap = entry.getValue();

            // Runs for every group that had at least one checked row, before the map-based checks.
            onValidateReplacementGroup(replacementGroupNo, consumer);

            // 统计分录行数
            Integer count = ConvertUtils.toInteger(itemMap.get(this.entryKey));
            // A group with a single checked row fails; rows skipped by test or by a blank group
            // number do not count.
            if (count <= 1) {
                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行，相同“{1}”的行数必须大于1。",
                        "AbstractReplacementSaveValidator_07", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                        replacementGroupNo));
            }

            // 存在替代料
            if (!ConvertUtils.toBoolean(itemMap.get(EXISTED_REPLACEMENT_PART))) {
                // The flag is present only when some checked row of the group had entryisreplace
                // true.
                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行，必须至少有一行“{3}”等于“是”。",
                        "AbstractReplacementSaveValidator_08", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                        replacementGroupNo,
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplace")));
            }

            // 同一替代组，按比例替代需保持一致
            Set<Boolean> byRatioSet = (Set<Boolean>) itemMap.get("entrybyratio");
            // byRatioSet only holds values from rows that passed the strategy "1002" and
            // isReplaced test, so mixed values among those rows alone trigger this.
            if (byRatioSet != null && byRatioSet.size() > 1) {
                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行，“{3}”等于“混用替代”且“{4}”等于“替代”时，“{5}”必须保持一致。",
                        "AbstractReplacementSaveValidator_21", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                        replacementGroupNo,
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra"),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod"),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entrybyratio")));
            }

            // Takes the last row's group class. An empty string is used when none was stored, so
            // the B/C exemption below does not apply then.
            String entrygrouprepclass = itemMap.get(REPLACE_GROUP_REPCLASS) == null ? "" : String.valueOf(itemMap.get(REPLACE_GROUP_REPCLASS));

            TreeMap<Integer, PriorityCheckInfo> priorityMap = (TreeMap<Integer, PriorityCheckInfo>) itemMap.get("reppriority");
            if (priorityMap == null || priorityMap.isEmpty()) {
                return;
            }
            // Stays null when no priority recorded a ratio, which turns off the sum-to-100 rule
            // for the group.
            BigDecimal aggregatedReplacementRatio = null;
            for (Map.Entry<Integer, PriorityCheckInfo> priorityEntry : priorityMap.entrySet()) {
                PriorityCheckInfo priorityCheckInfo = priorityEntry.getValue();

                // 汇总各优先级的替代比例
                BigDecimal replacementRatio = priorityCheckInfo.getReplacementRatio();
                // Example: priority 1 ratio 60 and priority 2 ratio 40 sum to 100 and pass, while
                // 60 and 50 sum to 110 and fail. Priorities without a ratio add nothing.
                if (replacementRatio != null) {
                    if (aggregatedReplacementRatio == null) {
                        aggregatedReplacementRatio = replacementRatio;
                    } else {
                        aggregatedReplacementRatio = aggregatedReplacementRatio.add(replacementRatio);
                    }
                }

                // 同一替代组、同一优先级、同一生效区间，需要存在主料
                List<DateRangeCluster> dateRangeClusters = priorityCheckInfo.getDateRangeClusters();
                for (DateRangeCluster cluster : dateRangeClusters) {
                    // Each overlapping-validity cluster of non-expired rows needs a row with
                    // entryisreplaceplanmm. Groups whose last row has class "B" or "C" are exempt.
                    if (!cluster.isExistedMainMaterial() && !"B".equals(entrygrouprepclass) && !"C".equals(entrygrouprepclass)) {
                        consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”和“{3}等于{4}”和生效区间的数据行，必须至少有一行“{5}”等于“是”。",
                                "AbstractReplacementSaveValidator_98", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                                replacementGroupNo,
                                CaptionUtils.getFieldCaption(this.billEntityType, "reppriority"),
                                Integer.toString(priorityEntry.getKey()),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")));
                    }
                    // 若存在主料配套，则需存在一行主料
                    if (cluster.isExistedMainMaterialKit() && !cluster.isExistedMainMaterial()) {
                        // Kit flag comes from any row of class "A" in the cluster, including
                        // clusters merged into it. It is reported in addition to the message above
                        // when both apply.
                        consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”和“{3}等于{4}”和生效区间的数据行，如果存在“{5}等于主料配套”的数据行，则必须存在一个“{6}”行。",
                                "AbstractReplacementSaveValidator_17", "mmc-fmm-business",
                                CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                                replacementGroupNo,
                                CaptionUtils.getFieldCaption(this.billEntityType, "reppriority"),
                                Integer.toString(priorityEntry.getKey()),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entrygrouprepclass"),
                                CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")));
                    }
                }
            }
            // 若存在替代比例则替代求和为100
            if (aggregatedReplacementRatio != null && aggregatedReplacementRatio.compareTo(new BigDecimal("100")) != 0) {
                // compareTo ignores scale, so 100.00 equals 100.
                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行，“{3}”之和不等于100。",
                        "AbstractReplacementSaveValidator_19", "mmc-fmm-business",
                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                        replacementGroupNo,
                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplaceratio")));
            }

            // 若开启高级替代，则同一替代组至少存在两个不同的替代优先级，
            // 且高优先级的替代方式为替代时，低优先级的替代方式也必须为替代
            if (this.advanceReplace) {
                // 至少存在两个不同的替代优先级
                if (priorityMap.size() == 1) {
                    // Counts distinct priority values among checked rows of any expiry, since
                    // every row registers its priority before the expiry test.
                    consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行必须存在至少两个不同“{3}”的数据行。",
                            "AbstractReplacementSaveValidator_16", "mmc-fmm-business",
                            CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                            CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                            replacementGroupNo,
                            CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")));
                }
                // 高优先级为替代时，低优先级也必须为替代
                boolean firstReplacementFound = false;
                // Set once any visited priority, in ascending order, holds method "A". Later, a
                // non-"A" method in a larger priority number is the violation.
                boolean existedReplacement = false;
                for (Map.Entry<Integer, PriorityCheckInfo> priorityEntry : priorityMap.entrySet()) {
                    PriorityCheckInfo priorityCheckInfo = priorityEntry.getValue();
                    // Example: priority 1 with {A} and priority 2 with {B} report an error;
                    // priority 1 with {B} and priority 2 with {A} do not. Values within one
                    // priority come from a HashSet, so their visiting order is not fixed.
                    for (Object replacementMethodObj : priorityCheckInfo.getDuplicateSet("entryreplacemethod")) {
                        if (isReplaced(String.valueOf(replacementMethodObj))) {
                            existedReplacement = true;
                            if (!firstReplacementFound) {
                                firstReplacementFound = true;
                                // The first "A" found ends the scan of its own priority's values,
                                // so any other value in that same priority is not checked here.
                                break;
                            }
                        } else {
                            if (existedReplacement) {
                                String fieldCaption = CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod");
                                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行存在高优先级的“{3}”等于“替代”时，低优先级的“{4}”不等于“替代”。",
                                        "AbstractReplacementSaveValidator_10", "mmc-fmm-business",
                                        CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey),
                                        CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup"),
                                        replacementGroupNo,
                                        fieldCaption,
                                        fieldCaption));
                                // One report per group; the remaining priorities of this group are
                                // not examined.
                                continue groupLoop;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 替代唯一校验信息
     */
    protected static class UniqueInfo {

        /**
         * Identity of a row for the combination check: material, aux attribute, version and
         * priority. The dates carry extra data but take no part in equality.
         */
        private final long materialId;

        private final long auxAttrId;

        private final long versionId;

        private final long reppriority;

        // 生效日期
        private Date validDate;

        // 失效日期
        private Date invalidDate;

        /**
         * 构造器
         *
         * @param materialId  物料ID
         * @param auxAttrId   辅助属性ID
         * @param versionId   版本ID
         */
        public UniqueInfo(long materialId, long auxAttrId, long versionId) {
            // Delegates with priority 0, so instances built this way all fall under priority 0
            // when onValidateReplacementGroup groups them.
            this(materialId, auxAttrId, versionId, 0);
        }

        /**
         * 构造器
         *
         * @param materialId  物料ID
         * @param auxAttrId   辅助属性ID
         * @param versionId   版本ID
         * @param reppriority 替代优先级
         */
        public UniqueInfo(long materialId, long auxAttrId, long versionId, long reppriority) {
            this.materialId = materialId;
            this.auxAttrId = auxAttrId;
            this.versionId = versionId;
            this.reppriority = reppriority;
        }

        public long getMaterialId() {
            return materialId;
        }

        public long getAuxAttrId() {
            return auxAttrId;
        }

        public long getVersionId() {
            return versionId;
        }

        public long getReppriority() {
            return reppriority;
        }

        public Date getValidDate() {
            return validDate;
        }

        public void setValidDate(Date validDate) {
            this.validDate = validDate;
        }

        public Date getInvalidDate() {
            return invalidDate;
        }

        public void setInvalidDate(Date invalidDate) {
            this.invalidDate = invalidDate;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UniqueInfo that = (UniqueInfo) o;
            // Dates are left out, so two rows differing only in validity compare equal and share a
            // hash code, consistent with hashCode below.
            return materialId == that.materialId && auxAttrId == that.auxAttrId && versionId == that.versionId && reppriority == that.reppriority;
        }

        @Override
        public int hashCode() {
            return Objects.hash(materialId, auxAttrId, versionId, reppriority);
        }
    }

    /**
     * 替代优先级重复项信息
     */
    private static class PriorityCheckInfo {

        /**
         * 替代比例
         */
        private BigDecimal replacementRatio;

        /**
         * KEY-校验字段，value-重复项
         */
        private final Map<String, Set<Object>> duplicatesMap = new HashMap<>(16);

        /**
         * 同一替代优先级中，有效期重叠的行组成的分组
         */
        private final List<DateRangeCluster> dateRangeClusters = new ArrayList<>(4);

        public BigDecimal getReplacementRatio() {
            return this.replacementRatio;
        }

        public void setReplacementRatio(BigDecimal replacementRatio) {
            this.replacementRatio = replacementRatio;
        }

        /**
         * 获取重复项校验集合
         *
         * @param key 校验字段key
         * @return 重复项校验集合
         */
        public Set<Object> getDuplicateSet(String key) {
            // Creates the set on first request, so a caller reading a field never checked gets an
            // empty set rather than null.
            return duplicatesMap.computeIfAbsent(key, k -> new HashSet<>(4));
        }

        /**
         * 向集合中添加校验值
         *
         * @param duplicateSet 当前重复项校验集合
         * @param value        校验值
         * @return true:校验值在重复项校验集合中不存在，false:校验值在重复项校验集合中存在
         */
        public boolean addValue(Set<Object> duplicateSet, Object value) {
            // stripTrailingZeros makes 1.50 and 1.5 the same value in the set, so ratios differing
            // only in scale are not reported as different.
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros();
            }
            return duplicateSet.add(value);
        }

        /**
         * 获取或创建时间范围簇：
         * <pre>
         * 同一替代优先级中，有效期重叠的行组成的分组
         *
         * case1: 当新时间范围和某些存在的分组重叠时，将存在重叠的所有的分组以及新时间范围合并成一个分组
         * case2：当新时间范围不和任何分组重叠时，新建一个分组
         * </pre>
         *
         * @param validDate   生效日期
         * @param invalidDate 失效日期
         * @return 时间范围簇
         */
        public DateRangeCluster getOrCreateDateRangeCluster(Date validDate, Date invalidDate) {
            // Example: clusters 1–5 and 8–12 exist and a row valid 4–9 arrives. The first cluster
            // overlaps and is widened to 1–9. The second also overlaps the row's own range, so it
            // is folded in with its counts and flags, giving 1–12, and removed from the list.
            DateRangeCluster mergedCluster = null;
            Iterator<DateRangeCluster> iterator = dateRangeClusters.iterator();
            while (iterator.hasNext()) {
                DateRangeCluster cluster = iterator.next();
                // Overlap is tested against the incoming row's range, not the widened first
                // cluster, so a cluster touching only the widened part stays separate.
                if (isDateRangeOverlap(cluster.getValidDate(), cluster.getInvalidDate(), validDate, invalidDate)) {
                    if (mergedCluster == null) {
                        mergedCluster = cluster;
                        mergedCluster.merge(validDate, invalidDate);
                    } else {
                        mergedCluster.merge(cluster.getValidDate(), cluster.getInvalidDate());
                        mergedCluster.mergeMainMaterialState(cluster);
                        // Removal goes through the iterator so the list can shrink while it is
                        // being walked.
                        iterator.remove();
                    }
                }
            }
            // No existing cluster overlapped, so the row starts a new cluster holding only its own
            // range and no counts.
            if (mergedCluster == null) {
                mergedCluster = new DateRangeCluster(validDate, invalidDate);
                dateRangeClusters.add(mergedCluster);
            }
            return mergedCluster;
        }

        /**
         * 获取所有的时间范围簇
         *
         * @return 时间范围簇
         */
        public List<DateRangeCluster> getDateRangeClusters() {
            return this.dateRangeClusters;
        }

        /**
         * Bounds are inclusive: 10–20 and 20–30 overlap because 10 <= 30 and 20 >= 20. A missing
         * start is read as the current time and a missing end as Long.MAX_VALUE, so an open-ended
         * row overlaps every later range.
         */
        private boolean isDateRangeOverlap(Date s1, Date e1, Date s2, Date e2) {
            long start1 = s1 != null ? s1.getTime() : System.currentTimeMillis();
            long end1 = e1 != null ? e1.getTime() : Long.MAX_VALUE;
            long start2 = s2 != null ? s2.getTime() : System.currentTimeMillis();
            long end2 = e2 != null ? e2.getTime() : Long.MAX_VALUE;
            return start1 <= end2 && end1 >= start2;
        }
    }

    /**
     * 时间范围簇
     */
    private static class DateRangeCluster {

        /**
         * 生效日期
         */
        private Date validDate;

        /**
         * 失效日期
         */
        private Date invalidDate;

        /**
         * 替代主料批次的行数
         */
        private int mainMaterialCount;

        /**
         * 是否存在主料
         */
        private boolean existedMainMaterial;

        /**
         * 是否存在主料配套
         */
        private boolean existedMainMaterialKit;

        /**
         * 主料行超过1行只报一次错，避免多主料分录导致重复报错
         */
        private boolean mainMaterialExcessReported;

        /**
         * 构造器
         *
         * @param validDate   生效日期
         * @param invalidDate 失效日期
         */
        public DateRangeCluster(Date validDate, Date invalidDate) {
            // Counts and flags start at zero or false; the caller sets them after creation.
            this.validDate = validDate;
            this.invalidDate = invalidDate;
        }

        /**
         * 合并时间范围
         *
         * @param validDate   生效日期
         * @param invalidDate 失效日期
         */
        public void merge(Date validDate, Date invalidDate) {
            // A null bound on either side stays null after merging, so an open side absorbs the
            // other range's bound on that side.
            this.validDate = minDate(this.validDate, validDate);
            this.invalidDate = maxDate(this.invalidDate, invalidDate);
        }

        /**
         * 合并是否替代主料批次和是否存在主料配套状态
         *
         * @param other 时间范围簇
         */
        public void mergeMainMaterialState(DateRangeCluster other) {
            // Adds the counts and ORs the flags, so a merged cluster keeps a main material, a kit
            // row, or an already-reported excess from either side.
            this.mainMaterialCount += other.mainMaterialCount;
            this.existedMainMaterial |= other.existedMainMaterial;
            this.existedMainMaterialKit |= other.existedMainMaterialKit;
            this.mainMaterialExcessReported |= other.mainMaterialExcessReported;
        }

        public Date getValidDate() {
            return validDate;
        }

        public Date getInvalidDate() {
            return invalidDate;
        }

        public int getMainMaterialCount() {
            return mainMaterialCount;
        }

        public void incrementMainMaterialCount() {
            this.mainMaterialCount++;
        }

        public boolean isExistedMainMaterial() {
            return existedMainMaterial;
        }

        public void setExistedMainMaterial(boolean existedMainMaterial) {
            this.existedMainMaterial = existedMainMaterial;
        }

        public boolean isExistedMainMaterialKit() {
            return existedMainMaterialKit;
        }

        public void setExistedMainMaterialKit(boolean existedMainMaterialKit) {
            this.existedMainMaterialKit = existedMainMaterialKit;
        }

        public boolean isMainMaterialExcessReported() {
            return this.mainMaterialExcessReported;
        }

        public void setMainMaterialExcessReported(boolean mainMaterialExcessReported) {
            this.mainMaterialExcessReported = mainMaterialExcessReported;
        }

        /**
         * Null here means an open start. Returning null keeps the merged cluster open at the
         * start, and the overlap test then reads that start as the current time.
         */
        private Date minDate(Date d1, Date d2) {
            if (d1 == null || d2 == null) {
                return null;
            }
            return d1.before(d2) ? d1 : d2;
        }

        /**
         * Null means no invalid date. Returning null keeps the merged cluster open-ended, which
         * the overlap test reads as Long.MAX_VALUE.
         */
        private Date maxDate(Date d1, Date d2) {
            if (d1 == null || d2 == null) {
                return null;
            }
            return d1.after(d2) ? d1 : d2;
        }
    }
}
