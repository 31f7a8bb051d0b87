package com.ralnoro.uiconfig;

/**
 * Stand-in for the vendor prompt framework: how a prompt or group is shown.
 */
public interface UIConfigurationInterface {
}
