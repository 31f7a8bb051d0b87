package com.ralnoro.svcs.validation.client;

import java.util.Date;

/**
 * Stand-in for the vendor platform: what the validation service says of a product.
 */
public interface SASProduct {
    public boolean isLicensed();

    public Date getExpireDate();
}
