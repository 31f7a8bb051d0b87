/*
 * Checks how the data layer finds metadata objects by repository key, by attribute query and by
 * folder URL, and how sql returns rows as XML. Setup points the two system properties at a new
 * sample mart and then creates the data object with two connection strings.
 */
package com.ralnoro.ci.webanalytics.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.ci.webanalytics.data.Data;
import com.ralnoro.ci.webanalytics.data.DataInterface;
import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.metadata.WebMart;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The key and query forms the metadata repository stand-in answers, and the XML of Data.sql.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataAccessTest {
    private DataInterface data;
    private final Dom dom = new Dom();

    @BeforeAll
    void connect(@TempDir Path dir) throws Exception {
        SampleMart mart = new SampleMart(dir);
        System.setProperty("metadata.repository", mart.repository.toString());
        System.setProperty("workspace.database", mart.database);
        data = Data.createdata("localhost:8561;webanalyst;webanalyst;wagroup", "localhost:8562;webanalyst;webanalyst;cell", "", "en_us");
    }

    @Test
    void keysQueriesAndUrlsFindTheirObjects() throws Exception {
        // A key is an id, then "/" and a type; a Transformation key of a mart gives a WebMart
        // object.
        assertEquals(WebMart.class, data.fetch("A5WA0001.WA000010/Transformation").getClass());
        assertEquals("Sample Mart wacnfg", data.fetch("A5WA0001.WA000012/Library").getName());
        // A query is a list of name=value terms separated by spaces, with a quoted value where it
        // has a space; ext: terms match extension values of the object.
        assertEquals("A5WA0001.WA000010", data.fetch("Name=\"Sample Mart\" PublicType=WebMart ext:version=5.4").getReposId());
        assertEquals("A5WA0001.WA000013", data.fetch("PublicType=Library ext:webanalytics-webmart-id=A5WA0001.WA000010 "
                + "ext:webanalytics-lib-type=waanly").getReposId());
        // searchFetch returns every match, and fetch returns one object, or null when nothing
        // matches, as for an inactive mart here.
        assertEquals(1, data.searchFetch("PublicType=WebMart omi:IsActive=1").size());
        assertNull(data.fetch("PublicType=WebMart omi:IsActive=0"));
        // A folder URL that ends in "(Folder)" resolves to the folder's Tree key.
        assertEquals("A5WA0001.WA000004/Tree",
                data.getFolderInterface("SBIP://localhost/Shared Data/Web Analytics/Sample Mart/Archive(Folder)").getReposKey());

        // With this flag value the item holds its type in the smart attribute and its extensions
        // as child elements found by name.
        Element item = (Element) data.metadata("A5WA0001.WA000010/Transformation", 0x10).getElementsByTagName("item").item(0);
        assertEquals("WebMart", item.getAttribute("smart"));
        assertEquals("A5WA0001.WA000011", dom.getStringValue(dom.findElement(item, "extension", "name", "lib-wamart")));

        // The top folder of the listing has the URL "root", and each folder below it has its path;
        // an unknown folder path throws.
        Document folder = data.folder("SBIP://localhost/Shared Data/Web Analytics(Folder)", null, null, 17 << 10);
        assertEquals("root", dom.findElement(folder.getDocumentElement(), "folder", "name", "Web Analytics").getAttribute("url"));
        assertEquals("/Shared Data/Web Analytics/Sample Mart/Archive",
                dom.findElement(folder.getDocumentElement(), "folder", "name", "Archive").getAttribute("url"));
        assertThrows(Exception.class, () -> data.folder("SBIP://localhost/Nowhere(Folder)", null, null, 0));
    }

    @Test
    void sqlGivesARowPerDataElementWithTheClassColumnAsAnAttribute() throws Exception {
        String wamart = "A5WA0001.WA000011/Library";
        // The third argument names the class column: each row is a data element under results that
        // carries profile_sk as an attribute, which findElement matches, while the other columns
        // are child elements.
        Document profiles = data.sql(wamart, "select profile_sk, profile_nm from wamart.profile_dim order by 1", "profile_sk");
        Element row = dom.findElement(profiles.getDocumentElement(), "data", "profile_sk", "2");
        assertEquals("results", ((Element) row.getParentNode()).getTagName());
        assertEquals("returning", dom.getString(row, "profile_nm"));

        // The page key is looked up by a digest written as a hex literal, upper case as md5.hash
        // gives it; with no class column the row is a plain element.
        Document page = data.sql("A5WA0001.WA000012/Library",
                "select page_sk from wacnfg.page_md5 where page_md5= '89C4F961F005EFE1DADFE0AE5B10ABAD'x", null);
        assertEquals("3", dom.getStringValue(dom.findElement(page.getDocumentElement(), "page_sk")));
    }
}
