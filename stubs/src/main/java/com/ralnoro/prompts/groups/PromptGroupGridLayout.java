package com.ralnoro.prompts.groups;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the vendor prompt framework: a group's grid of columns.
 */
public class PromptGroupGridLayout implements Serializable {
    private static final long serialVersionUID = 1L;
    private Collection<PromptGroupGridLayoutInfo> _info = new ArrayList<PromptGroupGridLayoutInfo>();
    private int _columns = 1;

    public Collection<PromptGroupGridLayoutInfo> getLayoutInfo() {
        return _info;
    }

    public void setLayoutInfo(Collection<PromptGroupGridLayoutInfo> info) {
        _info = info;
    }

    public int getColumns() {
        return _columns;
    }

    public void setColumns(int columns) {
        _columns = columns;
    }
}
