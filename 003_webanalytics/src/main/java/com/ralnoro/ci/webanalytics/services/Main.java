/*
 * Command-line driver that reads options, opens one data connection, and then runs one of three
 * modes. The first mode lists web marts. The second builds objects or inserts table rows from XML
 * files. The third searches metadata by key and hands each found object to the service for its
 * type name. Each branch leaves its result in either a DOM node or a StringWriter. Both are
 * printed after the work is done, then the connection is destroyed and the process exits.
 * createObject swaps web mart and folder names in the XML for repository keys and fills in page_sk
 * values before creating anything.
 */
package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Args;
import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.DataTable;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Html;
import com.ralnoro.ci.webanalytics.data.NameValue;
import com.ralnoro.ci.webanalytics.metadata.WebFunnelInterface;
import com.ralnoro.ci.webanalytics.metadata.WebMartInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPathInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceInsightInterface;
import com.ralnoro.ci.webanalytics.metadata.WebPerformanceMonitorInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.io.File;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This is a main driver that is used to test the web analytics application.
 * It can be useful for examining the data in a structured way. Additionally,
 * it can be used by advanced users in conjunction with custom xml to create
 * and populate new objects without having to use the UI.<p>
 *
 * Examples of how to do this vary but the typical recipe looks like this:<p>
 *
 * <pre class="example">
 *
 *  java
 *   -cp ${JARDIR}/ci-webanalytics.jar:${JARDIR}/MBPInterfaces.jar
 *   -Djava.net.preferIPv4Stack=true
 *   -Djava.util.logging.config.file=${LOGDIR}/java.util.logging.options
 *   -DrpLog=${LOGDIR}/rp.jlog
 *   -CONSOLE.level=FINE
 *   com.ralnoro.ci.webanalytics.services.Main
 *   -file ~/tmp/myObject.xml
 *   -metadata
 *   -create
 *   -connection metadata-host.example:25200;omruser;omruser;omruser_grp
 *   -attributes "[appserver] /Applications/SAS Web Analytics"
 *   -config ver_1_1_0
 *   -services services-host.example:22000;user;password;cell
 *
 * </pre>
 * This particular example reads the custom xml from a file called myObject.xml
 * and creates the object it describes in the named web mart. The connection and
 * authentication information may need to be different for different metadata
 * repositories.<p>
 *
 * This can also be used to put data into the data tables after the web mart
 * has been created.<p>
 *
 * <pre class="example">
 *
 *  java
 *   -cp ${JARDIR}/ci-webanalytics.jar:${JARDIR}/MBPInterfaces.jar
 *   -Djava.net.preferIPv4Stack=true
 *   -Djava.util.logging.config.file=${LOGDIR}/java.util.logging.options
 *   -DrpLog=${LOGDIR}/rp.jlog
 *   -CONSOLE.level=FINE
 *   com.ralnoro.ci.webanalytics.services.Main
 *   -file ~/tmp/myData.xml
 *   -metadata
 *   -create
 *   -connection metadata-host.example:25200;omruser;omruser;omruser_grp
 *   -attributes "[appserver] /Applications/SAS Web Analytics"
 *   -config ver_1_1_0
 *   -services services-host.example:22000;user;password;cell
 *
 * </pre>
 *
 *
 * <!-- ================================================================== -->
 * <h3>Parameters</h3>
 *
 * Most parameters are in the form of a keyword with no value (a flag that
 * has been set). A number have values and these must be surrounded by
 * double quotes if the value contains a space. The required parameters
 * are:
 *
 * <table>
 * <tr><td>-attributes</td><td>"implied"</td><td>Not used</td></tr>
 * <tr><td>-config</td><td>ver_1_1_0</td><td>Used to inform the program the xml format</td></tr>
 * <tr><td>-locale</td><td>en_us</td><td>Eg en_us, en_uk, ja_jp, fr_fr, de_de. Must be part of installation</td></tr>
 * <tr><td>-connection</td><td>server:omrserver;omruser;omruser;omruser_grp</td><td>Eg. name of metadata server, then user name, and the user's group.</td></tr>
 * <tr><td>-services</td><td>server:port;user;password;cell</td><td>Access to services engine. Make sure you have started services in this cell (from services)</td></tr>
 * </table>
 *
 * Parameters that actually do something are given below. There are a wide variety of parameters that
 * are used to retrieve metadata, create objects, and modify them.
 *
 * <table>
 * <tr><td>-key</td><td>string</td><td>Key for metadata object</td></tr>
 * <tr><td>-create</td><td> &nbsp;</td><td>Create a new metadata object</td></tr>
 * <tr><td>-file</td><td>filename</td><td>Can be a file or a directory of files</td></tr>
 * </table>
 *
 *
 */
public class Main
{
    /**
     * Sets up arguments, connection and properties, then picks a mode. Inside the search loop, a
     * later object's result replaces an earlier one in node or sw, so only the last assigned
     * result is printed.
     */
    public static void main( String[] argv )
    {
            // Any Exception from here on is printed by the catch below. Because that catch skips
            // data.destroy(), the connection is not released on failure, but System.exit(0) still
            // runs.
            try {

            // Arguments
            Args  args        = new Args(argv);
            // This connection serves every later fetch, search, folder lookup and insert, and it
            // is only released by data.destroy() at the end of a successful run.
            DataInterface  data = Data.createdata(args.getValue("connection"),
                                                args.getValue("services"),
                                                args.getValue("config"),
                                                args.getValue("locale")
                        );

            // The key is only read by the search mode, which passes it to searchFetch.
            String  key    = args.getValue("key");
            NameValue attributes = new NameValue(args.getValue("attributes"));

            // Start up utilities
            Dom   dom         = new Dom();

            // Prepare outputs
            Node        node = null;
            StringWriter  sw = null;
            // Defaults to the current time and is replaced only when the properties carry a "date"
            // entry.
            Date         date = new Date();

            // When both are given, -propertiesfile takes precedence over -properties. The file is
            // read as lines split on "=".
            NameValue  properties = null;
             if (args.isOptSet("propertiesfile")) {
                 properties = new NameValue();
                 properties.setPropertiesFromFile(args.getValue("propertiesfile"),"=");
             }
             else {
                 properties = new NameValue(args.getValue("properties"));
             }

             // The "date" value is parsed by Data.getDate9; a missing entry keeps the current
             // time.
             if (properties.get("date") != null) {
                 date = Data.getDate9((String) properties.get("date"));
             }


            // Modes are tested in this order, so -webmarts beats -metadata, and with neither set
            // the key search runs.
            if (args.isOptSet("webmarts")) {

                // Sort on 'field' in ascending order
                String  sorton = args.getValue("sorton");

                // Retrieve all web marts in the 'application folder'
                if (args.getValue("webmarts").length() > 0) {
                    // A non-empty -webmarts value sets the system version before listing. A bare
                    // -webmarts flag lists with the version as already set.
                    WebMartService.setSystemVersion(args.getValue("webmarts"));
                }
                // The -dates, -libraries and -profiles flags are passed as booleans that control
                // what each listed mart includes.
                Document   document = WebMartService.getWebMarts(data, args.isOptSet("dates"), args.isOptSet("libraries"), args.isOptSet("profiles"));

                // Sort the result if needed
                if (sorton.length() > 0) {
                    // An ignore-case option is added to the sort spec, joined with "/" if the spec
                    // has no slash yet and with ";" if it does. For example, "name" becomes
                    // "name/ignorecase=true", and "a/b" becomes "a/b;ignorecase=true".
                    if (sorton.indexOf("/") == -1) { sorton += "/ignorecase=true";}
                    else                           { sorton += ";ignorecase=true";}
                    // Sorts the "item" elements under the document element, using the connection's
                    // locale.
                    dom.sort(document.getDocumentElement(), "item", sorton, data.getLocale());
                }

                node = document;

            }
            else if (args.isOptSet("metadata")) {
                // The -file value may name one XML file or a directory of them.
                File infile = new File(args.getValue("file"));
                if (infile.isDirectory()) {
                    System.out.println("\n\n Processing all .xml files in dir: " + infile + "\n\n");
                    File[] files = infile.listFiles();
                    // listFiles returns null when the directory cannot be read. The exception
                    // raised here ends the whole run through the outer catch.
                    if (files == null) { throw new IllegalArgumentException("No files found in this directory."); }
                    for(int i=0; i<files.length; i++) {
                        File f = files[i];

                        // The suffix match is case-sensitive, so "X.XML" is reported as skipped.
                        // Files are handled in whatever order listFiles returns, which is not
                        // guaranteed.
                        if (f.getName().endsWith(".xml")) {
                            // Each file gets its own Throwable catch, so one failing file is
                            // reported and the rest of the directory is still processed.
                            try {
                                createObject(f, data, dom, args.isOptSet("create"));
                            }
                            catch (Throwable t) {
                                System.err.println("ERROR processing file " + f.getName());
                                t.printStackTrace();
                            }
                        }
                        else {
                            System.err.println("  Skipped unknown file: " + f.getName());
                        }
                    }
                }
                else {
                    // A single file has no catch of its own, so its failure goes to the outer
                    // catch and skips printing and destroy.
                    createObject(infile, data, dom, args.isOptSet("create"));
                }
            }
            else  {

                // Each search result is treated as a MetadataInterface and handled on its own.
                Iterator iter = data.searchFetch(key).iterator();
                while (iter.hasNext()) {
                    MetadataInterface  mi = (MetadataInterface) iter.next();

                    // Look at the type of the metadata object
                    TypeDescriptorInterface  tdi = null;
                    // Objects without a type descriptor are skipped silently.
                    if ( (tdi = mi.getTypeDescriptor()) == null) { continue;}
                    String  type = tdi.getTypeName();
                    System.err.println("TYPE: " + type);
                    System.err.println(mi.getClass().getName());

                    // -copy is tested before any type dispatch. Every found object is copied into
                    // the folder named by its value, and nothing else is done with it.
                    if (args.isOptSet("copy")) {
                        FolderInterface  fi = data.getFolderInterface(args.getValue("copy"));
                        mi.copyTo(fi, null);
                        continue;
                    }

                    if (args.isOptSet("delete")) {
                        continue;
                    }

                    // Dispatch uses an exact, case-sensitive match on the type name. Types other
                    // than the four handled here produce no output.
                    if (type.equals("WebMart")) {
                        WebMartInterface  wmi = new WebMartService(mi);

                        // Within a web mart, the option flags are tested in this fixed order and
                        // the first one set wins. -data picks the data variant for insights,
                        // monitors, funnels and paths.
                        if (args.isOptSet("insights")) {
                            if (args.isOptSet("data")) { node = wmi.getPerformanceInsightsData(null);}
                            else                       { node = wmi.getPerformanceInsights(null); }
                        }
                        else if (args.isOptSet("monitors")) {
                            if (args.isOptSet("data")) { node = wmi.getPerformanceMonitorsData(null);}
                            else                       { node = wmi.getPerformanceMonitors(null); }
                        }
                        else if (args.isOptSet("funnels")) {
                            if (args.isOptSet("data")) { node = wmi.getFunnelsData();}
                            else                       { node = wmi.getFunnels(); }
                        }
                        else if (args.isOptSet("paths")) {
                            if (args.isOptSet("data")) { node = wmi.getPathsData();}
                            else                       { node = wmi.getPaths(); }
                        }
                        else if (args.isOptSet("profiles")) {
                            node = wmi.getProfiles();
                        }
                        else if (args.isOptSet("domains")) {
                            node = wmi.getDomains();
                        }
                        else if (args.isOptSet("pageurl")) {
                            sw = new StringWriter();
                            // The -pageurl value must parse as an integer. Otherwise
                            // NumberFormatException ends the run through the outer catch.
                            sw.write(wmi.getUrl(new Integer(args.getValue("pageurl")).intValue()));
                        }
                        else if (args.isOptSet("pagesk")) {
                            sw = new StringWriter();
                            sw.write("Page SK: " + wmi.getPageSk(args.getValue("pagesk")));
                        }
                        else if (args.isOptSet("libref")) {
                            sw = new StringWriter();
                            sw.write("Libref: " + wmi.getLibref(args.getValue("libref")));
                        }
                        else if (args.isOptSet("librefs")) {
                            sw = new StringWriter();
                            sw.write("Librefs: " + wmi.getLibrefs(args.getValue("librefs")));
                        }
                        else if (args.isOptSet("libkeys")) {
                            sw = new StringWriter();
                            sw.write("Libkeys: " + wmi.getLibkeys(args.getValue("libkeys")));
                        }
                        else if (args.isOptSet("library")) {
                            sw = new StringWriter();
                            sw.write("Library: " + wmi.getLibraryUrl(args.getValue("library")));
                        }
                        else if (args.isOptSet("dates")) {
                            Date[] dates = wmi.getDateBoundaries();
                            sw = new StringWriter();
                            // A non-null result is printed as the range from its first to its
                            // second element.
                            if (dates != null) { sw.write("Dates: " + dates[0] + " - " + dates[1]);}
                            else                 { sw.write("Cannot get dates");}
                        }

                        else if (args.isOptSet("exploratorypath")) {

                            // Each exploratory path parameter comes from properties, and a missing
                            // key passes null.
                            String  dates        = (String) properties.get("dates");
                            String  start        = (String) properties.get("start");
                            String  end          = (String) properties.get("end");
                            String  datasource   = (String) properties.get("datasource");
                            String  profiles     = (String) properties.get("profiles");
                            String  profileop    = (String) properties.get("profile_operator");
                            String  subprofiles     = (String) properties.get("subprofiles");
                            String  subprofileop    = (String) properties.get("subprofile_operator");
                            String  supportstyle = (String) properties.get("support_style");
                            String  supportval   = (String) properties.get("support_value");
                            String  countstyle   = (String) properties.get("count_style");

                            // The five numeric arguments are fixed at 0 and both booleans at
                            // false. Only the first node of the returned array is used.
                            Node[] nodes = wmi.getExploratoryPath(start, end, dates, datasource, 0, 0, 0, 0, 0, profiles, profileop, subprofiles, subprofileop,
                                                                  supportstyle, supportval, countstyle, false, false, data.getLocale());

                            node = nodes[0];

                            // -associations, -hierarchy and -flex reshape that result with static
                            // WebPathService methods, which need the first node to be a Document.
                            if (args.isOptSet("associations")) {
                                node = WebPathService.getAssociationData((Document) node, data.getLocale());
                            }
                            else if (args.isOptSet("hierarchy")) {
                                node = WebPathService.getHierarchicalData((Document) node, data.getLocale());
                            }
                            else if (args.isOptSet("flex")) {
                                node = WebPathService.getFlexData((Document) node, data.getLocale());
                            }

                        }
                        else if (args.isOptSet("exploratoryfunnel")) {

                            String  dates        = (String) properties.get("dates");
                            String  pagelist     = (String) properties.get("pages");
                            // The "pages" property must be present. getPages on null throws
                            // NullPointerException.
                            int[] pages = getPages(pagelist);

                            // Pick off results
                            if (args.isOptSet("volume")) {
                                // Element 0 of the returned array is the volume result, and
                                // element 1 (next branch) is the flow result. With neither -volume
                                // nor -flow set, no call is made and node stays as it was.
                                node = wmi.getExploratoryFunnel(pages, null, null, dates,
                                        null, null, null, null, data.getLocale())[0];
                            }
                            else if (args.isOptSet("flow")) {
                                node = wmi.getExploratoryFunnel(pages, null, null, dates,
                                        null, null, null, null, data.getLocale())[1];
                            }

                        }

                        else if (args.isOptSet("deletemart")) {
                            // Deletes all children first

                            List       ids = new LinkedList();
                            // Holds the key of the object or folder currently being deleted, and
                            // is reused for the folder path below.
                            String    id    = "notset";
                            // Without -i_said_so this is a dry run. The per-object lines are
                            // printed only with -verbose, and nothing is deleted.
                            boolean   userSaidSo = args.isOptSet("i_said_so");
                            boolean   verbose = args.isOptSet("verbose");

                            if (userSaidSo) {
                                System.out.println("The following ARE BEING DELETED because you said so:\n\n");
                            }
                            else {
                                System.out.println("The following would be deleted. Include -i_said_so to really delete them.");
                            }

                            // Collect all object ids to be deleted
                            Document  document = null;
                            // Ids are collected from the "item" elements of the insight, monitor,
                            // funnel and path listings in that order. A null listing is skipped,
                            // and duplicate ids are not removed.
                            if ( (document = wmi.getPerformanceInsights(null)) != null) {
                                NodeList list = document.getElementsByTagName("item");
                                for(int i=0; i<list.getLength(); i++) {
                                    Element item = (Element) list.item(i);
                                    ids.add(item.getAttribute("id"));
                                }
                            }

                            if ( (document = wmi.getPerformanceMonitors(null)) != null) {
                                NodeList list = document.getElementsByTagName("item");
                                for(int i=0; i<list.getLength(); i++) {
                                    Element item = (Element) list.item(i);
                                    ids.add(item.getAttribute("id"));
                                }
                            }

                            if ( (document = wmi.getFunnels()) != null) {
                                NodeList list = document.getElementsByTagName("item");
                                for(int i=0; i<list.getLength(); i++) {
                                    Element item = (Element) list.item(i);
                                    ids.add(item.getAttribute("id"));
                                }
                            }

                            if ( (document = wmi.getPaths()) != null) {
                                NodeList list = document.getElementsByTagName("item");
                                for(int i=0; i<list.getLength(); i++) {
                                    Element item = (Element) list.item(i);
                                    ids.add(item.getAttribute("id"));
                                }
                            }

                            // Delete each object
                            Iterator items = ids.iterator();
                            while (items.hasNext()) {
                                id = (String) items.next();
                                // Each id is fetched again, and ids that no longer resolve are
                                // skipped. Reassigning mi does not affect the outer search
                                // iterator.
                                if ( (mi = data.fetch(id)) != null) {
                                    if (verbose) {
                                        System.err.println((userSaidSo ? "" : "WOULD ") + "DELETE ITEM: " + mi.getName());
                                    }
                                    if (userSaidSo) {
                                        // A failed delete is printed and the loop moves on to the
                                        // next id.
                                        try {
                                            mi.delete();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            }

                             // Delete the folders
                             String swV = "Web Analytics " + WebMartService.getSystemVersion();
                             // Each of the three roots is searched for a folder named after the
                             // mart. Only the first root includes the system version.
                             String[] roots = {"/System/Applications/SAS Web Analytics/" + swV + "/Sites/",
                                               "/Shared Data/Web Analytics/",
                                               "/My Folder/"};

                             for (int i = 0; i < roots.length; i++) {

                                try {
                                    // Retrieve the folder
                                    id = "SBIP://";
                                    id += data.getAuthServerName();
                                    id += roots[i];
                                    id += wmi.getName();
                                    id += "(Folder)";

                                    document = data.folder(id, null, null, (17 << 10));

                                    // This line is printed in dry runs too, before any item in the
                                    // folder is considered.
                                    System.out.println("Deleting >>>> " + id);

                                    // Delete all items
                                    NodeList list = document.getElementsByTagName("item");
                                    // Items inside the folder are deleted before any folder, so
                                    // folders are removed after their contents.
                                    for(int j=0; j<list.getLength(); j++) {
                                        Element item = (Element) list.item(j);
                                        if ( (mi = data.fetch(item.getAttribute("id"))) != null) {
                                            if (verbose) {
                                                System.err.println((userSaidSo ? "" : "WOULD ") + "DELETE Item: " + mi.getName());
                                            }
                                            if (userSaidSo) {
                                                try {
                                                    mi.delete();
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // Reverse order for folders - use stack method
                                    ids = new LinkedList();
                                    // Keys are added at the front of a fresh list, which reverses
                                    // document order, so a folder listed later is deleted before
                                    // one listed earlier. Folders whose url is "root" (ignoring
                                    // case) are left alone.
                                    list = document.getElementsByTagName("folder");
                                    for(int j=0; j<list.getLength(); j++) {
                                        Element item = (Element) list.item(j);
                                        if (item.getAttribute("url").equalsIgnoreCase("root")) { continue; }
                                        ids.add(0, item.getAttribute("key"));
                                    }

                                    // Delete each folder
                                    Iterator folders = ids.iterator();
                                    while (folders.hasNext()) {
                                        id = (String) folders.next();
                                        if ( (mi = data.fetch(id)) != null) {
                                            if (verbose) {
                                                System.err.println((userSaidSo ? "" : "WOULD ") + "DELETE Folder: " + mi.getName());
                                            }
                                            if (userSaidSo) {
                                                try {
                                                    mi.delete();
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                } catch(Throwable t) {
                                    // Failures whose message contains "cannot be found" are passed
                                    // over quietly, which covers a root where the mart has no
                                    // folder. Any other failure, including one with a null
                                    // message, is printed, and the next root is still tried.
                                    if (t.getMessage() == null || -1 == t.getMessage().indexOf("cannot be found")) {
                                        t.printStackTrace();
                                    }
                                }
                            }

                        }

                    }
                    else if (type.equals("WebPerformanceInsight")) {
                        // Options are tested in this order: definition, metrics, run, data,
                        // response, forecast. The metric name for response and forecast comes from
                        // -metric.
                        WebPerformanceInsightInterface  pii = new WebPerformanceInsightService(mi);
                        String  metric =  args.getValue("metric");

                        if (args.isOptSet("definition")) {
                            node = pii.getDefinition();
                        }
                        // Metric request
                        else if (args.isOptSet("metrics")) {
                            String name = args.getValue("metrics");
                            // An empty -metrics value returns every metric, and a non-empty one
                            // returns only the named metric.
                            if (name.length() == 0) { node = pii.getMetrics();}
                            else                    { node = pii.getMetric(name);}
                        }
                        else if (args.isOptSet("run")) {
                            // run and data take the raw -date argument string, not the date parsed
                            // from properties.
                            node = pii.run(args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("data")) {
                            node = pii.getData(args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("response")) {
                            node = pii.getResponseData(metric, args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("forecast")) {
                            node = pii.getForecastData(metric, args.getValue("date"), data.getLocale());
                        }

                    }
                    else if (type.equals("WebPerformanceMonitor")) {
                        // Monitors follow the same order as insights, with goal, trend and source
                        // added after data.
                        WebPerformanceMonitorInterface  pmi = new WebPerformanceMonitorService(mi);
                        String  metric =  args.getValue("metric");

                        if (args.isOptSet("definition")) {
                            node = pmi.getDefinition();
                        }
                        // Metric request
                        else if (args.isOptSet("metrics")) {
                            String name = args.getValue("metrics");
                            if (name.length() == 0) { node = pmi.getMetrics();}
                            else                    { node = pmi.getMetric(name);}
                        }
                        else if (args.isOptSet("run")) {
                            node = pmi.run(args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("data")) {
                            node = pmi.getData(args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("goal")) {
                            node = pmi.getGoalData(metric, args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("trend")) {
                            node = pmi.getTrendData(metric, args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("forecast")) {
                            node = pmi.getForecastData(metric, args.getValue("date"), data.getLocale());
                        }
                        else if (args.isOptSet("source")) {
                            // exclude is true only when -exclude equals "true" ignoring case, and
                            // any other value gives false.
                            boolean exclude = args.getValue("exclude").equalsIgnoreCase("true");
                               node = pmi.getSourceInfo(exclude);
                        }

                    }

                    else if (type.equals("WebPath")) {
                        // Profiles come from the "profiles" property and the operator from
                        // "operator", unlike the exploratory path above, which reads
                        // "profile_operator".
                        WebPathInterface  pi = new WebPathService(mi);
                        String  profiles =  (String) properties.get("profiles");
                        String  profileop =  (String) properties.get("operator");
                        if (args.isOptSet("definition")) {
                            node = pi.getDefinition();
                        }
                        // Page request
                        else if (args.isOptSet("pages")) {
                            String name = args.getValue("pages");
                            // An empty -pages value returns all pages, and a non-empty one returns
                            // the named page.
                            if (name.length() == 0) { node = pi.getPages();}
                            else                    { node = pi.getPage(name);}
                        }
                        else if (args.isOptSet("data")) {
                            if (args.isOptSet("associations")) {
                                node = pi.getAssociationData( (String) properties.get("dates"), profiles, profileop, data.getLocale());
                            }
                            else if (args.isOptSet("hierarchy")) {
                                node = pi.getHierarchicalData((String) properties.get("dates"), profiles, profileop, data.getLocale());
                            }
                            else if (args.isOptSet("flex")) {
                                node = pi.getFlexData( (String) properties.get("dates"), profiles, profileop, data.getLocale());
                            }
                            else {
                                // Plain path data, which -diagram can turn into a table below.
                                node = pi.getData((String) properties.get("dates"), profiles, profileop, data.getLocale());
                                if (args.isOptSet("diagram")) {
                                    // The table is built from the data document, so node must be a
                                    // Document here. -transpose is passed as a flag and the
                                    // properties configure the Html renderer.
                                    DataTable  dt = new DataTable((Document) node, new Html(properties, true, data.getLocale()), args.isOptSet("transpose"), null, data.getLocale());
                                    sw = new StringWriter();
                                    if (args.isOptSet("html")) {
                                        dt.writeHtml(sw);
                                    }
                                    else {
                                        sw.write(dom.nodestring(dt.getXml()));
                                    }
                                    // node is cleared so the raw document is not printed in
                                    // addition to the table held in sw.
                                    node = null;
                                }
                            }
                        }
                        else if (args.isOptSet("profiles")) {
                            node = pi.getProfiles();
                        }
                    }

                    else if (type.equals("WebFunnel")) {
                        WebFunnelInterface  fi = new WebFunnelService(mi);
                        // Parsed from the "dates" property, and null when that property is absent.
                        // The run, volume and flow calls below take the -dates argument string
                        // instead.
                        Date[]  dates = getDates( (String) properties.get("dates"));
                        String  profiles =  (String) properties.get("profiles");
                        String  profileop =  (String) properties.get("operator");
                        if (args.isOptSet("definition")) {
                            node = fi.getDefinition();
                        }
                        // Level request
                        else if (args.isOptSet("levels")) {
                            String name = args.getValue("levels");
                            // An empty -levels value returns all levels, and a non-empty one
                            // returns the named level.
                            if (name.length() == 0) { node = fi.getLevels();}
                            else                    { node = fi.getLevel(name);}
                        }
                        // Profiles request
                        else if (args.isOptSet("profiles")) {
                            node = fi.getProfiles();
                        }
                        // Run request
                        else if (args.isOptSet("run")) {
                           node = fi.run(args.getValue("dates"), profiles,  profileop, data.getLocale());
                        }
                        // Data request
                        else if (args.isOptSet("volume")) {
                            node = fi.getVolumeData(args.getValue("dates"), profiles, profileop, data.getLocale());
                        }
                        // Data request
                        else if (args.isOptSet("flow")) {
                            node = fi.getFlowData(args.getValue("dates"), profiles, profileop, data.getLocale());
                        }
                    }

                }
            }

            // Both outputs can print in one run, the node first and then the writer text.
            if (node != null) {
                System.out.println(new Dom().nodestring(node));
            }

            if (sw != null) {
                System.out.println(sw.toString());
            }

            // Reached only when no exception escaped, so failed runs leave the connection open.
            data.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The process exits with status 0 even when an exception was printed above.
        System.exit(0);
    }


    /**
     * Returns null for a null string, and otherwise whatever Data.getDate9s parses from it.
     */
    private static Date[] getDates(String s) {
        Date[] dates = null;
        if (s != null) {
            dates = Data.getDate9s(s);
        }
       return dates;
    }


    /**
     * Splits a comma-separated list into ints, for example "3,7,12" gives {3, 7, 12}. Spaces
     * around entries or an empty string make Integer.valueOf throw NumberFormatException, and null
     * throws NullPointerException.
     */
    private static int[] getPages(String s) {
        String[]  str   = s.split(",");
        int[]    pages  = new int[str.length];
        for(int i=0; i<str.length; i++) {
            pages[i] = Integer.valueOf(str[i]).intValue();
        }
        return pages;
    }



    /**
     * Parses one XML file, resolves the folder and web mart it names, writes their repository keys
     * back into the root element, and then creates an object or inserts a table row. Any failure
     * is thrown to the caller.
     */
    private static void createObject(File f, DataInterface  data, Dom dom, boolean create) throws Exception {
        System.out.println("\n\n");
        System.out.println("------------------------------------------------------------");
        System.out.println("  Processing: " + f.getName());
        System.out.println("------------------------------------------------------------");
        Document  document = dom.create(f, false);
        Element root       = document.getDocumentElement();
        String webmart     = root.getAttribute("webmart");
        String folder      = root.getAttribute("folder");
        String objType      = root.getAttribute("type");
        System.out.println("\n\nwebmart: " + webmart );
        System.out.println("type   : " + objType + "\n\n");
        FolderInterface fi = null;
        // DOM getAttribute returns an empty string for an absent attribute, so the length test is
        // the check that decides whether a folder applies.
        if (folder != null  && folder.length() > 0) {
            System.out.println("folder : " + folder + "\n\n");
            // The folder is looked up with or without -create; a folder that is not found is
            // rejected.
            fi = data.getFolderInterface(folder);
            if (fi == null) {
                throw new IllegalArgumentException("Folder not found/created: " + folder);
            }
        }

        // The mart is found by type and quoted name. A missing mart throws before anything is
        // changed.
        MetadataInterface  mi = data.fetch("PublicType=WebMart omi:Name=\"" + webmart + "\"");
        if (mi == null) {
            throw new IllegalArgumentException("Web mart object not found: " +  webmart);
        }

        // The mart's TransformRole field is set to its name before the object is created.
        data.setField(mi, "TransformRole", webmart);

        WebMartService wms = new WebMartService(mi);

                // Names in the XML are replaced with repository keys, so the create and insert
                // calls below receive keys. fi is non-null here because a missing folder already
                // threw.
                if (folder  != null && folder.length() > 0) { root.setAttribute("folder", fi.getReposKey()); }
        root.setAttribute("webmart", mi.getReposKey());

        // All four object types go through the same page_sk step. Monitors and insights leave
        // dataList null, so their data elements get no page lookup.
        if ("path".equalsIgnoreCase(objType)         || "funnel".equalsIgnoreCase(objType) ||
             "performancemonitor".equalsIgnoreCase(objType) || "performanceinsight".equalsIgnoreCase(objType)) {

            NodeList dataList = null;

            if ("path".equalsIgnoreCase(objType)) {
                // A path file must contain a "pages" element and a funnel file a "levels" element.
                // Otherwise the null result fails on getElementsByTagName.
                Element pages = dom.findElement(root, "pages");
                dataList = pages.getElementsByTagName("data");
            }
            else if ("funnel".equalsIgnoreCase(objType)) {
                Element levels = dom.findElement(root, "levels");
                dataList = levels.getElementsByTagName("data");
            }
            else if ("performancemonitor".equalsIgnoreCase(objType)) {

            }
            else if ("performanceinsight".equalsIgnoreCase(objType)) {

            }

            // Figure out page sk for each data element. Create the path, funnel, monitor, etc. as needed
            if (dataList != null) {

                // Assign page_sk to each data element as needed.
                for(int i=0; i<dataList.getLength(); i++) {
                    // Each data element's label is turned into a page surrogate key by the web
                    // mart and written back as "page_sk". Unlike the data branch, no check is made
                    // on the key's value.
                    Element e = (Element) dataList.item(i);
                    String label = dom.getString(e, "label");
                    int sk = wms.getPageSk(label);
                    dom.setInt(e, "page_sk", sk, 0);
                }
            }

            // Now create the object
            if ("path".equalsIgnoreCase(objType))         { wms.createPath(root); }
            else if ("funnel".equalsIgnoreCase(objType))  { wms.createFunnel(root); }
            else if ("performancemonitor".equalsIgnoreCase(objType)) { wms.createPerformanceMonitor(root); }
            else if ("performanceinsight".equalsIgnoreCase(objType)) { wms.createPerformanceInsight(root); }

        }

        // Handle inserts into the web mart's data tables
        else if ("data".equalsIgnoreCase(objType)) {

            // The table row target is the library URL joined to the table name. For example, a
            // library URL "L" and table "T" give "L/T".
            String table    = root.getAttribute("table");  // name of the table
            String library  = wms.getLibraryUrl( root.getAttribute("library") );  // library name

            // Path to the 'table' itself
            String url = library + "/" + table;
            String pageUrl  = dom.getString(root, "page_url");
            int  sk         = wms.getPageSk(pageUrl);



            // A page_url that resolves to zero or a negative key is rejected before anything is
            // inserted.
            if (sk <= 0) {
                throw new IllegalArgumentException("ERROR: page_sk not found for url = [" + pageUrl +"]");
            }


            // Set other values needed
            dom.setInt(root, "page_sk", sk, 0);

            // The whole root element, now carrying page_sk, is handed to the insert for that table
            // URL.
            data.insert(url, root);
        }

        else {
            // Any other type value is rejected, including an empty one when the attribute is
            // missing.
            throw new IllegalArgumentException("ERROR: \"type\" must be one of: [path, funnel, performancemonitor, performanceinsight, data] (yours = " + objType + ").");
        }


        // Shows the rewritten document with keys and page_sk filled in, only after creation or
        // insert succeeded.
        System.out.println("\n" + dom.nodestring(document));
        System.out.println("\n\n\n");
    }

}
