package com.ralnoro.prompts.uiconfig;

import com.ralnoro.uiconfig.UIConfigurationInterface;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: a group shown under its title.
 */
public class TitledGroupUIConfiguration implements UIConfigurationInterface, Serializable {
    private static final long serialVersionUID = 1L;
}
