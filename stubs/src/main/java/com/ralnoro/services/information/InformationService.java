package com.ralnoro.services.information;

import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.user.UserContextInterface;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor platform: the information service, deployed in this process. Its one repository
 * definition is "WebDAV", the content server stand-in: the folder named by the setting dav.root
 * (default target/dav).
 */
public class InformationService implements InformationServiceInterface {

    public InformationService() {
        PlatformServices.deploy(this);
    }

    public String toString() {
        return "InformationService{" + getReposDefs() + "}";
    }

    public List<RepositoryDef> getReposDefs() {
        String root = new File(System.getProperty("dav.root", "target/dav")).getAbsolutePath();
        return Collections.singletonList(new RepositoryDef("localhost", "0", root, "DefaultAuth", "dav", "WebDAV"));
    }

    public RepositoryInterface connect(UserContextInterface user, RepositoryDef def) {
        return new DavRepository(new File(def.getBase()));
    }
}
