/*
 * Builds prompt trees with PromptValuesBuilder's chained calls and inspects the result. The first
 * test nests groups, fills every kind of prompt with a default and a value, then reads values by
 * prompt name, definitions by walking the group tree, and the problems the builder collected. The
 * second test checks calls that throw at once: numbers outside their bounds, a modal choice group
 * with no modal group around it, and a password box whose name does not suit the builder.
 */
package com.ralnoro.ci.services.common.prompts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Prompt trees built the way the services build their prompts, and the problems of bad values.
 */
class PromptValuesBuilderTest {

    @Test
    void aTreeOfEveryKindOfPromptKeepsItsValuesAndReportsTheBadOne() throws Exception {
        // Each build call takes label, name, default and value; checked numbers add lower and
        // upper bounds and lists their choices. Groups close in reverse order: the choice group
        // and then the modal group each take an endNestedGroup.
        PromptValuesBuilder builder = new PromptValuesBuilder("Campaign", Locale.US)
                .buildTextBox("Name", "name", "New campaign", "Spring sale")
                .buildPasswordBox("Password", "mail_PASSWORD", null, "secret")
                .startNestedGroup("Offer", false)
                .setGridLayoutColumns(2)
                .buildCheckedNumeric("Discount", "discount", 10.0, 15.0, 0, 100)
                .buildCheckedLong("Coupons", "coupons", 1L, 20L, 0, 1000)
                .buildStaticList("Channel", "channel", List.of("Email", "Web"), "Email", "Fax")
                .buildRadioBox("Priority", "priority", List.of("Low", "High"), "Low", "High")
                .buildCheckbox("Active", "active", false, true)
                .endNestedGroup()
                .startModalGroup("Delivery", "delivery", PromptValuesBuilder.ModalGroupType.Radio)
                .startModalChoiceGroup("Now", "now", true, true)
                .endNestedGroup()
                .endNestedGroup();
        PromptValues values = builder.constructPromptValues();

        // Values are keyed by definition, so they are copied into a map by prompt name for the
        // checks.
        Map<String, Object> byName = new java.util.HashMap<>();
        for (Map.Entry<PromptDefinitionInterface, Object> value : values.getPromptValues().entrySet()) {
            byName.put(value.getKey().getPromptName(), value.getValue());
        }
        assertEquals("Spring sale", byName.get("name"));
        assertEquals("secret", byName.get("mail_PASSWORD"));
        // Read through Number so the check holds whatever numeric type stores the long prompt's
        // value.
        assertEquals(20.0, ((Number) byName.get("coupons")).doubleValue());
        assertEquals(15.0, byName.get("discount"));
        assertEquals("High", byName.get("priority"));
        assertEquals(true, byName.get("active"));
        // "Fax" is not among Email and Web, so no value is stored, though the prompt itself stays
        // in the tree.
        assertTrue(!byName.containsKey("channel"), "a value off the list is not taken");

        List<String> names = new ArrayList<>();
        // With true the walk reaches nested groups, since discount, coupons and the others sit
        // inside Offer.
        for (PromptDefinitionInterface def : ((PromptGroup) values.getPromptGroup()).getPromptDefinitions(true)) {
            names.add(def.getPromptName());
        }
        assertTrue(names.containsAll(List.of("name", "mail_PASSWORD", "discount", "coupons", "channel", "priority", "active")),
                names.toString());

        // The bad channel value is collected as a problem instead of thrown, unlike the bound
        // checks in the next test.
        assertEquals(1, builder.getProblems().size());
        assertEquals("Channel", builder.getProblems().get(0).getLabel());
        assertEquals("channel", builder.getProblems().get(0).getName());
    }

    @Test
    void aNumberPastItsLimitAChoiceOutsideItsModalGroupAndAPasswordNotNamedSoAreRefused() {
        CIException past = assertThrows(CIException.class, () -> new PromptValuesBuilder(Locale.US)
                .buildCheckedNumeric("Discount", "discount", 10.0, 150.0, 0, 100));
        // 150.0 lies above the upper bound 100, and the bounds are written in the message as
        // doubles.
        assertEquals("150.0 is not between 0.0 and 100.0", past.getMessage());
        // The value 2 lies below the lower bound 5.
        assertThrows(CIException.class, () -> new PromptValuesBuilder(Locale.US)
                .buildCheckedLong("Coupons", "coupons", 1L, 2L, 5, 1000));
        // Without an enclosing modal group a modal choice group is refused.
        assertThrows(CIException.class, () -> new PromptValuesBuilder(Locale.US).startModalChoiceGroup("Now", "now", true, true));
        // The same call was accepted with the name mail_PASSWORD; with the name "password" it
        // throws InvalidParameterException, so the name decides, not the value.
        assertThrows(InvalidParameterException.class,
                () -> new PromptValuesBuilder(Locale.US).buildPasswordBox("Password", "password", null, "secret"));
    }
}
