/*
 * Checks storage formats with no services started: NoteUtil's typed, length-prefixed notes and how
 * they parse back, a concise business-context container cleared and reused, the field order of a
 * persistent record written as a note, and the shape of ids from UidGenerator.
 */
package com.ralnoro.ci.services.common.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.bctx.BusinessContextConciseVO;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.persistence.repository.NoteUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PersistenceFormatsTest {

    @Test
    void notesHoldTypedLengthPrefixedPairs() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", "Q1 = plan");
        values.put("code", 42);
        values.put("when", new Date(1700000000000L));
        String note = NoteUtil.toStorageString(values);
        // Each pair is a type letter, the length of the value text, a colon, name=value and a
        // blank: "Q1 = plan" has 9 characters so S9, 42 gives I2, and the date is stored with T as
        // its 13-digit epoch milliseconds. The length lets a value hold blanks and "=" without
        // confusing the parse.
        assertEquals("S9:name=Q1 = plan I2:code=42 T13:when=1700000000000 ", note);
        // The format check expects the note wrapped in <Leveln> tags; plain text is refused.
        assertTrue(NoteUtil.isStorageFormat("<Leveln>" + note + "</Leveln>"));
        assertFalse(NoteUtil.isStorageFormat("plain text"));

        Map<String, Serializable> back = NoteUtil.fromStorageString("<Leveln>" + note + "</Leveln>");
        assertEquals("Q1 = plan", back.get("name"));
        assertEquals(42, back.get("code"));
        assertEquals(new Date(1700000000000L), back.get("when"));
        // getValue reads the bare note and returns the value text, not a typed value.
        assertEquals("42", NoteUtil.getValue("code", note));

        // a last value that ends in blanks keeps them; a last value shorter than its length is refused
        String padded = NoteUtil.toStorageString(Map.of("name", "plan  "));
        // "plan  " has 6 characters, so the note is S6:name=plan followed by the two kept blanks
        // and the separating blank.
        assertTrue(NoteUtil.isStorageFormat("<Leveln>" + padded + "</Leveln>"));
        assertEquals("plan  ", NoteUtil.fromStorageString("<Leveln>" + padded + "</Leveln>").get("name"));
        assertFalse(NoteUtil.isStorageFormat("S9:name=plan"));
    }

    @Test
    void aClearedContainerTakesPropertiesAgain() {
        BusinessContextConciseVO container = new BusinessContextConciseVO();
        container.setProperty("name", "Retail");
        // clear leaves the name null, and the container still takes a property afterwards.
        container.clear();
        assertEquals(null, container.getName());
        container.setProperty("name", "Banking");
        assertEquals("Banking", container.getProperty("name"));
    }

    @Test
    void aPersistentRecordWritesItsSearchableFieldsFirst() {
        BusinessContextRecord record = new BusinessContextRecord();
        record.setName("Retail");
        record.setDesc("stores");
        record.setRootDataFolderPath("/Retail");
        record.setCode(7);
        // Written by the same NoteUtil call as a map; name and rootDataFolderPath must come before
        // desc even though desc was set before rootDataFolderPath.
        String note = NoteUtil.toStorageString(record);
        int desc = note.indexOf(":desc=");
        assertTrue(note.indexOf(":name=Retail") >= 0 && note.indexOf(":name=Retail") < desc, note);
        assertTrue(note.indexOf(":rootDataFolderPath=/Retail") < desc, note);
        // The code 7 is one character long, hence I1.
        assertTrue(note.contains("I1:code=7 "), note);
    }

    @Test
    void uidsAreSixteenCharactersOfTheirAlphabet() {
        UidGenerator ids = new UidGenerator();
        String id = ids.createId();
        // Four letters from A to H, then twelve from A to Z or 0 to 5, sixteen in all.
        assertTrue(id.matches("[A-H]{4}[A-Z0-5]{12}"), id);
        assertTrue(ids.isValid(id));
        // One character short of sixteen is refused.
        assertFalse(ids.isValid(id.substring(1)));
        // The first four letters lie in A to H, so the refusal rests on the 6, outside the digits
        // 0 to 5.
        assertFalse(ids.isValid("ABCDEFGH6JKLMNOP"));
    }
}
