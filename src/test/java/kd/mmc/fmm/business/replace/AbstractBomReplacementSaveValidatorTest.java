/*
 * Runs the BOM replacement validator as the host platform joins it: a validate context and bills
 * from the stand-in in stubs/, the project's real helpers, and the messages read back per bill.
 */
package kd.mmc.fmm.business.replace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.mmc.fmm.business.bom.BomReplaceUtils;

/**
 * Exercises the BOM replacement validator two ways: through the full save sequence (validate
 * context, field request, bills, validate, messages read back per bill), and through
 * doValidateReplacementData with a message consumer. The entity types carry short English captions
 * so that each expected message can be written out in full, because CaptionUtils puts a field's
 * caption into the text. Advanced replacement is switched by the fmm.advanceReplace system
 * property, which BomReplaceUtils reads on every call; the one test that sets it clears it again
 * in a finally block.
 */
public class AbstractBomReplacementSaveValidatorTest {

    private static final MainEntityType BOM_TYPE = entityType("pdm_mftbom");

    /**
     * Has the same captions as BOM_TYPE and differs only in its name, which the ECO test shows is
     * enough to change the requested fields and what the save path checks.
     */
    private static final MainEntityType ECO_BOM_TYPE = entityType("pdm_ecobom");

    /**
     * The %d is the 1-based position of the later of the clashing rows (the third row of a bill is
     * reported as 3), and the %s is the group number.
     */
    private static final String DUPLICATE = "Entry分录第%d行，“Group等于%s”时，“Material”、“Aux”、“Version”和“Priority”在生效期间内存在重复行。";

    /**
     * A key with no caption here would show up in messages as the key itself, since CaptionUtils
     * falls back to the key for a blank caption.
     */
    private static MainEntityType entityType(String name) {
        Map<String, String> captions = new HashMap<>(16);
        captions.put("entry", "Entry");
        captions.put("entryreplacegroup", "Group");
        captions.put("reppriority", "Priority");
        captions.put("entrymaterial", "Material");
        captions.put("entryauxproperty", "Aux");
        captions.put("entryversion", "Version");
        captions.put("entrytype", "Type");
        captions.put("entryisreplace", "Replacement");
        captions.put("entryisreplaceplanmm", "Main");
        captions.put("entryreplacemethod", "Method");
        captions.put("entryreplaceratio", "Ratio");
        captions.put("entrygrouprepclass", "Class");
        captions.put("entryrepbynum", "ByQty");
        captions.put("entrymaterialattr", "Attr");
        captions.put("entrymode", "Mode");
        return new MainEntityType(name, captions);
    }

    /**
     * A row of the group at the priority; a main-material row unless it is a replacement one.
     */
    private static DynamicObject row(String group, long materialId, int priority, boolean replacement, boolean mainMaterial) {
        // Aux property, version, type, method and dates are left unset, so they read as null, 0 or
        // false; rows built here differ only in the fields set below.
        DynamicObject row = new DynamicObject();
        row.set("entryreplacegroup", group);
        row.set("entrymaterialid_id", materialId);
        row.set("reppriority", priority);
        row.set("entryisreplace", replacement);
        row.set("entryisreplaceplanmm", mainMaterial);
        return row;
    }

    /**
     * Hands back the same row so that calls can be nested to set several fields at once.
     */
    private static DynamicObject with(DynamicObject row, String key, Object value) {
        row.set(key, value);
        return row;
    }

    /**
     * The row, valid from the first day to the second (yyyy-mm-dd).
     */
    private static DynamicObject valid(DynamicObject row, String validDate, String invalidDate) {
        // java.sql.Date is a java.util.Date, so getDate can read it back; valueOf throws
        // IllegalArgumentException on text that is not in yyyy-mm-dd form.
        row.set("entryvaliddate", java.sql.Date.valueOf(validDate));
        row.set("entryinvaliddate", java.sql.Date.valueOf(invalidDate));
        return row;
    }

    private static DynamicObject bill(MainEntityType type, DynamicObject... rows) {
        DynamicObject bill = new DynamicObject(type);
        // The collection is created on first access with the bill as its parent, which is how rows
        // in a saved bill differ from those in a collection made on its own.
        bill.getDynamicObjectCollection("entry").addAll(Arrays.asList(rows));
        return bill;
    }

    /**
     * The host's part of a save: context, field request, bills, validate, messages per bill.
     */
    private static List<List<String>> save(MainEntityType type, DynamicObject... bills) {
        AbstractBomReplacementSaveValidator validator = new AbstractBomReplacementSaveValidator();
        // The context has to be set before the fields are requested, because the field set depends
        // on the bill type (the ECO type adds entrymode).
        validator.setValidateContext(new ValidateContext(type));
        validator.preparePropertys();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        // Every bill goes into one array so that a single validate() call covers them all, and
        // messages are kept per bill rather than per call.
        validator.setDataEntities(dataEntities);
        validator.validate();
        List<List<String>> messages = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A bill with no messages gets an empty list, so a clean bill compares equal to
            // Collections.emptyList().
            messages.add(validator.getErrorMessages(dataEntity));
        }
        return messages;
    }

    private static List<String> save(DynamicObject... rows) {
        return save(BOM_TYPE, bill(BOM_TYPE, rows)).get(0);
    }

    /**
     * A fresh array on each call, because rows are mutable and get added to whichever bill is
     * built from them; the test expects no messages from these rows in either mode.
     */
    private static DynamicObject[] cleanRows() {
        return new DynamicObject[]{row("G1", 1, 1, false, true), row("G1", 2, 2, true, true)};
    }

    @Test
    public void standardSaveReportsEachBrokenRuleOnItsOwnBill() {
        // Row 3 repeats row 2's group, material and priority; row 4 is type "B" with a group; G2
        // has only one row; row 5's group is whitespace and is expected to produce no message.
        DynamicObject broken = bill(BOM_TYPE,
                row("G1", 1, 1, false, true),
                row("G1", 2, 2, true, true),
                row("G1", 2, 2, true, false),
                with(row("G2", 3, 1, true, true), "entrytype", "B"),
                with(row(" ", 4, 1, true, true), "entrytype", "B"));

        // The clean bill comes first, so the test also shows that the broken bill's messages do
        // not spill onto it.
        List<List<String>> messages = save(BOM_TYPE, bill(BOM_TYPE, cleanRows()), broken);

        assertEquals(Collections.emptyList(), messages.get(0));
        assertEquals(Arrays.asList(
                String.format(DUPLICATE, 3, "G1"),
                "Entry分录第4行，“Type”等于“选项类”时，不允许进行替代（“Group”不允许有值）。",
                "Entry分录“Group等于G2”的数据行，相同“Group”的行数必须大于1。"), messages.get(1));
    }

    @Test
    public void advancedReplacementSwitchesTheMethodRules() {
        DynamicObject[] rows = {
                with(row("G1", 1, 1, false, true), "entryreplacemethod", "A"),
                with(with(with(row("G1", 2, 2, true, true), "entryreplacemethod", "B"), "entryrepbynum", true), "entrymaterialattr", "10020"),
                // Inserted out of order: priority 1 holds "B" and priority 2 "A", which is allowed.
                with(row("G2", 3, 2, true, true), "entryreplacemethod", "A"),
                with(row("G2", 4, 1, false, true), "entryreplacemethod", "B")};
        String methodDiffers = "Entry分录第%d行，“Method”在同一“Group”下不一致。";
        // In standard mode each group whose method differs is reported once, at its later row by
        // position: row 2 for G1 and row 4 for G2.
        assertEquals(Arrays.asList(String.format(methodDiffers, 2), String.format(methodDiffers, 4)), save(rows));

        // The property is read on every call, so the next save on the same rows already runs in
        // advanced mode.
        System.setProperty(BomReplaceUtils.ADVANCE_REPLACE_PROPERTY, "true");
        try {
            // In advanced mode the method-differs rule is dropped. G1, which has "A" at priority 1
            // and "B" at priority 2, is reported; G2, with "B" at priority 1, is not.
            assertEquals(Arrays.asList(
                    "Entry分录第2行，“ByQty”等于“是”时，“Class”必须等于“主料配套”。",
                    "Entry分录第2行，“Attr”等于“虚拟件”时，“ByQty”不允许等于“是”。",
                    "Entry分录“Group等于G1”的数据行存在高优先级的“Method”等于“替代”时，低优先级的“Method”不等于“替代”。"),
                    save(rows));
            assertEquals(Collections.emptyList(), save(cleanRows()));
        } finally {
            // Cleared even when an assertion fails, so that later tests in the same JVM run in
            // standard mode.
            System.clearProperty(BomReplaceUtils.ADVANCE_REPLACE_PROPERTY);
        }
    }

    @Test
    public void ecoBomRowsAreCheckedOnlyInADetachedCollection() {
        AbstractBomReplacementSaveValidator validator = new AbstractBomReplacementSaveValidator();
        validator.setValidateContext(new ValidateContext(BOM_TYPE));
        assertFalse(validator.preparePropertys().contains("entrymode"));
        validator.setValidateContext(new ValidateContext(ECO_BOM_TYPE));
        assertTrue(validator.preparePropertys().contains("entrymode"));

        // Made with no parent, unlike a bill's own entry collection.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Arrays.asList(
                with(row("G1", 1, 1, false, true), "entrymode", "A"),
                with(row("G1", 2, 2, true, true), "entrymode", "C"),
                with(row("G1", 3, 2, true, false), "entrymode", "B"),
                row("G1", 4, 2, true, false)));
        List<String> messages = new ArrayList<>();
        // Since validate() is not called here, the test prepares the validator itself and sets the
        // bill type before the direct check.
        validator.initVariable();
        validator.setBillEntityType(ECO_BOM_TYPE);
        validator.doValidateReplacementData(entries, messages::add);
        String modeMessage = "Entry分录第%d行，“Mode”不等于“新增”或者“变更后”时，不允许进行替代（“Group”不允许有值）。";
        // Rows with modes "A" and "C" pass; rows 3 ("B") and 4 (mode unset) are each reported.
        assertEquals(Arrays.asList(String.format(modeMessage, 3), String.format(modeMessage, 4)), messages);

        // On the save path an ECO bill's own rows take no part, broken as they are.
        DynamicObject ecoBill = bill(ECO_BOM_TYPE, with(row("G1", 1, 1, false, false), "entrytype", "B"));
        // The single row has type "B" and a group, which on a BOM bill would be reported, but the
        // save of an ECO bill returns no message.
        assertEquals(Collections.singletonList(Collections.emptyList()), save(ECO_BOM_TYPE, ecoBill));
    }

    @Test
    public void directCheckHandsEachMessageToTheConsumer() {
        AbstractBomReplacementSaveValidator validator = new AbstractBomReplacementSaveValidator();
        // Messages go to the consumer in the order they are found, and the same list collects the
        // messages from both calls below.
        validator.initVariable();
        validator.setBillEntityType(BOM_TYPE);
        List<String> messages = new ArrayList<>();
        validator.doValidateReplacementData(bill(BOM_TYPE, cleanRows()).getDynamicObjectCollection("entry"), messages::add);
        assertEquals(Collections.emptyList(), messages);

        validator.doValidateReplacementData(bill(BOM_TYPE, row("G3", 1, 1, false, true),
                row("G3", 2, 2, false, true)).getDynamicObjectCollection("entry"), messages::add);
        // Both G3 rows are non-replacement rows at different priorities and the group has no
        // replacement row, which gives one message for each rule.
        assertEquals(Arrays.asList(
                "Entry分录第2行，“Replacement”等于“否”时，“Priority”必须保持一致。",
                "Entry分录“Group等于G3”的数据行，必须至少有一行“Replacement”等于“是”。"), messages);
    }

    @Test
    public void bridgingRowMergesValidityWindowsIntoOneMainMaterialExcess() {
        DynamicObject early = valid(row("G1", 1, 1, true, true), "2100-01-01", "2100-01-05");
        DynamicObject late = valid(row("G1", 2, 1, true, true), "2100-01-08", "2100-01-12");
        // Windows covering days 1–5 and 8–12 of the same month leave a two-day gap, so two
        // main-material rows at priority 1 are allowed.
        assertEquals(Collections.emptyList(), save(early, late));

        // Not a main-material row itself: the excess comes from the two windows it joins.
        DynamicObject bridge = valid(row("G1", 3, 1, true, false), "2100-01-04", "2100-01-09");
        DynamicObject inside = valid(row("G1", 4, 1, true, true), "2100-01-02", "2100-01-03");
        // The bridge (days 4–9) overlaps both windows and joins them into one span covering days
        // 1–12, which then holds the early, late and inside rows; the single message is placed at
        // the bridge's row.
        assertEquals(Collections.singletonList("Entry分录第3行，同一“Group”、“Priority”和生效区间下，只能存在一个“Main”行。"),
                save(early, late, bridge, inside));
    }

    @Test
    public void duplicateCheckSkipsExpiredRowsAndTouchingBoundsOverlap() {
        // Row 1 has expired, so row 2 does not clash with it; row 3 starts where row 2 ends; the
        // rows of G2 are a day apart.
        List<String> messages = save(
                valid(row("G1", 1, 1, true, true), "1995-01-01", "2000-01-01"),
                valid(row("G1", 1, 1, true, true), "1990-01-01", "2100-01-01"),
                valid(row("G1", 1, 1, true, false), "2100-01-01", "2200-01-01"),
                valid(row("G2", 1, 1, true, true), "2100-01-01", "2100-01-19"),
                valid(row("G2", 1, 1, true, true), "2100-01-20", "2100-02-01"));
        // Row 3 begins on the day row 2 ends and is reported, so touching bounds count as overlap;
        // G2's rows end and begin on consecutive days and are not reported.
        assertEquals(Collections.singletonList(String.format(DUPLICATE, 3, "G1")), messages);
    }

    private static DynamicObject ratioRow(String group, long materialId, int priority, boolean replacement, boolean mainMaterial, String ratio) {
        // Sets the strategy, method and by-ratio flag that the ratio rules expect, with the ratio
        // kept as an exact BigDecimal.
        return with(with(with(with(row(group, materialId, priority, replacement, mainMaterial),
                "entryreplacestra", "1002"), "entryreplacemethod", "A"), "entrybyratio", true), "entryreplaceratio", new BigDecimal(ratio));
    }

    @Test
    public void ratiosCompareByValueAndMustSumToOneHundred() {
        List<String> messages = save(
                ratioRow("G1", 1, 1, false, true, "60.5"),
                ratioRow("G1", 2, 1, true, false, "60.50"),
                ratioRow("G1", 3, 2, true, true, "39.5"),
                ratioRow("G2", 1, 1, false, true, "60"),
                ratioRow("G2", 3, 2, true, true, "50"));
        // In G1, 60.5 and 60.50 are equal by compareTo although their scales differ, and 60.5 +
        // 39.5 = 100; G2 adds up to 60 + 50 = 110 and is reported.
        assertEquals(Collections.singletonList("Entry分录“Group等于G2”的数据行，“Ratio”之和不等于100。"), messages);
    }

    @Test
    public void equalCombinationsAcrossPrioritiesAreReported() {
        List<String> messages = save(
                row("G1", 1, 1, false, true),
                row("G1", 2, 1, true, false),
                row("G1", 1, 2, true, true),
                row("G1", 2, 2, true, false),
                row("G2", 1, 1, false, true),
                row("G2", 2, 1, true, false),
                row("G2", 1, 2, true, true));
        // Version and aux are unset on every row, so only material tells rows apart: G1 has
        // materials {1, 2} at both priorities and is reported, while G2 has {1, 2} against {1} and
        // is not.
        assertEquals(Collections.singletonList("Entry分录Group等于G1的数据行，不同Priority的Material、Version和Aux组合不能完全相同。"), messages);
    }
}
