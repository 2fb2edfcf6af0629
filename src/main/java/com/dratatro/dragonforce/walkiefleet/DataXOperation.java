/*
 * Maps the numeric DataX operation codes 0 to 3 to constants and back.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.util.HashMap;
import java.util.Map;

public enum DataXOperation {

    INITIALIZE(0x00),
    ADD(0x01),
    REMOVE(0x02),
    CHANGE(0x03);

    private static final Map<Integer, DataXOperation> lookup = new HashMap<Integer, DataXOperation>();

    static {
        for(DataXOperation s : values()) {
            lookup.put(s.getOperation(), s);
        }
    }

    private Integer op;

    private DataXOperation(Integer op) { this.op = op; }

    public Integer getOperation() { return op; }

    /**
     * A code with no constant, such as 4, gives null.
     */
    public static DataXOperation get(Integer op) {
        return lookup.get(op);
    }
}
