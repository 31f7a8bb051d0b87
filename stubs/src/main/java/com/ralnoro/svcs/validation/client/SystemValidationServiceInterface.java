package com.ralnoro.svcs.validation.client;

/**
 * Stand-in for the vendor platform: the system validation service, which checks product licences.
 */
public interface SystemValidationServiceInterface {
    public SASProduct getProductInformation(String productNumber) throws Exception;
}
