package com.ralnoro.services.user;

import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.Repository;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.RepositoryObject;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.IdentityMetadata;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vendor platform: the user service, deployed in this process. Sign-in goes to
 * the metadata server stand-in on the host named by the setting omr_host (default localhost),
 * which accepts the user named by the setting metadata.user; the user's one server is that
 * metadata server.
 */
public class UserService implements UserServiceInterface {

    public UserService() {
        PlatformServices.deploy(this);
    }

    public String toString() {
        return "UserService{metadata server " + System.getProperty("omr_host", "localhost") + "}";
    }

    public UserContextInterface newUser(String name, String password, final String domain) throws Exception {
        final Repository repository = Repository.connect(System.getProperty("omr_host", "localhost"), name, password);
        ServerInterface server = repository.getServer();
        return new UserContext(name, UUID.randomUUID().toString(), domain, Collections.singletonList(server));
    }

    /**
     * A signed-in user of the stand-in: one primary identity, no session until the session service makes one.
     */
    public static class UserContext implements UserContextInterface {
        private final String _name;
        private final String _key;
        private final String _domain;
        private final List<ServerInterface> _servers;
        private SessionContextInterface _session;

        UserContext(String name, String key, String domain, List<ServerInterface> servers) {
            _name = name;
            _key = key;
            _domain = domain;
            _servers = servers;
        }

        public String getName() {
            return _name;
        }

        public String getKey() {
            return _key;
        }

        /** @return the person registered under the user's name, or a person of that name */
        public PersonInterface getPerson() {
            Repository repository = (Repository) ((MetadataServerInterface) _servers.get(0)).getFoundationRepository();
            IdentityInterface identity = repository.identity(_name);
            if (identity instanceof PersonInterface) {
                return (PersonInterface) identity;
            }
            IdentityMetadata.Person person = new IdentityMetadata.Person(new RepositoryObject(null, null, "Person", _name));
            person.setRepository(repository);
            return person;
        }

        public SessionContextInterface getSessionContext() {
            return _session;
        }

        /** The session the session service made for the user. */
        public void setSessionContext(SessionContextInterface session) {
            _session = session;
        }

        public List<ServerInterface> getServers() {
            return _servers;
        }

        public List<UserIdentityInterface> getIdentities() {
            List<UserIdentityInterface> identities = new ArrayList<UserIdentityInterface>();
            identities.add(new UserIdentityInterface() {
                public boolean isPrimary() {
                    return true;
                }

                public String getDomain() {
                    return _domain;
                }
            });
            return identities;
        }

        public String toString() {
            return "User{" + _name + "}";
        }
    }
}
