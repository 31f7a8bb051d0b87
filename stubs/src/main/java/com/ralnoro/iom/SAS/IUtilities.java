package com.ralnoro.iom.SAS;

/**
 * Stand-in for the vendor workspace server: the utilities of a workspace.
 */
public interface IUtilities {
    public IOptionService OptionService();
}
