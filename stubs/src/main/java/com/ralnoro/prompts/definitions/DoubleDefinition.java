package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.InvalidPromptValueException;

/**
 * Stand-in for the vendor prompt framework: a number prompt within its minimum and maximum.
 */
public class DoubleDefinition extends PromptDefinition {
    private static final long serialVersionUID = 1L;
    private double _minimum = -Double.MAX_VALUE;
    private double _maximum = Double.MAX_VALUE;
    private int _minimumDecimalPlaces;
    private int _maximumDecimalPlaces = -1;

    public DoubleDefinition() {
    }

    public DoubleDefinition(String name) {
        super(name);
    }

    public double getMinimum() {
        return _minimum;
    }

    public void setMinimum(double minimum) {
        _minimum = minimum;
    }

    public double getMaximum() {
        return _maximum;
    }

    public void setMaximum(double maximum) {
        _maximum = maximum;
    }

    public void setMinimumDecimalPlaces(int places) {
        _minimumDecimalPlaces = places;
    }

    public void setMaximumDecimalPlaces(int places) {
        _maximumDecimalPlaces = places;
    }

    @Override
    public void validate(Object value) throws InvalidPromptValueException {
        if (!(value instanceof Number)) {
            throw new InvalidPromptValueException(value + " is not a number");
        }
        double d = ((Number) value).doubleValue();
        if (d < _minimum || d > _maximum) {
            throw new InvalidPromptValueException(value + " is not between " + _minimum + " and " + _maximum);
        }
    }
}
