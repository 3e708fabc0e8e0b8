/*
 * Plays the host platform's part of a BOM save: builds the "pdm_mftbom" entity type, creates the
 * validator, asks for its fields, hands it two bills, calls validate() and prints each bill's
 * messages. Run it with
 *   mvn -q compile && java -cp target/classes example/BomReplacementSaveExample.java
 * and put -Dfmm.advanceReplace=true before the file name for advanced replacement.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.mmc.fmm.business.replace.AbstractBomReplacementSaveValidator;

public class BomReplacementSaveExample {

    public static void main(String[] args) {
        Map<String, String> captions = new HashMap<>(32);
        captions.put("entry", "物料明细");
        captions.put("entryreplacegroup", "替代关系分组");
        captions.put("reppriority", "替代优先级");
        captions.put("entrymaterial", "组件物料");
        captions.put("entryauxproperty", "组件辅助属性");
        captions.put("entryversion", "组件版本");
        captions.put("entrytype", "选择类型");
        captions.put("entryisreplace", "替代件");
        captions.put("entryisreplaceplanmm", "是否替代主料批次");
        captions.put("entryreplacemethod", "替代方式");
        captions.put("entryreplacestra", "替代策略");
        captions.put("entrybyratio", "按比例替代");
        captions.put("entryreplaceratio", "替代比例");
        captions.put("entrygrouprepclass", "替代组类别");
        captions.put("entrykittingrepclass", "配套替代类别");
        captions.put("entryrepbynum", "按数量替代");
        captions.put("entrymaterialattr", "物料属性");
        MainEntityType bomType = new MainEntityType("pdm_mftbom", captions);

        AbstractBomReplacementSaveValidator validator = new AbstractBomReplacementSaveValidator();
        validator.setValidateContext(new ValidateContext(bomType));
        System.out.println("Fields requested: " + validator.preparePropertys().size());

        // A main material at priority 1 and its replacement at priority 2.
        DynamicObject cleanBill = new DynamicObject(bomType);
        addRow(cleanBill, "G1", 1001L, 1, false, null);
        addRow(cleanBill, "G1", 1002L, 2, true, null);

        DynamicObject brokenBill = new DynamicObject(bomType);
        addRow(brokenBill, "G1", 1001L, 1, false, null);
        addRow(brokenBill, "G1", 1002L, 2, true, null);
        // The same replacement again, in force over the same period.
        addRow(brokenBill, "G1", 1002L, 2, true, null);
        // An option-class component, alone in its group.
        addRow(brokenBill, "G2", 1003L, 1, true, "B");
        // No group number: this row takes no part.
        addRow(brokenBill, " ", 1004L, 1, true, "B");

        ExtendedDataEntity[] dataEntities = {new ExtendedDataEntity(cleanBill), new ExtendedDataEntity(brokenBill)};
        validator.setDataEntities(dataEntities);
        validator.validate();

        for (int i = 0; i < dataEntities.length; i++) {
            List<String> messages = validator.getErrorMessages(dataEntities[i]);
            System.out.println("Bill " + (i + 1) + ": " + (messages.isEmpty() ? "no messages" : messages.size() + " message(s)"));
            for (String message : messages) {
                System.out.println("  " + message);
            }
        }
    }

    private static void addRow(DynamicObject bill, String group, long materialId, int priority, boolean replacement, String componentType) {
        DynamicObject row = new DynamicObject();
        row.set("entryreplacegroup", group);
        row.set("entrymaterialid_id", materialId);
        row.set("reppriority", priority);
        row.set("entryisreplace", replacement);
        row.set("entryisreplaceplanmm", true);
        row.set("entrytype", componentType);
        bill.getDynamicObjectCollection("entry").add(row);
    }
}
