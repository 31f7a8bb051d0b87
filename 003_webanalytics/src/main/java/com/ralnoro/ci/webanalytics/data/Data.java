package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.logging.LoggerInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The data access of the web analytics services, and the date, number and encoding helpers they
 * share. Dates are DATE9 strings (ddMMMyyyy, such as 05MAR2024), read and written in GMT.
 */
public class Data implements DataInterface {
    private static final Pattern SAS_FORMAT = Pattern.compile("([A-Za-z]*)(\\d*)\\.(\\d*)");

    private final MetadataInterface _mi;
    private Locale _locale = Locale.getDefault();

    /**
     * Data bound to the repository and session of the object.
     */
    public Data(MetadataInterface mi) {
        _mi = mi;
    }

    /**
     * @param connection "host:port;user;password;group" of the metadata server
     * @param services "host:port;user;password;cell" of the services
     * @param config the XML format version
     * @param locale for example "en_us"; empty for the default locale
     */
    public static DataInterface createdata(String connection, String services, String config, String locale) throws Exception {
        Data data = new Data(null);
        if (locale != null && locale.length() > 0) {
            String[] parts = locale.split("_");
            data._locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase()) : new Locale(parts[0]);
        }
        return data;
    }

    // ------------------------------------------------------------------ dates

    private static SimpleDateFormat date9() {
        SimpleDateFormat format = new SimpleDateFormat("ddMMMyyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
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
        for (String part : s.split("[,:]")) {
            if (part.trim().length() > 0) {
                dates.add(getDate9(part));
            }
        }
        return dates.toArray(new Date[dates.size()]);
    }

    public static String getDate9String(Date date) {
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

    /**
     * @return a medium date format of the locale, in GMT like the DATE9 dates
     */
    public static DateFormat getDateFormat(Locale locale) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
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
     * below root. A row's column formatColumn names the SAS format of its values (COMMAw.d,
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
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getElementsByTagName("*").getLength() == 0 && e.getParentNode() instanceof Element
                    && (names == null ? !e.getTagName().startsWith(String.valueOf(prefix)) : names.contains(e.getTagName()))) {
                cells.add(e);
            }
        }
        for (Element cell : cells) {
            double value;
            try {
                value = Double.parseDouble(dom.getStringValue(cell).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            Element row = (Element) cell.getParentNode();
            String sasFormat = formatColumn == null ? "" : dom.getString(row, formatColumn);
            String text = formatNumber(value, sasFormat, locale);
            if (prefix == null) {
                cell.setAttribute("f", text);
            } else {
                Element target = dom.getElement(row, prefix + cell.getTagName());
                dom.setStringValue(target != null ? target : dom.addElement(row, prefix + cell.getTagName()), text);
            }
        }
    }

    private static String formatNumber(double value, String sasFormat, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Matcher m = SAS_FORMAT.matcher(sasFormat.trim());
        String name = "";
        int decimals = -1;
        if (m.matches()) {
            name = m.group(1).toUpperCase(Locale.US);
            decimals = m.group(3).length() > 0 ? Integer.parseInt(m.group(3)) : 0;
        }
        NumberFormat format;
        if (name.equals("PERCENT")) {
            format = NumberFormat.getPercentInstance(locale);
        } else if (name.equals("DOLLAR")) {
            format = NumberFormat.getCurrencyInstance(Locale.US);
        } else {
            format = NumberFormat.getNumberInstance(locale);
            format.setGroupingUsed(name.equals("COMMA") || decimals < 0);
        }
        if (decimals >= 0) {
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
        } else {
            format.setMaximumFractionDigits(2);
        }
        return format.format(value);
    }

    // ------------------------------------------------------------------ the data access

    private static UnsupportedOperationException unjoined() {
        return new UnsupportedOperationException("Data is not joined to a metadata server yet");
    }

    public MetadataInterface fetch(String keyOrQuery) throws Exception {
        throw unjoined();
    }

    public List searchFetch(String query) throws Exception {
        throw unjoined();
    }

    public Document metadata(String query, int flags) throws Exception {
        throw unjoined();
    }

    public Document folder(String key, String types, Object options, int flags) throws Exception {
        throw unjoined();
    }

    public FolderInterface getFolderInterface(String pathOrKey) throws Exception {
        throw unjoined();
    }

    public MetadataInterface createMetadata(String url, Map fields, Map extensions, Map attributes, boolean overwrite) throws Exception {
        throw unjoined();
    }

    public String getUniqueName(String folderEntityKey, String name, String open, String close) throws Exception {
        throw unjoined();
    }

    public String getAuthServerName() throws Exception {
        throw unjoined();
    }

    public Object getField(MetadataInterface mi, String field) throws Exception {
        throw unjoined();
    }

    public void setField(MetadataInterface mi, String field, String value) throws Exception {
        throw unjoined();
    }

    public PropertyInterface getMetadataProperty(MetadataInterface mi, String name, boolean create) throws Exception {
        throw unjoined();
    }

    public void setMetadataProperty(MetadataInterface mi, String name, String value) throws Exception {
        throw unjoined();
    }

    public void setMetadataRoles(MetadataInterface mi, String roles) throws Exception {
        throw unjoined();
    }

    public void setMetadataContent(String key, String content, String mimeType) throws Exception {
        throw unjoined();
    }

    public Document sql(String libraryUrl, String sql, String classColumn) throws Exception {
        throw unjoined();
    }

    public Connection sqlconnection(String libraryUrl) throws Exception {
        throw unjoined();
    }

    public Document table(String tableUrl, String id, String fields, String filters, String tag) throws Exception {
        throw unjoined();
    }

    public void fields(Document document, String columns) throws Exception {
        throw unjoined();
    }

    public Status insert(String tableUrl, Element row) throws Exception {
        throw unjoined();
    }

    public Status update(String tableUrl, Element row) throws Exception {
        throw unjoined();
    }

    public Document ods(String storedProcessUrl, String classvars, Map parms, boolean sendMetaInfo, String appName) throws Exception {
        throw unjoined();
    }

    public Map odsmap(String storedProcessUrl, String classvars, Map parms, boolean sendMetaInfo, String appName) throws Exception {
        throw unjoined();
    }

    public Locale getLocale() {
        return _locale;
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

    public void destroy() throws Exception {
    }
}
