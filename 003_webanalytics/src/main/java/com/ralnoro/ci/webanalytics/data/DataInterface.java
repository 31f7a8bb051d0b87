package com.ralnoro.ci.webanalytics.data;

import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What the web analytics services read and write through: the metadata repository (objects,
 * fields, properties, folders), the data tables of a library, and stored processes.
 */
public interface DataInterface {
    /** @return the object a key, URL or query names, or null */
    public MetadataInterface fetch(String keyOrQuery) throws Exception;

    /** @return the objects a query names */
    public List searchFetch(String query) throws Exception;

    /** @return an item per object a query names; flag 0x10 adds the objects' extensions */
    public Document metadata(String query, int flags) throws Exception;

    /** @return the items and subfolders of a folder */
    public Document folder(String key, String types, Object options, int flags) throws Exception;

    /**
     * Per the parameter name, either a folder path or a key is accepted.
     */
    public FolderInterface getFolderInterface(String pathOrKey) throws Exception;

    /**
     * The three maps are separate: fields, extensions and attributes of the new object.
     */
    public MetadataInterface createMetadata(String url, Map fields, Map extensions, Map attributes, boolean overwrite) throws Exception;

    /** @return the name, or the name with the first free "{open}n{close}" suffix, unused in the folder */
    public String getUniqueName(String folderEntityKey, String name, String open, String close) throws Exception;

    public String getAuthServerName() throws Exception;

    /**
     * This takes an object already fetched, unlike the getField overload that takes a key.
     */
    public Object getField(MetadataInterface mi, String field) throws Exception;

    public void setField(MetadataInterface mi, String field, String value) throws Exception;

    /**
     * This returns the property object, unlike the key overload, which returns its value as a
     * String. When create is set, the name may be new to the object.
     */
    public PropertyInterface getMetadataProperty(MetadataInterface mi, String name, boolean create) throws Exception;

    public void setMetadataProperty(MetadataInterface mi, String name, String value) throws Exception;

    public void setMetadataRoles(MetadataInterface mi, String roles) throws Exception;

    /**
     * The content is passed as text with its MIME type, unlike the overload that takes a Document.
     */
    public void setMetadataContent(String key, String content, String mimeType) throws Exception;

    /** @return the rows a query selects from a library; the class column's value becomes an attribute of each row */
    public Document sql(String libraryUrl, String sql, String classColumn) throws Exception;

    /**
     * This is a JDBC connection to the library that sql, table, insert and update read and write
     * through.
     */
    public Connection sqlconnection(String libraryUrl) throws Exception;

    /** @return a field per column of a table */
    public Document table(String tableUrl, String id, String fields, String filters, String tag) throws Exception;

    /** Keeps only the listed columns in the rows of the document. */
    public void fields(Document document, String columns) throws Exception;

    public Status insert(String tableUrl, Element row) throws Exception;

    public Status update(String tableUrl, Element row) throws Exception;

    /** @return the output documents of a stored process under one root */
    public Document ods(String storedProcessUrl, String classvars, Map parms, boolean sendMetaInfo, String appName) throws Exception;

    /** @return the output documents of a stored process by name */
    public Map odsmap(String storedProcessUrl, String classvars, Map parms, boolean sendMetaInfo, String appName) throws Exception;

    public Locale getLocale();

    public LoggerInterface getLogger(Object context);

    /** Releases the connections. */
    public void destroy() throws Exception;
    // The web application's calls: metadata by key, applications, libraries and tables.

    public UserContextInterface getUserContext() throws Exception;

    public void setLocale(Locale locale);

    public void refresh() throws Exception;

    public Document getInformationMap(String key) throws Exception;

    public Document getInformationMapData(String key, String datasource, String items, String filters, Map properties) throws Exception;

    public FolderInterface createFolder(String key, String name) throws Exception;

    public Document getStoredProcess(String url) throws Exception;

    public Document getLibrary(String key) throws Exception;

    public Document getTypes() throws Exception;

    public Document getGroups(String key, int flags) throws Exception;

    /**
     * This takes a key, unlike the getField overload that takes a fetched MetadataInterface.
     */
    public Object getField(String key, String field) throws Exception;

    public Document getMetadataFields(String key, String list) throws Exception;

    public Document getMetadataProperties(String key) throws Exception;

    public String getMetadataProperty(String key, String name) throws Exception;

    public void setMetadataProperties(String key, Map properties, boolean create) throws Exception;

    public String getMetadataContent(String key) throws Exception;

    public Document getMetadataDocument(String key) throws Exception;

    public void setMetadataContent(String key, Document document) throws Exception;

    public void setMetadataRoles(String key, String roles) throws Exception;

    /**
     * This adds to the object's keywords, where setMetadataKeywords replaces them.
     */
    public void addMetadataKeywords(String key, String keywords) throws Exception;

    public void setMetadataKeywords(String key, String keywords) throws Exception;

    public String getUrl(String key) throws Exception;

    public Status copyMetadata(String key, String destination, String name) throws Exception;

    public void moveMetadata(String key, String destination) throws Exception;

    public Status deleteMetadata(String key) throws Exception;

    public String getApplicationConnection(String application) throws Exception;

    public String getApplicationProperty(String application, String name) throws Exception;

    public void setApplicationProperty(String application, String name, String value, boolean create) throws Exception;

    public Document getApplicationCapabilities(String application) throws Exception;

    public Document schemas(String url) throws Exception;

    public Document schema(String url) throws Exception;

    public String schemaname(String url) throws Exception;

    /**
     * This reads a window of the rows a query selects, given by first and count. The class column
     * works as in sql.
     */
    public Document sqlrows(String url, String sql, String classColumn, int first, int count) throws Exception;

    public Status sqlupdate(String url, String sql) throws Exception;

    public Status delete(String tableUrl, Element row) throws Exception;
}
