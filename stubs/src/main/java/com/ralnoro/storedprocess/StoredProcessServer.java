package com.ralnoro.storedprocess;

import com.ralnoro.iom.SAS.Workspace;
import com.ralnoro.rio.MVAConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the vendor stored-process server. A stored process's source is SQL statements
 * ending in ";", run on the workspace stand-in. A reference &amp;name in a statement is the
 * parameter of that name, bound as a value (null when not given) to the session variable @name
 * that the statement reads. Each SELECT comes back as an
 * output document named by the comment line "-- label: NAME" before it; a label holding {column}
 * makes one document per value of that column. The label Data-StoredProcess-Parms adds the columns
 * of its first row to the parameters sent back.
 *
 * The result: <ods><document id="NAME"><field column="column" tag="e_column"><label>column</label></field>...
 * <data><e><e_column>value</e_column>...</e></data></document>
 * ... <Data-StoredProcess-Parms><parm name="...">value</parm>...</Data-StoredProcess-Parms></ods>.
 */
public class StoredProcessServer {
    private static final Pattern LABEL = Pattern.compile("^\\s*--\\s*label:\\s*(\\S+)\\s*$", Pattern.MULTILINE);
    private static final Pattern PARAMETER = Pattern.compile("&([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern SPLIT = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    public static Document execute(String source, Map<String, String> parameters) throws Exception {
        Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) result.appendChild(result.createElement("ods"));
        Map<String, Element> documents = new LinkedHashMap<String, Element>();
        Map<String, String> parms = new LinkedHashMap<String, String>(parameters);
        try (Connection connection = new MVAConnection(new Workspace().DataService(), new Properties())) {
            for (String statement : source.split(";\\s*(\\n|$)")) {
                Matcher label = LABEL.matcher(statement);
                String name = label.find() ? label.group(1) : null;
                String sql = LABEL.matcher(statement).replaceAll("").trim();
                if (sql.isEmpty()) {
                    continue;
                }
                Matcher reference = PARAMETER.matcher(sql);
                while (reference.find()) {
                    try (PreparedStatement set = connection.prepareStatement("set @" + reference.group(1) + " = ?")) {
                        String value = parms.get(reference.group(1));
                        set.setString(1, value == null || value.isEmpty() ? null : value);
                        set.execute();
                    }
                }
                PreparedStatement prepared = connection.prepareStatement(PARAMETER.matcher(sql).replaceAll("@$1"));
                if (!prepared.execute()) {
                    prepared.close();
                    continue;
                }
                ResultSet rows = prepared.getResultSet();
                ResultSetMetaData columns = rows.getMetaData();
                List<String> names = new ArrayList<String>();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    names.add(columns.getColumnLabel(i).toLowerCase(Locale.US));
                }
                if (name != null && !name.contains("{") && !"Data-StoredProcess-Parms".equals(name)) {
                    document(result, root, documents, name, names);
                }
                boolean first = true;
                while (rows.next()) {
                    Map<String, String> row = new LinkedHashMap<String, String>();
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        // numbers in plain form (410, not 4.1E+2)
                        Object value = rows.getObject(i);
                        row.put(columns.getColumnLabel(i).toLowerCase(Locale.US), value == null ? ""
                                : value instanceof Number ? new BigDecimal(value.toString()).toPlainString() : rows.getString(i));
                    }
                    if ("Data-StoredProcess-Parms".equals(name)) {
                        if (first) {
                            parms.putAll(row);
                        }
                    } else if (name != null) {
                        add(result, root, documents, name(name, row), names, row);
                    }
                    first = false;
                }
                prepared.close();
            }
        }
        Element parmsElement = (Element) root.appendChild(result.createElement("Data-StoredProcess-Parms"));
        for (Map.Entry<String, String> parm : parms.entrySet()) {
            Element e = (Element) parmsElement.appendChild(result.createElement("parm"));
            e.setAttribute("name", parm.getKey());
            e.setTextContent(parm.getValue());
        }
        return result;
    }

    private static String name(String label, Map<String, String> row) {
        Matcher column = SPLIT.matcher(label);
        StringBuffer name = new StringBuffer();
        while (column.find()) {
            column.appendReplacement(name, Matcher.quoteReplacement(String.valueOf(row.get(column.group(1).toLowerCase(Locale.US)))));
        }
        column.appendTail(name);
        return name.toString();
    }

    /**
     * @return the data of the output document, made with a <field column tag><label> per column
     */
    private static Element document(Document result, Element root, Map<String, Element> documents, String name, List<String> columns) {
        Element data = documents.get(name);
        if (data == null) {
            Element document = (Element) root.appendChild(result.createElement("document"));
            document.setAttribute("id", name);
            for (String column : columns) {
                Element field = (Element) document.appendChild(result.createElement("field"));
                field.setAttribute("column", column);
                field.setAttribute("tag", "e_" + column);
                field.appendChild(result.createElement("label")).setTextContent(column);
            }
            data = (Element) document.appendChild(result.createElement("data"));
            documents.put(name, data);
        }
        return data;
    }

    private static void add(Document result, Element root, Map<String, Element> documents, String name, List<String> columns, Map<String, String> row) {
        Element e = (Element) document(result, root, documents, name, columns).appendChild(result.createElement("e"));
        for (Map.Entry<String, String> cell : row.entrySet()) {
            e.appendChild(result.createElement("e_" + cell.getKey())).setTextContent(cell.getValue());
        }
    }
}
