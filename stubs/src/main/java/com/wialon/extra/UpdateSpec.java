/*
 * Stand-in for the tracking platform's client SDK: one entry of Session.updateDataFlags
 * (mode 0 set, 1 add, 2 remove; type "col" with a collection of item ids).
 */
package com.wialon.extra;

import java.util.Arrays;
import java.util.List;

public class UpdateSpec {
    private int mode;
    private String type;
    private List<Long> data;
    private long flags;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(List<Long> data) {
        this.data = data;
    }

    public void setData(Long[] data) {
        this.data = Arrays.asList(data);
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }
}
