package com.ralnoro.svcs.validation.client;

import java.util.Date;

/**
 * Stand-in for the vendor system validation service: it always refuses. No product is licensed,
 * and every licence expired long ago.
 */
public class SystemValidationService implements SystemValidationServiceInterface {

    public SASProduct getProductInformation(String productNumber) {
        return new SASProduct() {
            public boolean isLicensed() {
                return false;
            }

            public Date getExpireDate() {
                return new Date(0);
            }
        };
    }
}
