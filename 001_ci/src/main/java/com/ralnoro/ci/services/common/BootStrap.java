/*
 * Brings up the services runtime for a standalone process. init loads a properties resource,
 * copies each entry into the Java system properties and writes a login configuration file from a
 * template. It then loads the Spring context, signs in the configured user, installs a security
 * context on the current thread and binds a new ServiceContext to that thread. This order matters
 * because ServiceContext's constructor reads the thread's authentication credentials as its shared
 * key. shutdown ends the platform services, and main runs init, opens a data source connection and
 * lists discovered services before calling shutdown.
 */
package com.ralnoro.ci.services.common;

import com.ralnoro.ci.services.common.datasource.DataSourceFactory;
import com.ralnoro.ci.services.common.persistence.UidGenerator;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.FileUtil;
import com.ralnoro.ci.services.common.util.SpringContextLoader;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class BootStrap {

    /**
     * Standard JAAS system property naming the login configuration file; init copies it into the
     * system properties, so the file written by updateJaasLogin is the one JAAS reads.
     */
    private final static String JAAS_FILE_KEY = "java.security.auth.login.config";

    private static String JAAS_TEMPLATE = "PFS{\n"
            + "com.ralnoro.services.security.login.OMILoginModule required\n"
            + "domain=\"@metadata.domain\"\n"
            + "host=\"@omr_host\"\n"
            + "port=\"@omr_port\"\n"
            + "repository=\"@omr_repository\"\n"
            + "debug=\"false\";\n" + "};";

    /**
     * Initializes the application. Sets any Java system properties passed in via
     * properties file path.
     *
     * @param springConfigFile
     *            path to Spring configuration file. Classpath or
     *            filesystem can be used. Example:
     *            "classpath:spring-config/ci-services-bootstrap-context.xml" OR
     *            filesystem:/home/user/etc/spring-config/ci-services-bootstrap-context.xml
     * @param envPropertiesFile
     *            Java properties file containing: metadata server connection
     *            info, initial context info and any other Java system
     *            properties.
     * @return ServiceContext initialized ServiceContext holding connectivity
     *         information.
     */
    public static ServiceContext init(String springConfigFile,
            String envPropertiesFile) {
        // Any exception from loading, templating, Spring startup or sign-in is printed and turned
        // into a null return, so a null result means initialization did not complete.
        try {

            DefaultResourceLoader loader = new DefaultResourceLoader();
            Resource rsrc = loader.getResource(envPropertiesFile);
            Properties props = new Properties();
            try (java.io.InputStream in = rsrc.getInputStream()) {
                props.load(in);
            }
            for (Map.Entry<?, ?> en : props.entrySet()) {
                // Properties loaded from a stream hold only String keys and values, so these casts
                // hold; setting them first makes the values visible through System.getProperty to
                // everything that runs afterwards.
                System.setProperty((String) en.getKey(), (String) en.getValue());
            }
            // A failure here surfaces as IllegalStateException, which the catch below turns into a
            // null return before Spring is ever loaded.
            updateJaasLogin(props);
            SpringContextLoader.loadContext(springConfigFile);

            String user = props.getProperty("omr_user");
            String pw = props.getProperty("omr_password");
            String authDomain = props.getProperty("metadata.domain");
            // The user service is a bean of the Spring context, so this lookup works only after
            // loadContext has run.
            UserServiceInterface us = (UserServiceInterface) ContextHolder.getBeanForInterface(UserServiceInterface.class);
            UserContextInterface uc = us.newUser(user, pw, authDomain);
            // Must come before the ServiceContext constructor. That constructor takes the thread's
            // authentication credentials as its shared key, and ServiceContext.get later reuses
            // the cached context only while those credentials still match it.
            setupSecurityContext();
            ServiceContext serviceContext = new ServiceContext(uc);
            // Binds the context to the current thread only; code on other threads goes through
            // ServiceContext.get.
            ServiceContext.set(serviceContext);
            return serviceContext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Shuts down any active services and/or connections.
     */
    public static void shutdown() {
        try {
            // Errors are printed, not rethrown, so shutdown can run in a finally block as main
            // does.
            PlatformServices.terminateServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateJaasLogin(Properties envProps) {

        try {
            // Without this property fn is null and new File throws NullPointerException, which the
            // catch rethrows as IllegalStateException.
            String fn = envProps.getProperty(JAAS_FILE_KEY);

            File jaasFile = new File(fn);
            // An existing file is overwritten in full by the FileWriter below; FileUtil.createFile
            // runs only when the file is absent.
            if (!jaasFile.exists()) {
                jaasFile = FileUtil.createFile(fn);
            }

            String content = JAAS_TEMPLATE;
            for (Object key : envProps.keySet()) {
                String propName = key.toString();
                // Placeholders with no matching key stay in the output as written, and keys the
                // template does not name are skipped.
                if (content.contains('@' + propName)) {
                    content = content.replace('@' + propName,
                            envProps.getProperty(propName));
                }
            }
            FileWriter fstream = new FileWriter(jaasFile);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(content);
            // Close the output stream
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            // init does not go on without its login file
            throw new IllegalStateException(e);
        }

    }

    /**
     * Points JNDI at a file-system context rooted at the given file by setting the initial context
     * factory and provider URL system properties.
     */
    private static void setUpJndi(File jndiFile) {
        System.setProperty("java.naming.factory.initial",
                "com.sun.jndi.fscontext.RefFSContextFactory");
        String jndiUrl = "file:" + jndiFile.getAbsolutePath();
        System.setProperty("java.naming.provider.url", jndiUrl);
    }

    /**
     * Installs an always-authenticated security context for this thread.
     */
    private static void setupSecurityContext() {

        SecurityContext secCtx = new SecurityContextImpl();

        Authentication auth = new Authentication() {

            private static final long serialVersionUID = 1L;
            private final String id;
            {
                // One id is created per Authentication and returned as details, credentials and
                // toString, so each call yields a new shared key for ServiceContext.
                id = new UidGenerator().createId();
            }

            @Override
            public boolean isAuthenticated() {
                return true;
            }

            @Override
            public String getName() {
                return "test";
            }

            @Override
            public Object getPrincipal() {
                return null;
            }

            @Override
            public Object getDetails() {
                return id;
            }

            @Override
            public Collection<? extends GrantedAuthority> getAuthorities() {
                return new ArrayList<GrantedAuthority>();
            }

            @Override
            public Object getCredentials() {
                return id;
            }

            // Ignores its argument, so isAuthenticated keeps returning true.
            @Override
            public void setAuthenticated(boolean authenticated)
                    throws IllegalArgumentException {
            }

            @Override
            public String toString() {
                return id;
            }
        };

        secCtx.setAuthentication(auth);

        // Under SecurityContextHolder's default strategy the context is held per thread, so only
        // the calling thread sees it.
        SecurityContextHolder.setContext(secCtx);
    }

    public static void main(String[] params) {
        try {
            // Prints every jndi.properties resource on the class path before init, showing which
            // copies JNDI lookups could pick up.
            Enumeration<URL> urls = BootStrap.class.getClassLoader().getResources(
                    "jndi.properties");
            while (urls.hasMoreElements()) {
                System.out.println(urls.nextElement());
            }

            ServiceContext sc = BootStrap.init(
                    "classpath:spring-config/ci-services-bootstrap-context.xml",
                    "classpath:env.properties");

            DataSource ds = DataSourceFactory.getDataSource();
            System.out.println("DataSource = " + ds);
            // Opening and closing a connection confirms that the data source can connect.
            Connection conn = ds.getConnection();
            conn.close();
            System.out.println(" ***** " + sc.getServiceRegistry());
            Map<String, RegisteredService> svcMap = sc.getServiceRegistry().getAllServices();
            // Goes through ServiceContext.get, which returns the context cached by init while the
            // thread's credentials still match its shared key.
            DiscoveryServiceInterface discSvc = ServiceContext.get().getDiscoveryService();

            for (Iterator<?> it = discSvc.getLocalServices(); it.hasNext();) {
                System.out.println("Discovered LOCAL Service :" + it.next());
            }
            for (Iterator<?> it = discSvc.getRemoteServices(); it.hasNext();) {
                System.out.println("Discovered REMOTE Service :" + it.next());
            }
            for (Map.Entry<String, RegisteredService> me : svcMap.entrySet()) {
                System.out.println(me.getKey() + " = " + me.getValue().getUrl());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the checks above succeed.
            BootStrap.shutdown();
        }

        // Ends the JVM even if threads started by the services are still running.
        System.exit(0);
    }
}
