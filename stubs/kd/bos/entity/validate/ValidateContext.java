/*
 * Stand-in for the host platform's validate context: the entity type of the bills being saved,
 * handed to a validator by the host. The real platform replaces it.
 */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }
}
