package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryObject;
import com.ralnoro.services.storedprocess.LicenceCheck;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessOptions;

/**
 * Stand-in for the vendor platform: software components (their product identifier is the field
 * ProductIdentifier) and stored processes of the metadata repository stand-in. Of the stored
 * processes, only the licence process "CI Start" runs here, and it always refuses.
 */
public class ApplicationMetadata {

    /**
     * A software component.
     */
    public static class SoftwareComponent extends Metadata implements SoftwareComponentInterface {
        public SoftwareComponent(RepositoryObject object) {
            super(object);
        }

        public String getProductIdentifier() {
            return object().getFields().get("ProductIdentifier");
        }
    }

    /**
     * A stored process.
     */
    public static class StoredProcess extends Metadata implements StoredProcessInterface {
        public StoredProcess(RepositoryObject object) {
            super(object);
        }

        public Object newServiceObject(StoredProcessOptions options) throws ServiceException {
            if (!"CI Start".equals(object().getName())) {
                throw new ServiceException(null, "The stored process " + object().getName() + " runs through the web analytics data access only");
            }
            return new LicenceCheck();
        }
    }
}
