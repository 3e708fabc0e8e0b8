/*
 * Stand-in for the host platform's MainEntityType: a bill's entity number and the captions of its
 * fields and entries, as given by whoever builds it. The real platform replaces it.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType {

    private final String name;

    private final Map<String, String> captions;

    /**
     * @param name     the entity number, e.g. "pdm_mftbom"
     * @param captions the caption of each field or entry, by key
     */
    public MainEntityType(String name, Map<String, String> captions) {
        this.name = name;
        this.captions = new HashMap<>(captions);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the caption held for the field or entry key, or null when none is held
     */
    public String getCaption(String key) {
        return captions.get(key);
    }
}
