/*
 * Stand-in for the host platform's DynamicObject: only the members that this project calls, plus
 * set() and the constructors through which the host hands values in. The real platform replaces it.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * A bill or an entry row: typed values kept by field key. A value that was never set reads as 0,
 * false or BigDecimal.ZERO from the numeric, boolean and decimal getters, and as null otherwise.
 */
public class DynamicObject {

    private final MainEntityType dataEntityType;

    private final Map<String, Object> values = new HashMap<>(16);

    /**
     * An entry row, which has no entity type of its own here.
     */
    public DynamicObject() {
        this(null);
    }

    /**
     * @param dataEntityType the bill's entity type
     */
    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value != null && (Boolean) value;
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = values.get(key);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }

    /**
     * The entry collection under the key, made on first use with this object as its parent.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection(this));
    }
}
