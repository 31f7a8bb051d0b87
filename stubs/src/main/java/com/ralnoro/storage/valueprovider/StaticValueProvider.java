package com.ralnoro.storage.valueprovider;

import com.ralnoro.util.ValueItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: a fixed list of choices.
 */
public class StaticValueProvider implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<ValueItem> _values;

    public StaticValueProvider(List<ValueItem> values, Locale locale) {
        _values = new ArrayList<ValueItem>(values);
    }

    public List<ValueItem> getValues() {
        return _values;
    }
}
