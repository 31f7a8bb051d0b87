package com.ralnoro.services.information;

import com.ralnoro.services.user.UserContextInterface;

import java.util.List;

/**
 * Stand-in for the vendor platform: the information service, which connects users to its repositories.
 */
public interface InformationServiceInterface {
    public List<RepositoryDef> getReposDefs() throws Exception;

    public RepositoryInterface connect(UserContextInterface user, RepositoryDef def) throws Exception;
}
