package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.metadata.PageOverlayInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

/**
 *
 *
 *   Methods:
 *
 *     PageOverlayService(MetadataInterface  mi)
 *
 *     public String  getType()
 *
 * <pre>
 *{@literal
 *  Example:
 *      <object
 *         packageversion="1.7.0.0"
 *         strict="true"
 *         version="2.0"
 *         schema-version="1.3.0.0">
 *
            <key
                    reference="PublicType=PageOverlay___omr:Name=\"Page Overlay\""
                    id="A5O6B8YZ.AI00001G"/>

            <omi:Label>&gt;string&lt;</omi:Label>

            <omi:Source>&gt;string&lt;</omi:Source>

            <omi:SourceCode>&gt;string&lt;</omi:SourceCode>

            <was:metrics>
              <data
                  sourcekey="A5O6B8YZ.AI00001H"
                  id="A5O6B8YZ.AI00001I"
                  label="string"
                  source="string"
                  target="string"/>

               <data/>
            </was:metrics>

            <was:params>
                <item
                      type="n(19,2)"
                      target="string"
                      name="string"
                      default="string"
                      label="&gt;string&lt;"
                      axis="x"
                      query="string"
                      source="string"
                      csv="string"/>
                <item/>
            </was:params>
            <was:fields>
                <item/>
            </was:fields>
            <was:criteria>
                <item/>
            </was:criteria>
   *}
   * </pre>
 *
 *
 *
 */
public class PageOverlayService extends WebParametersService implements PageOverlayInterface {


    /**
     * Metadata type name for page overlays. All other behavior comes from WebParametersService.
     */
    public static final String TYPE              = "PageOverlay";

    /**
     * Wraps an existing metadata object; nothing is created in the repository.
     */
    public PageOverlayService(MetadataInterface  mi) {
        super(mi);
    }



    /**
     * Returns TYPE, the type name that callers compare against to identify this kind of object.
     */
    public String getType() { return TYPE; }

}
