package com.ralnoro.ci.webanalytics.flex;

import com.ralnoro.ci.webanalytics.data.Dom;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.util.FileSystemUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The web application (src/main/webapp) started in Jetty on this machine, on a sample loaded for
 * the test, with an AMF connection that calls its Flex services as the client does.
 */
final class WebApplication {
    final Server server;
    final AMFConnection amf = new AMFConnection();
    final String url;

    WebApplication(String folder, String... inputs) throws Exception {
        // Whatever an earlier run left under this folder, such as the services database and the
        // content folder, is removed first.
        FileSystemUtils.deleteRecursively(Paths.get("target", folder));
        Sample.load(folder, inputs);
        // the common services' settings: the address of their registry's entries, their database and
        // the content server's folder
        System.setProperty("ci.url", "http://127.0.0.1/wa");
        System.setProperty("ci.database", Paths.get("target", folder, "services").toAbsolutePath().toString());
        System.setProperty("dav.root", Paths.get("target", folder, "dav").toAbsolutePath().toString());
        // Port 0: Jetty binds a free loopback port, and the real one is read from the connector
        // after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/wa");
        // Classes are looked up in the test's class path before the web application's own, so the
        // two share one set of classes.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wa";
        SerializationContext context = new SerializationContext();
        // XML has to be allowed here for documents to pass to and from the Flex services as XML.
        context.allowXml = true;
        amf.connect(url + "/messagebroker/amf", context);
    }

    void stop() throws Exception {
        amf.close();
        server.stop();
    }

    /**
     * @return the result of the Flex service's operation, a document as its XML text
     */
    String call(String operation, Object... arguments) throws Exception {
        Object result = amf.call(operation, arguments);
        // A document comes back as the XML text of its root element, anything else through
        // String.valueOf, so a null result reads "null".
        return result instanceof Document ? new Dom().nodestring(((Document) result).getDocumentElement(), false) : String.valueOf(result);
    }

    /**
     * Parses text into a document, to pass to a service as an XML argument.
     */
    static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }
}
