package com.ralnoro.services.information;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor platform: one condition of a metadata search, a property compared with a value
 * (relation 0 equals, 1 contains, 2 starts with), and the conditions under it, which must all hold
 * (aggregation 0) or one of which must (aggregation 1).
 */
public class FilterComponent {
    private final String _property;
    private final int _relation;
    private final String _value;
    private int _aggregation;
    private final List<FilterComponent> _components = new ArrayList<FilterComponent>();

    public FilterComponent() {
        this(null, 0, null);
    }

    public FilterComponent(String property, int relation, String value) {
        _property = property;
        _relation = relation;
        _value = value;
    }

    public void setAggregation(int aggregation) {
        _aggregation = aggregation;
    }

    public void addComponent(FilterComponent component) {
        _components.add(component);
    }

    boolean matches(Repository repository, RepositoryObject o) {
        boolean own = _property == null || repository.compare(o, _property, _relation, _value);
        if (!own || _components.isEmpty()) {
            return own;
        }
        for (FilterComponent c : _components) {
            boolean holds = c.matches(repository, o);
            if (_aggregation == 1 && holds) {
                return true;
            }
            if (_aggregation != 1 && !holds) {
                return false;
            }
        }
        return _aggregation != 1;
    }
}
