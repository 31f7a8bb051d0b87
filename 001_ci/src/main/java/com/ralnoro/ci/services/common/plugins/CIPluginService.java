/*
 * Collects the plugin element of each plugin.xml found under the web application's plugins
 * directory and returns them as a string, wrapped in a single plugins element, for a Flex client.
 * A plugin file is included only if it contains at least one contribution element.
 */
package com.ralnoro.ci.services.common.plugins;

import flex.messaging.FlexContext;

import java.io.File;
import java.io.FilenameFilter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A BlazeDS remote service implementation for a very simple plugin service.
 *
 */
public class CIPluginService
{
   private static final Logger log = Logger.getLogger(CIPluginService.class);

   public CIPluginService()
   {
   }

   /**
    * Returns a String representation of XML describing the plugins that are
    * installed for the CI environment.
    *
    * @return
    */
   public String getPluginXML()
   {
      // Raises this class's logger to DEBUG on every call, so the per-plugin debug line below is
      // always written.
      log.setLevel(Level.DEBUG);

      StringBuffer result = new StringBuffer();
      result.append("<plugins>");
      try
      {
         // Resolves the directory through the servlet context of the current Flex HTTP request, so
         // this relies on being called during such a request.
         String path = FlexContext.getHttpRequest().getSession().getServletContext().getRealPath("/plugins");
         File pluginsDir = new File(path);
         File[] pluginDirs = pluginsDir.listFiles(new FilenameFilter()
         {
            @Override
            public boolean accept(File file, String name)
            {
               return file.isDirectory();
            }
         });

         for (int i = 0; i < pluginDirs.length; i++)
         {
            File pluginXML = new File(pluginDirs[i].getAbsolutePath() + File.separator + "plugin.xml");
            if (pluginXML.exists())
            {
               // parse the XML file, without resolving external entities
               DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
               // These settings must be applied to the factory before newDocumentBuilder, since a
               // builder takes its configuration when it is created.
               docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               docBuilderFactory.setExpandEntityReferences(false);
               DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
               Document doc = docBuilder.parse(pluginXML);

               // get plug-in
               Element plugin = (Element)doc.getElementsByTagName("plugin").item(0);

               // check if plugin has a contribution
               NodeList contributions = doc.getElementsByTagName("contribution");

               // get the XML as a string
               DOMSource domSource = new DOMSource(plugin);
               // Serializes only the first plugin element, with its children, into this writer;
               // the rest of the document is not output.
               StringWriter writer = new StringWriter();
               StreamResult streamResult = new StreamResult(writer);
               TransformerFactory tf = TransformerFactory.newInstance();
               Transformer transformer = tf.newTransformer();
               // each plugin element goes inside <plugins>, so it has no XML declaration of its own
               transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

               transformer.transform(domSource, streamResult);

               log.debug("Processing plug-in: " + plugin.getAttribute("id"));

               // The contribution check looks at the whole document, but only the serialized
               // plugin element is appended. For example, a plugin.xml with a plugin element and
               // no contribution elements is parsed and logged but adds nothing to the result.
               if (contributions != null && contributions.getLength() > 0)
               {
                  String contributionXML = writer.toString();
                  result.append(contributionXML);
               }
            }
         }
      }
      catch (Exception e)
      {
         // Any exception ends the scan. Plugins already appended stay in the result, and the
         // closing plugins tag is still added.
         e.printStackTrace();
      }
      result.append("</plugins>");

      return result.toString();
   }
}
