package com.ralnoro.prompts.uiconfig;

import com.ralnoro.uiconfig.UIConfigurationInterface;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: choices shown as radio buttons in a grid.
 */
public class RadioBoxUIConfiguration implements UIConfigurationInterface, Serializable {
    private static final long serialVersionUID = 1L;
    private int _columns;
    private int _rows;

    public void setColumns(int columns) {
        _columns = columns;
    }

    public void setRows(int rows) {
        _rows = rows;
    }
}
