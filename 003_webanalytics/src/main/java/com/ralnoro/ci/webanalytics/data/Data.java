package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.iom.SAS.Workspace;
import com.ralnoro.rio.MVAConnection;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Repository;
import com.ralnoro.services.information.RepositoryObject;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.storedprocess.StoredProcessServer;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;
import com.ralnoro.services.user.UserServiceInterface;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The data access of the web analytics services, and the date, number and encoding helpers they
 * share. Dates are DATE9 strings (ddMMMyyyy, such as 05MAR2024), read and written in GMT.
 */
public class Data implements DataInterface {
    /**
     * Splits a format into name, width and decimals: "COMMA10.2" gives COMMA, 10 and 2; "8." gives
     * no name, 8 and no decimals. Without a "." nothing matches.
     */
    private static final Pattern SAS_FORMAT = Pattern.compile("([A-Za-z]*)(\\d*)\\.(\\d*)");

    /**
     * One user service for every Data in the JVM, made on first use under the class lock.
     */
    private static UserServiceInterface users;

    private final Repository _repository;
    private Locale _locale = Locale.getDefault();
    private Workspace _workspace;
    private UserContextInterface _userContext;

    /**
     * Data bound to the repository and session of the object.
     */
    public Data(MetadataInterface mi) throws RemoteException {
        this((Repository) mi.getRepository());
    }

    private Data(Repository repository) {
        _repository = repository;
    }

    /**
     * Data of a signed-in user, on the user's metadata server.
     */
    public Data(UserContextInterface userContext) throws RemoteException {
        // The repository is the foundation repository of the user's first server.
        this((Repository) ((MetadataServerInterface) userContext.getServers().get(0)).getFoundationRepository());
        _userContext = userContext;
    }

    /**
     * @param connection the metadata server: "host:port;user;password;group" (the command line) or
     *            "host:port/user:password[/domain]" (the web application)
     * @param services "host:port;user;password;cell" of the services
     * @param config the XML format version
     * @param locale for example "en_us"; empty for the default locale
     */
    public static DataInterface createdata(String connection, String services, String config, String locale) throws Exception {
        // A connection without ";" is the web form. "h:8561/u:pw/dom" splits on "/" and ":" into
        // h, 8561, u, pw, dom, with the user at 2; "h:8561;u;pw;grp" splits on ";" into h:8561, u,
        // pw, grp, with the user at 1.
        boolean web = connection.indexOf(';') < 0;
        String[] server = web ? connection.split("[/:]") : connection.split(";");
        int user = web ? 2 : 1;
        // A missing user or password becomes "".
        String name = server.length > user ? server[user] : "";
        String password = server.length > user + 1 ? server[user + 1] : "";
        // Only the host is passed on; the port after ":" is dropped.
        Data data = new Data(Repository.connect(server[0].split(":")[0], name, password));
        synchronized (Data.class) {
            if (users == null) {
                users = new UserService();
            }
        }
        // The group or domain follows the password, and is null when absent.
        data._userContext = users.newUser(name, password, server.length > user + 2 ? server[user + 2] : null);
        if (locale != null && locale.length() > 0) {
            String[] parts = locale.split("_");
            // "en_us" gives Locale("en", "US"); "fr" gives Locale("fr").
            data._locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase()) : new Locale(parts[0]);
        }
        return data;
    }

    // ------------------------------------------------------------------ dates

    private static SimpleDateFormat date9() {
        // A new format is made on every call, as SimpleDateFormat is not thread-safe; Locale.US
        // gives the English month names DATE9 uses.
        SimpleDateFormat format = new SimpleDateFormat("ddMMMyyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Not lenient, so "31FEB2024" fails instead of rolling over into March.
        format.setLenient(false);
        return format;
    }

    /**
     * @return the date of a DATE9 string, in any case
     * @throws IllegalArgumentException when it is not one
     */
    public static Date getDate9(String s) {
        try {
            return date9().parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date (ddMMMyyyy): " + s, e);
        }
    }

    /**
     * @return the dates of a list of DATE9 strings separated by "," or ":"
     */
    public static Date[] getDate9s(String s) {
        List<Date> dates = new ArrayList<Date>();
        // "01JAN2024:31JAN2024" gives the two ends, not the days between. Empty parts are skipped;
        // any other part that is not a date throws.
        for (String part : s.split("[,:]")) {
            if (part.trim().length() > 0) {
                dates.add(getDate9(part));
            }
        }
        return dates.toArray(new Date[dates.size()]);
    }

    public static String getDate9String(Date date) {
        // The format writes "Mar"; DATE9 wants "MAR".
        return date9().format(date).toUpperCase(Locale.US);
    }

    /**
     * @return the date of a DATE9 string, or origin when the string names no date
     */
    public static Date resolveDate(String s, Date origin) {
        try {
            return getDate9(s);
        } catch (RuntimeException e) {
            return origin;
        }
    }

    /**
     * Resolves a list of dates separated by ",", where an item may also be a range "start:end" or
     * "start-end"; every date named is returned in order. A date that does not resolve is left
     * out (or replaced by origin, when one is given).
     */
    public static Date[] resolveDates(String s, Date origin) {
        List<Date> dates = new ArrayList<Date>();
        if (s != null) {
            for (String item : s.split(",")) {
                // "01JAN2024-31JAN2024" splits into its two ends, not the days between. With
                // origin given, an empty or bad part, like the middle of "a,,b", gives origin in
                // its place.
                for (String part : item.split("[:-]")) {
                    Date date = resolveDate(part, origin);
                    if (date != null) {
                        dates.add(date);
                    }
                }
            }
        }
        return dates.toArray(new Date[dates.size()]);
    }

    public static Date[] resolveDates(String s) {
        return resolveDates(s, null);
    }

    /**
     * @return the DATE9 string of the date, "" for none
     */
    public static String getStandardDateString(Date date) {
        return date == null ? "" : getDate9String(date);
    }

    /**
     * Formats a list of DATE9 dates and ranges, "a,b:c", in the locale: the items joined by
     * separator, the two ends of a range by rangeSeparator.
     */
    public static String getFormattedStandardDates(String dates, String separator, String rangeSeparator, Locale locale) {
        StringBuilder formatted = new StringBuilder();
        for (String item : dates.split(",")) {
            if (item.trim().length() > 0) {
                // Only the first two ends of an item count; anything after a second ":" is
                // ignored.
                String[] ends = item.split(":");
                formatted.append(formatted.length() > 0 ? separator : "").append(getFormattedDate(ends[0], locale));
                if (ends.length > 1) {
                    formatted.append(rangeSeparator).append(getFormattedDate(ends[1], locale));
                }
            }
        }
        return formatted.toString();
    }

    /**
     * @return a medium date format of the locale, in GMT like the DATE9 dates
     */
    public static DateFormat getDateFormat(Locale locale) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        // In GMT like the DATE9 dates, so a date read as midnight GMT shows as the same day
        // whatever the default time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String getFormattedDate(Date date, Locale locale) {
        return getDateFormat(locale).format(date);
    }

    /**
     * @param date a DATE9 string
     */
    public static String getFormattedDate(String date, Locale locale) {
        return getFormattedDate(getDate9(date), locale);
    }

    // ------------------------------------------------------------------ text

    /**
     * URL-encodes text as UTF-8.
     *
     * @param spaceAsPercent true to write a space as "%20", false as "+"
     */
    public static String encode(String s, boolean spaceAsPercent) {
        try {
            String encoded = URLEncoder.encode(s, "UTF-8");
            // URLEncoder writes a space as "+" and a "+" of the text as "%2B", so the replace
            // after encoding changes only spaces.
            return spaceAsPercent ? encoded.replace("+", "%20") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-decodes UTF-8 text.
     *
     * @param plusIsLiteral true to keep "+" as it is, false to read it as a space
     */
    public static String decode(String s, boolean plusIsLiteral) {
        try {
            // Turning "+" into "%2B" first makes the decoder give "+" back rather than a space.
            return URLDecoder.decode(plusIsLiteral ? s.replace("+", "%2B") : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the key that finds the object again
     */
    public static String getSearchId(MetadataInterface mi) throws Exception {
        return mi.getReposKey();
    }

    /**
     * @return <exception class><message> for the error, with a nested <exception> for each cause,
     *         depth levels at most
     */
    public static Document formatExceptionDocument(Throwable t, int depth, Locale locale) {
        Dom dom = new Dom();
        Document document = dom.create("exception");
        Element e = document.getDocumentElement();
        // Each cause is nested in the element of the one before; a depth of 0 gives an empty
        // <exception>.
        for (int i = 0; t != null && i < depth; i++, t = t.getCause()) {
            e = i == 0 ? e : dom.addElement(e, "exception");
            e.setAttribute("class", t.getClass().getName());
            // Without a message the exception's toString is written.
            dom.addElement(e, "message", t.getLocalizedMessage() == null ? t.toString() : t.getLocalizedMessage());
        }
        return document;
    }

    // ------------------------------------------------------------------ numbers

    /**
     * Formats every numeric column of the rows below root: each gets a sibling prefix+column with
     * the value in the locale's number format.
     */
    public static void format(Element root, String prefix, Locale locale) {
        format(root, null, null, prefix, locale);
    }

    /**
     * Formats the listed columns (comma-separated) of the rows below root, as format(root, prefix,
     * locale) does for all.
     */
    public static void format(Element root, String columns, String prefix, Locale locale) {
        format(root, columns, null, prefix, locale);
    }

    /**
     * Formats the listed columns (comma-separated; null for every numeric column) of the rows
     * below root; a stored process's column e_X is column X. A row's column formatColumn names the
     * workspace's format of its values (COMMAw.d,
     * DOLLARw.d, PERCENTw.d, w.d); without one the locale's number format is used. The result goes
     * into a sibling column prefix+column, or, when prefix is null, into the attribute "f" of the
     * column.
     */
    public static void format(Element root, String columns, String formatColumn, String prefix, Locale locale) {
        if (root == null) {
            return;
        }
        Dom dom = new Dom();
        List<String> names = columns == null ? null : Arrays.asList(columns.split(","));
        List<Element> cells = new ArrayList<Element>();
        // getElementsByTagName gives a live list, so all cells are collected before any element is
        // added; the new prefix+column elements are never visited and formatted again.
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // A cell is a leaf whose parent element is its row. With no list, leaves whose name
            // starts with the prefix are skipped, as those hold earlier results.
            if (e.getElementsByTagName("*").getLength() == 0 && e.getParentNode() instanceof Element
                    && (names == null ? !e.getTagName().startsWith(String.valueOf(prefix))
                            : names.contains(e.getTagName()) || names.contains(e.getTagName().replaceFirst("^e_", "")))) {
                cells.add(e);
            }
        }
        for (Element cell : cells) {
            double value;
            try {
                // A cell whose text is not a number is left alone.
                value = Double.parseDouble(dom.getStringValue(cell).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            Element row = (Element) cell.getParentNode();
            String sasFormat = formatColumn == null ? ""
                    : dom.getString(row, (cell.getTagName().startsWith("e_") ? "e_" : "") + formatColumn);
            String text = formatNumber(value, sasFormat, locale);
            if (prefix == null) {
                cell.setAttribute("f", text);
            } else {
                Element target = dom.getElement(row, prefix + cell.getTagName());
                // An existing target is overwritten, so formatting twice leaves one value.
                dom.setStringValue(target != null ? target : dom.addElement(row, prefix + cell.getTagName()), text);
            }
        }
    }

    /**
     * With the US locale and 1234.567: no format gives "1,234.57", "COMMA10.2" gives "1,234.57",
     * "8." gives "1235"; "PERCENT8.1" of 0.256 gives "25.6%".
     */
    private static String formatNumber(double value, String sasFormat, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Matcher m = SAS_FORMAT.matcher(sasFormat.trim());
        String name = "";
        int decimals = -1;
        if (m.matches()) {
            name = m.group(1).toUpperCase(Locale.US);
            // "8." has empty decimals, read as 0; no match leaves -1, meaning no format.
            decimals = m.group(3).length() > 0 ? Integer.parseInt(m.group(3)) : 0;
        }
        NumberFormat format;
        if (name.equals("PERCENT")) {
            format = NumberFormat.getPercentInstance(locale);
        } else if (name.equals("DOLLAR")) {
            // DOLLAR always formats as US dollars, whatever the locale.
            format = NumberFormat.getCurrencyInstance(Locale.US);
        } else {
            format = NumberFormat.getNumberInstance(locale);
            // Grouping only for COMMA or with no format; a plain w.d prints no group separators.
            format.setGroupingUsed(name.equals("COMMA") || decimals < 0);
        }
        if (decimals >= 0) {
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
        } else {
            // With no format, at most two decimals, and none where they are not needed.
            format.setMaximumFractionDigits(2);
        }
        return format.format(value);
    }

    // ------------------------------------------------------------------ metadata

    private RepositoryObject object(MetadataInterface mi) throws Exception {
        return _repository.get(mi.getReposId());
    }

    public MetadataInterface fetch(String keyOrQuery) throws Exception {
        List<RepositoryObject> found = _repository.find(keyOrQuery);
        // Only the first match counts; null when nothing matches.
        return found.isEmpty() ? null : _repository.wrap(found.get(0));
    }

    public List searchFetch(String query) throws Exception {
        List<MetadataInterface> found = new ArrayList<MetadataInterface>();
        for (RepositoryObject o : _repository.find(query)) {
            found.add(_repository.wrap(o));
        }
        return found;
    }

    /**
     * @return <metadata> with an <item id key name smart folder> per object; with flag 1 each item
     *         has its url, with flag 2 it holds its <attribute name>value</attribute>s, with flag
     *         0x10 its <extension name>value</extension>s; with flag 0x8000 the items stand in a
     *         <folder type> per public type
     */
    public Document metadata(String query, int flags) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("metadata");
        for (RepositoryObject o : _repository.find(query)) {
            Element parent = document.getDocumentElement();
            // With flag 0x8000 an item goes into the <folder> of its public type, made when that
            // type is first met.
            if ((flags & 0x8000) != 0) {
                Element folder = dom.findElement(parent, "folder", "type", o.getPublicType());
                parent = folder != null ? folder : dom.addElement(parent, "folder");
                parent.setAttribute("type", o.getPublicType());
            }
            Element item = item(dom, parent, o);
            if ((flags & 1) != 0) {
                item.setAttribute("url", _repository.url(o));
            }
            if ((flags & 2) != 0) {
                for (Map.Entry<String, String> attribute : o.getAttributes().entrySet()) {
                    dom.addElement(item, "attribute", attribute.getValue()).setAttribute("name", attribute.getKey());
                }
            }
            if ((flags & 0x10) != 0) {
                for (RepositoryObject extension : o.associated("Extensions")) {
                    dom.addElement(item, "extension", extension.getValue()).setAttribute("name", extension.getName());
                }
            }
        }
        return document;
    }

    private Element item(Dom dom, Element parent, RepositoryObject o) {
        Element item = dom.addElement(parent, "item");
        // The id and key attributes both hold the object's key.
        item.setAttribute("id", o.getKey());
        item.setAttribute("key", o.getKey());
        item.setAttribute("name", o.getName());
        item.setAttribute("smart", o.getPublicType());
        item.setAttribute("folder", _repository.path(o));
        return item;
    }

    /**
     * @param key a folder key, or a folder path "/a/b" ("/" for the top)
     * @return <folder-contents>: a <folder key url name> for the folder (url "root") and each
     *         folder below it, and an <item id name smart> for every other object below it
     */
    public Document folder(String key, String types, Object options, int flags) throws Exception {
        // A path is looked up as a folder, anything else as a query, where the last Tree found
        // wins.
        RepositoryObject root = key.startsWith("/") ? _repository.folder(key) : null;
        for (RepositoryObject o : key.startsWith("/") ? new ArrayList<RepositoryObject>() : _repository.find(key)) {
            if (o.getType().equals("Tree")) {
                root = o;
            }
        }
        // "/" names no object; root then stays null, which stands for the top.
        if (root == null && !key.equals("/")) {
            throw new Exception("The folder " + key + " cannot be found.");
        }
        Dom dom = new Dom();
        Document document = dom.create("folder-contents");
        addFolder(dom, document.getDocumentElement(), root, "root");
        return document;
    }

    /**
     * @param folder null for the top of the tree, "/"
     */
    private void addFolder(Dom dom, Element parent, RepositoryObject folder, String url) {
        Element element = dom.addElement(parent, "folder");
        element.setAttribute("key", folder == null ? "/" : folder.getKey());
        element.setAttribute("url", url);
        element.setAttribute("name", folder == null ? "" : folder.getName());
        for (RepositoryObject o : _repository.children(folder == null ? "" : folder.getId())) {
            if (o.getType().equals("Tree")) {
                // Subfolders and items are added to the same parent as this folder, so the listing
                // is flat, while the recursion still covers the whole tree below.
                addFolder(dom, parent, o, _repository.path(o) + "/" + o.getName());
            } else {
                item(dom, parent, o);
            }
        }
    }

    /**
     * @param pathOrKey a folder path "/a/b", an SBIP folder URL or a folder key
     * @return the folder, or null
     */
    public FolderInterface getFolderInterface(String pathOrKey) throws Exception {
        RepositoryObject folder = null;
        if (pathOrKey.startsWith("/")) {
            folder = _repository.folder(pathOrKey);
        } else {
            for (RepositoryObject o : _repository.find(pathOrKey)) {
                if (o.getType().equals("Tree")) {
                    folder = o;
                }
            }
        }
        return folder == null ? null : (FolderInterface) _repository.wrap(folder);
    }

    /**
     * Creates the object an URL names: "[SBIP://server]/folder path/name(PublicType)"; "(content)"
     * makes a content item, any other type a Transformation.
     */
    public MetadataInterface createMetadata(String url, Map fields, Map extensions, Map attributes, boolean overwrite) throws Exception {
        String path = url.replaceFirst("^SBIP://[^/]*", "");
        int slash = path.lastIndexOf('/');
        int open = path.lastIndexOf('(');
        String folderPath = slash == -1 ? "" : path.substring(0, slash);
        String name = path.substring(slash + 1, open);
        String type = path.substring(open + 1, path.length() - 1);
        RepositoryObject folder = _repository.folder(folderPath);
        // An empty path means the top, which has no folder object.
        if (folder == null && folderPath.length() > 0) {
            throw new Exception("The folder " + folderPath + " cannot be found.");
        }
        // An object with the same name and public type is refused, or deleted first when overwrite
        // is true.
        for (RepositoryObject o : _repository.children(folder == null ? "" : folder.getId())) {
            if (o.getName().equals(name) && type.equals(o.getPublicType())) {
                if (!overwrite) {
                    throw new Exception(_repository.url(o) + " already exists.");
                }
                _repository.delete(o);
            }
        }
        RepositoryObject o = (RepositoryObject) _repository.createMetadata(name, type.equals("content") ? "ContentItem" : "Transformation");
        o.setPublicType(type);
        o.setFolder(folder == null ? "" : folder.getId());
        if (fields != null) {
            o.getFields().putAll(fields);
        }
        if (extensions != null) {
            for (Object extension : extensions.entrySet()) {
                Map.Entry e = (Map.Entry) extension;
                RepositoryObject value = (RepositoryObject) _repository.createMetadata(String.valueOf(e.getKey()), "Extension");
                value.setValue(String.valueOf(e.getValue()));
                o.associated("Extensions").add(value);
            }
        }
        if (attributes != null) {
            o.getAttributes().putAll(attributes);
        }
        // One save covers the object with its fields, extensions and attributes.
        _repository.save();
        return _repository.wrap(o);
    }

    /**
     * @return the name, or the name with the first free " {open}n{close}" suffix, when the folder
     *         holds an object of that name
     */
    public String getUniqueName(String folderEntityKey, String name, String open, String close) throws Exception {
        List<String> names = new ArrayList<String>();
        RepositoryObject folder = _repository.get(folderEntityKey);
        for (RepositoryObject o : _repository.children(folder == null ? "" : folder.getId())) {
            names.add(o.getName());
        }
        String unique = name;
        // With "(" and ")", when "Report" and "Report (1)" exist the result is "Report (2)".
        for (int i = 1; names.contains(unique); i++) {
            unique = name + " " + open + i + close;
        }
        return unique;
    }

    public String getAuthServerName() throws Exception {
        return _repository.getServerName();
    }

    public Object getField(MetadataInterface mi, String field) throws Exception {
        return object(mi).getFields().get(field);
    }

    public void setField(MetadataInterface mi, String field, String value) throws Exception {
        object(mi).getFields().put(field, value);
        _repository.save();
    }

    /**
     * @return the property, or null when the object has none of that name and create is false; a
     *         property created here starts empty
     */
    public PropertyInterface getMetadataProperty(MetadataInterface mi, final String name, boolean create) throws Exception {
        final RepositoryObject o = object(mi);
        if (o.property(name) == null) {
            if (!create) {
                return null;
            }
            o.setPropertyValue(name, "");
        }
        // The view reads the property afresh on each call; update saves the whole repository.
        return new PropertyInterface() {
            public String getValue() {
                return o.property(name);
            }

            public void setValue(String value) {
                o.setPropertyValue(name, value);
            }

            public void update() throws ServiceException {
                _repository.save();
            }
        };
    }

    public void setMetadataProperty(MetadataInterface mi, String name, String value) throws Exception {
        object(mi).setPropertyValue(name, value);
        _repository.save();
    }

    /**
     * @param roles comma-separated, for example "Created,Modified"
     */
    public void setMetadataRoles(MetadataInterface mi, String roles) throws Exception {
        List<String> held = object(mi).getRoles();
        for (String role : roles.split(",")) {
            // Roles are trimmed, and a role already held is not added again.
            if (!held.contains(role.trim())) {
                held.add(role.trim());
            }
        }
        _repository.save();
    }

    public void setMetadataContent(String key, String content, String mimeType) throws Exception {
        _repository.get(key).setContent(content, mimeType);
        _repository.save();
    }

    /**
     * @return the object of a key or URL
     * @throws Exception when there is none
     */
    private RepositoryObject object(String key) throws Exception {
        List<RepositoryObject> found = _repository.find(key);
        if (found.isEmpty()) {
            throw new Exception("The object " + key + " cannot be found.");
        }
        return found.get(0);
    }

    public FolderInterface createFolder(String key, String name) throws Exception {
        return ((FolderInterface) _repository.wrap(object(key))).makeSubfolder(name);
    }

    public Object getField(String key, String field) throws Exception {
        return object(key).getFields().get(field);
    }

    /**
     * @param list the fields to give, comma-separated; empty for all
     * @return <fields key> with a <field name>value</field> per field
     */
    public Document getMetadataFields(String key, String list) throws Exception {
        Map<String, String> fields = object(key).getFields();
        Dom dom = new Dom();
        Document document = dom.create("fields");
        document.getDocumentElement().setAttribute("key", key);
        // An empty or null list gives every field; listed names are trimmed.
        for (String name : list == null || list.length() == 0 ? fields.keySet() : Arrays.asList(list.split(","))) {
            dom.addElement(document, "field", fields.get(name.trim())).setAttribute("name", name.trim());
        }
        return document;
    }

    /**
     * @return <properties key> with a <property name>value</property> per property
     */
    public Document getMetadataProperties(String key) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("properties");
        document.getDocumentElement().setAttribute("key", key);
        for (RepositoryObject property : object(key).associated("Properties")) {
            dom.addElement(document, "property", property.getValue()).setAttribute("name", property.getName());
        }
        return document;
    }

    public String getMetadataProperty(String key, String name) throws Exception {
        return object(key).property(name);
    }

    /**
     * Sets the properties; one the object does not have is added when create is true, else left out.
     */
    public void setMetadataProperties(String key, Map properties, boolean create) throws Exception {
        RepositoryObject o = object(key);
        for (Object property : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) property;
            if (create || o.property(String.valueOf(entry.getKey())) != null) {
                o.setPropertyValue(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        _repository.save();
    }

    public String getMetadataContent(String key) throws Exception {
        return object(key).getContent();
    }

    /**
     * @return the object's content read as XML
     */
    public Document getMetadataDocument(String key) throws Exception {
        return new Dom().create(new InputSource(new StringReader(getMetadataContent(key))));
    }

    public void setMetadataContent(String key, Document document) throws Exception {
        setMetadataContent(key, new Dom().nodestring(document, false), "text/xml");
    }

    public void setMetadataRoles(String key, String roles) throws Exception {
        setMetadataRoles(fetch(key), roles);
    }

    /**
     * Adds the keywords (comma-separated) the object does not hold yet to its field Keywords.
     */
    public void addMetadataKeywords(String key, String keywords) throws Exception {
        List<String> held = new ArrayList<String>();
        String current = object(key).getFields().get("Keywords");
        // The held and new keywords are merged, trimmed, and empty or repeated ones dropped in
        // first-seen order: "a,b" plus "b, c" gives "a,b,c".
        for (String keyword : ((current == null ? "" : current) + "," + keywords).split(",")) {
            if (keyword.trim().length() > 0 && !held.contains(keyword.trim())) {
                held.add(keyword.trim());
            }
        }
        setMetadataKeywords(key, String.join(",", held));
    }

    public void setMetadataKeywords(String key, String keywords) throws Exception {
        object(key).getFields().put("Keywords", keywords);
        _repository.save();
    }

    /**
     * @return "SBIP://server/folder path/name(PublicType)"
     */
    public String getUrl(String key) throws Exception {
        return _repository.url(object(key));
    }

    /**
     * Copies the object into the folder (a key or URL), under the name, or its own when the name
     * is empty.
     *
     * @return a status whose tag "key" is the copy's key
     */
    public Status copyMetadata(String key, String destination, String name) throws Exception {
        RepositoryObject o = object(key);
        RepositoryObject copy = _repository.copy(o, object(destination), name == null || name.length() == 0 ? o.getName() : name);
        Status status = new Status("copy");
        status.addTag("key", copy.getKey());
        return status;
    }

    public void moveMetadata(String key, String destination) throws Exception {
        object(key).setFolder(object(destination).getId());
        _repository.save();
    }

    /**
     * Deletes the object as its type does.
     */
    /**
     * @return the status with the key and, as public type:name, the object deleted
     */
    public Status deleteMetadata(String key) throws Exception {
        RepositoryObject o = object(key);
        String deleted = o.getPublicType() + ":" + o.getName();
        _repository.wrap(o).delete();
        Status status = new Status("delete");
        status.addTag("key", key);
        status.addTag("deleted", deleted);
        return status;
    }

    /**
     * @return <types> with a <type name> per public type held in the repository
     */
    public Document getTypes() throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("types");
        List<String> types = new ArrayList<String>();
        List<RepositoryObject> objects = _repository.children("");
        // Walks the tree breadth-first by appending each object's children to the list being
        // walked; the index loop, unlike an iterator, allows the list to grow. Types come in order
        // of first sight.
        for (int i = 0; i < objects.size(); i++) {
            RepositoryObject o = objects.get(i);
            objects.addAll(_repository.children(o.getId()));
            if (!types.contains(o.getPublicType())) {
                types.add(o.getPublicType());
                dom.addElement(document, "type").setAttribute("name", o.getPublicType());
            }
        }
        return document;
    }

    /**
     * @return <groups key> with a <group name> per group that holds the person or group, directly
     *         or not
     */
    public Document getGroups(String key, int flags) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("groups");
        document.getDocumentElement().setAttribute("key", key);
        List<String> identities = _repository.identities(object(key).getName());
        // Every identity after the first is listed. subList(1, …) throws when the list is empty.
        for (String group : identities.subList(1, identities.size())) {
            dom.addElement(document, "group").setAttribute("name", group);
        }
        return document;
    }

    /**
     * @return <storedprocess> with the process's item and its <source>
     */
    public Document getStoredProcess(String url) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("storedprocess");
        RepositoryObject process = object(url);
        item(dom, document.getDocumentElement(), process);
        dom.addElement(document, "source", process.getContent());
        return document;
    }

    public Document getInformationMap(String key) throws Exception {
        throw new Exception("The metadata server serves no information map: " + key);
    }

    public Document getInformationMapData(String key, String datasource, String items, String filters, Map properties) throws Exception {
        return getInformationMap(key);
    }

    /**
     * @return the software component registered under the application's name
     */
    private RepositoryObject application(String application) throws Exception {
        return object("Name=\"" + application + "\" PublicType=SoftwareComponent");
    }

    /**
     * @return "host:port" of the application's server
     */
    public String getApplicationConnection(String application) throws Exception {
        Map<String, String> fields = application(application).getFields();
        // A missing Host or Port shows as "null".
        return fields.get("Host") + ":" + fields.get("Port");
    }

    public String getApplicationProperty(String application, String name) throws Exception {
        return application(application).property(name);
    }

    /**
     * @param create false to refuse a property the application does not have
     */
    public void setApplicationProperty(String application, String name, String value, boolean create) throws Exception {
        RepositoryObject o = application(application);
        if (!create && o.property(name) == null) {
            throw new Exception("The application " + application + " has no property " + name + ".");
        }
        o.setPropertyValue(name, value);
        _repository.save();
    }

    /**
     * @return <capabilities application> with a <capability name> per capability associated with
     *         the application
     */
    public Document getApplicationCapabilities(String application) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("capabilities");
        document.getDocumentElement().setAttribute("application", application);
        for (RepositoryObject capability : application(application).associated("Capabilities")) {
            dom.addElement(document, "capability").setAttribute("name", capability.getName());
        }
        return document;
    }

    // ------------------------------------------------------------------ tables

    /**
     * Assigns the library of a URL "libraryId/Library" in the workspace.
     *
     * @return its libref
     */
    private String assign(String libraryUrl) throws Exception {
        RepositoryObject library = _repository.get(libraryUrl);
        if (library == null) {
            throw new Exception("The library " + libraryUrl + " cannot be found.");
        }
        Map<String, String> fields = library.getFields();
        // The workspace is made on first use and kept until refresh.
        if (_workspace == null) {
            _workspace = new Workspace();
        }
        // The library is assigned on every call, also when it already is.
        _workspace.DataService().AssignLibref(fields.get("Libref"), fields.get("Engine"), fields.get("Path"), "");
        return fields.get("Libref");
    }

    public Connection sqlconnection(String libraryUrl) throws Exception {
        assign(libraryUrl);
        return connection();
    }

    /**
     * @return a connection to the workspace, where assign has put the libraries
     */
    private Connection connection() throws SQLException {
        return new MVAConnection(_workspace.DataService(), new Properties());
    }

    /**
     * @return <root><results> with a <data> per row, a child element per column (lower-case
     *         names); the value of the class column is also an attribute of the row
     */
    public Document sql(String libraryUrl, String sql, String classColumn) throws Exception {
        return sqlrows(libraryUrl, sql, classColumn, 0, -1);
    }

    /**
     * Runs a query as sql does, giving count rows after the first skipped ones (a count below 0
     * for all).
     */
    public Document sqlrows(String libraryUrl, String sql, String classColumn, int first, int count) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("root");
        Element results = dom.addElement(document, "results");
        Connection connection = sqlconnection(libraryUrl);
        try {
            Statement statement = connection.createStatement();
            if (statement.execute(sql)) {
                ResultSet rows = statement.getResultSet();
                ResultSetMetaData columns = rows.getMetaData();
                // Rows are read only as far as needed: with first 10 and count 5, rows 0–9 are
                // read and dropped, rows 10–14 kept, and reading stops.
                for (int n = 0; (count < 0 || n < first + count) && rows.next(); n++) {
                    if (n < first) {
                        continue;
                    }
                    Element row = dom.addElement(results, "data");
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        String column = columns.getColumnLabel(i).toLowerCase(Locale.US);
                        // SQL NULL becomes "".
                        String value = rows.getString(i) == null ? "" : rows.getString(i);
                        dom.addElement(row, column, value);
                        if (column.equalsIgnoreCase(classColumn)) {
                            row.setAttribute(column, value);
                        }
                    }
                }
            }
        } finally {
            connection.close();
        }
        return document;
    }

    /**
     * Runs an update statement in the library.
     *
     * @return a status whose tag "count" is the number of rows changed
     */
    public Status sqlupdate(String libraryUrl, String sql) throws Exception {
        Connection connection = sqlconnection(libraryUrl);
        try {
            Statement statement = connection.createStatement();
            Status status = new Status("sqlupdate");
            status.addTag("count", Integer.toString(statement.executeUpdate(sql)));
            statement.close();
            return status;
        } finally {
            connection.close();
        }
    }

    /**
     * @return the libref of the library
     */
    public String schemaname(String libraryUrl) throws Exception {
        return assign(libraryUrl);
    }

    /**
     * @return <schemas> with a <schema name> per library assigned in the workspace
     */
    public Document schemas(String libraryUrl) throws Exception {
        Dom dom = new Dom();
        Document document = dom.create("schemas");
        Connection connection = sqlconnection(libraryUrl);
        try {
            ResultSet rs = connection.getMetaData().getSchemas();
            while (rs.next()) {
                dom.addElement(document, "schema").setAttribute("name", rs.getString("TABLE_SCHEM").toLowerCase(Locale.US));
            }
        } finally {
            connection.close();
        }
        return document;
    }

    /**
     * @return <schema name> with a <table name> per table of the library
     */
    public Document schema(String libraryUrl) throws Exception {
        String libref = assign(libraryUrl);
        Dom dom = new Dom();
        Document document = dom.create("schema");
        document.getDocumentElement().setAttribute("name", libref);
        Connection connection = connection();
        try {
            // Libref and table are upper-cased for the lookup; the names come back lower-cased.
            ResultSet rs = connection.getMetaData().getTables(null, libref.toUpperCase(Locale.US), null, null);
            while (rs.next()) {
                dom.addElement(document, "table").setAttribute("name", rs.getString("TABLE_NAME").toLowerCase(Locale.US));
            }
        } finally {
            connection.close();
        }
        return document;
    }

    /**
     * @return the library's tables, as schema gives them, with the library's item
     */
    public Document getLibrary(String key) throws Exception {
        Document document = schema(key);
        item(new Dom(), document.getDocumentElement(), object(key));
        return document;
    }

    private List<String> columns(Connection connection, String libref, String table) throws SQLException {
        List<String> columns = new ArrayList<String>();
        ResultSet rs = connection.getMetaData().getColumns(null, libref.toUpperCase(Locale.US), table.toUpperCase(Locale.US), null);
        while (rs.next()) {
            columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.US));
        }
        rs.close();
        return columns;
    }

    /**
     * @return <table name library> with a <field column type length> per column
     */
    public Document table(String tableUrl, String id, String fields, String filters, String tag) throws Exception {
        int slash = tableUrl.lastIndexOf('/');
        String table = tableUrl.substring(slash + 1);
        String libref = assign(tableUrl.substring(0, slash));
        Dom dom = new Dom();
        Document document = dom.create("table");
        document.getDocumentElement().setAttribute("name", table);
        document.getDocumentElement().setAttribute("library", libref);
        Connection connection = connection();
        try {
            ResultSet rs = connection.getMetaData().getColumns(null, libref.toUpperCase(Locale.US), table.toUpperCase(Locale.US), null);
            while (rs.next()) {
                Element field = dom.addElement(document, "field");
                field.setAttribute("column", rs.getString("COLUMN_NAME").toLowerCase(Locale.US));
                field.setAttribute("type", rs.getString("TYPE_NAME").toLowerCase(Locale.US));
                field.setAttribute("length", rs.getString("COLUMN_SIZE"));
            }
        } finally {
            connection.close();
        }
        return document;
    }

    /**
     * Keeps, in every row of the document, only the listed columns (comma-separated; a stored
     * process's column e_X is column X); a row is an element whose children are all plain values.
     */
    public void fields(Document document, String columns) throws Exception {
        List<String> keep = Arrays.asList(columns.split(","));
        NodeList all = document.getElementsByTagName("*");
        Dom dom = new Dom();
        for (int i = 0; i < all.getLength(); i++) {
            Element row = (Element) all.item(i);
            List<Element> cells = dom.getChildren(row, "*");
            // A row is an element that has children, all of them leaves.
            boolean isRow = !cells.isEmpty();
            for (Element cell : cells) {
                isRow &= cell.getElementsByTagName("*").getLength() == 0;
            }
            if (isRow) {
                for (Element cell : cells) {
                    if (!keep.contains(cell.getTagName()) && !keep.contains(cell.getTagName().replaceFirst("^e_", ""))) {
                        row.removeChild(cell);
                    }
                }
            }
        }
    }

    /**
     * The values of a row that are columns of the table: child elements holding text, as <col>v</col>
     * or <value name="col">v</value>.
     */
    private Map<String, String> values(Element row, List<String> columns) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Element cell : new Dom().getChildren(row, "*")) {
            String name = cell.getTagName().equals("value") ? cell.getAttribute("name") : cell.getTagName();
            // Only leaves whose name matches a column, case aside, are taken; the map keeps
            // document order.
            if (cell.getElementsByTagName("*").getLength() == 0 && columns.contains(name.toLowerCase(Locale.US))) {
                values.put(name.toLowerCase(Locale.US), cell.getTextContent());
            }
        }
        return values;
    }

    private Status write(String tableUrl, Element row, String action) throws Exception {
        boolean insert = action.equals("insert");
        int slash = tableUrl.lastIndexOf('/');
        String table = tableUrl.substring(slash + 1);
        String libref = assign(tableUrl.substring(0, slash));
        Connection connection = connection();
        try {
            Map<String, String> values = values(row, columns(connection, libref, table));
            // Update and delete take the id out so it is not set as a column; an insert keeps id
            // as one of its columns.
            String id = insert ? null : values.remove("id");
            StringBuilder sql = new StringBuilder();
            if (action.equals("delete")) {
                sql.append("delete from " + libref + "." + table + " where id=?");
                // A delete binds only the id.
                values.clear();
                values.put("id", id);
            } else {
                StringBuilder marks = new StringBuilder();
                for (String column : values.keySet()) {
                    // An update builds "a=?, b=?"; an insert "a, b", with the marks "?, ?".
                    sql.append(sql.length() > 0 ? ", " : "").append(column).append(insert ? "" : "=?");
                    marks.append(marks.length() > 0 ? ", ?" : "?");
                }
                if (insert) {
                    sql.insert(0, "insert into " + libref + "." + table + " (").append(") values (").append(marks).append(')');
                } else {
                    sql.insert(0, "update " + libref + "." + table + " set ").append(" where id=?");
                    // The id is put back last; the map keeps insertion order, so it binds the
                    // final "?", the one of "where id=?".
                    values.put("id", id);
                }
            }
            PreparedStatement statement = connection.prepareStatement(sql.toString());
            int i = 0;
            for (String value : values.values()) {
                // An empty value is written as SQL NULL.
                statement.setString(++i, value == null || value.length() == 0 ? null : value);
            }
            statement.executeUpdate();
            statement.close();
            return new Status(action);
        } catch (SQLException e) {
            // An SQL error comes back as status -1 with its message; other errors are thrown.
            return new Status(-1, e.getMessage());
        } finally {
            connection.close();
        }
    }

    /**
     * Inserts a row; its values that are not columns of the table are left out.
     */
    public Status insert(String tableUrl, Element row) throws Exception {
        return write(tableUrl, row, "insert");
    }

    /**
     * Updates the row of the table with the id the row holds.
     */
    public Status update(String tableUrl, Element row) throws Exception {
        return write(tableUrl, row, "update");
    }

    /**
     * Deletes the row of the table with the id the row holds.
     */
    public Status delete(String tableUrl, Element row) throws Exception {
        return write(tableUrl, row, "delete");
    }

    // ------------------------------------------------------------------ stored processes

    /**
     * Runs a stored process, named by its key "id/ClassifierMap", with the parameters.
     *
     * @param classvars "document=column[:document=column...]": the rows (e) of the named output
     *        document, or of every document whose name starts with a name that ends in "_", get the
     *        value of that column as their id
     * @return <ods> holding a <document id="NAME"><data><e>... per output, Data-StoredProcess-Parms
     *         and Data-StoredProcess-Info
     */
    public Document ods(String storedProcessUrl, String classvars, Map parms, boolean sendMetaInfo, String appName) throws Exception {
        RepositoryObject process = _repository.get(storedProcessUrl);
        if (process == null || process.getContent() == null) {
            throw new Exception("The stored process " + storedProcessUrl + " cannot be found.");
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (Object parm : parms.entrySet()) {
            Map.Entry entry = (Map.Entry) parm;
            // Every value is passed as text; a null value stays null.
            parameters.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        Document result = StoredProcessServer.execute(process.getContent(), parameters);
        Dom dom = new Dom();
        Element info = dom.addElement(result, "Data-StoredProcess-Info");
        info.setAttribute("name", process.getName());
        info.setAttribute("url", storedProcessUrl);
        info.setAttribute("application", appName);
        if (classvars != null && classvars.length() > 0) {
            // "visits=page_sk:steps_=step" gives each <e> of the document visits the id from its
            // e_page_sk, and each <e> of every document whose id starts with "steps_" the id from
            // its e_step.
            for (String classvar : classvars.split(":")) {
                String[] rule = classvar.split("=");
                for (Element document : dom.getChildren(result.getDocumentElement(), "document")) {
                    String id = document.getAttribute("id");
                    if (rule[0].endsWith("_") ? id.startsWith(rule[0]) : id.equals(rule[0])) {
                        // Rows named e are found at any depth below the document.
                        NodeList rows = document.getElementsByTagName("e");
                        for (int i = 0; i < rows.getLength(); i++) {
                            Element row = (Element) rows.item(i);
                            row.setAttribute("id", dom.getString(row, "e_" + rule[1]));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs a stored process as ods does.
     *
     * @return its outputs by name (the id of a document), each a document of its own
     */
    public Map odsmap(String storedProcessUrl, String classvars, Map parms, boolean sendMetaInfo, String appName) throws Exception {
        Map<String, Document> map = new LinkedHashMap<String, Document>();
        Dom dom = new Dom();
        for (Element output : dom.getChildren(ods(storedProcessUrl, classvars, parms, sendMetaInfo, appName).getDocumentElement(), "*")) {
            Document document = dom.create(output.getTagName());
            // A deep copy of the output replaces the placeholder root made just above.
            document.replaceChild(document.importNode(output, true), document.getDocumentElement());
            map.put(output.getTagName().equals("document") ? output.getAttribute("id") : output.getTagName(), document);
        }
        return map;
    }

    public Locale getLocale() {
        return _locale;
    }

    public void setLocale(Locale locale) {
        _locale = locale;
    }

    public UserContextInterface getUserContext() {
        return _userContext;
    }

    /**
     * Ends the workspace session; the next table call starts a new one.
     */
    public void refresh() {
        // The workspace is dropped, and the next assign makes a new one.
        _workspace = null;
    }

    /**
     * @param context a logger name, or an object whose class names the logger
     * @return a log4j logger
     */
    public LoggerInterface getLogger(Object context) {
        final Logger logger = context instanceof String ? Logger.getLogger((String) context) : Logger.getLogger(context.getClass());
        return new LoggerInterface() {
            public void debug(String message) {
                logger.debug(message);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warn(message);
            }

            public void error(String message) {
                logger.error(message);
            }
        };
    }

    /**
     * Nothing is held open between calls: each table call closes its own connection.
     */
    public void destroy() throws Exception {
    }
}
