/*
 * Stand-in for the host platform's AbstractValidator: the members that this project calls, plus
 * the setters through which the host hands in the context and the bills and the getter through
 * which it reads the messages back. The real platform replaces it.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ValidateContext validateContext;

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final Map<ExtendedDataEntity, List<String>> errorMessages = new LinkedHashMap<>(16);

    /**
     * @return a new mutable set of the field keys to load; subclasses add theirs
     */
    public Set<String> preparePropertys() {
        return new HashSet<>(16);
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * Keeps the message with its bill, after the ones added before it.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.computeIfAbsent(dataEntity, k -> new ArrayList<>(4)).add(message);
    }

    /**
     * @return the messages added to the bill, in order; empty when it has none
     */
    public List<String> getErrorMessages(ExtendedDataEntity dataEntity) {
        return errorMessages.getOrDefault(dataEntity, Collections.emptyList());
    }

    public abstract void validate();
}
