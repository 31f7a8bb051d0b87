/*
 * Turns a key-to-value map into a pick-list prompt that rejects user-typed values: the entry whose
 * key equals the default key becomes the default, and every other entry becomes a choice.
 * promptDef and name come from Widget.
 */
package com.ralnoro.ci.services.common.prompts.widgets;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.util.ValueItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PickList extends Widget {


    public PickList(String myName, WidgetContainer container) {
        super(myName, container);
    }

    /**
     * Example: vals {A=Alpha, B=Beta}, dfltKey "B" gives default "Beta" and one choice for A. A
     * null map key throws NullPointerException; a null dfltKey gives no default.
     */
    public void setValues(String label, String dfltKey, Map<?,?> vals) {
        // set up by values set just post initialization
        TextDefinition pickList = new TextDefinition();
		promptDef = pickList;
		pickList.setPromptName(name);
        pickList.setPromptLabel(label, LocaleHolder.get());
        pickList.setAllowUserValues(false);

		List<ValueItem> contents = new LinkedList<>();

        for (Map.Entry<?, ?> me : vals.entrySet()) {
        	// ValueItem takes the map value first, then the key.
        	ValueItem item =new ValueItem(me.getValue(),me.getKey());
            if (me.getKey().equals(dfltKey))
                pickList.setDefaultValue(me.getValue());
            else
            	contents.add(item);
        }
        // Choices keep the map's iteration order.
        pickList.setValueProvider(new StaticValueProvider(contents, LocaleHolder.get()));
		initComplete();

    }


    

}
