/*
 * A business-context entity stored through the persistence mapping, holding a default flag, a
 * populated flag, the root data folder path and its metadata id, and an integer code. Getters
 * return the fields directly, while each setter hands the value to the inherited setProperty keyed
 * by the field's name. A getter therefore shows a new value only once setProperty has written the
 * matching field.
 */
package com.ralnoro.ci.services.common.persistence.entity;

import com.ralnoro.ci.services.common.persistence.mapping.Attr;
import com.ralnoro.ci.services.common.persistence.mapping.Persistent;

@Persistent(persistentType = "BusinessContextRecord", global =  true)
public class BusinessContextRecord extends Record 
{
   private static final long serialVersionUID = 1L;

   @Attr                                             
   private Boolean systemDefault;
   
   @Attr                                     
   private Boolean isPopulated;
   
   @Attr(searchable = true)
   private String rootDataFolderPath;
   
   @Attr
   private String rootDataFolderPathMetadataId;

   /**
    * The code is the one attribute marked both searchable and concise; the root data folder path
    * is the only other searchable attribute.
    */
   @Attr(searchable = true, concise = true)
   private Integer code;

   public Boolean getSystemDefault() 
   {
      return systemDefault;
   }

   public void setSystemDefault(Boolean systemDefault) 
   {
	   // The property name string must match the field name exactly, or the value is stored under
	   // a different key than the getter reads.
	   super.setProperty("systemDefault", systemDefault);
   }
   
   public Boolean getIsPopulated() 
   {
      return isPopulated;
   }

   public void setIsPopulated(Boolean isPopulated) 
   {
	   super.setProperty("isPopulated", isPopulated);
   }

   public String getRootDataFolderPath() 
   {
      return rootDataFolderPath;
   }

   public void setRootDataFolderPath(String rootDataFolderPath) 
   {
	   super.setProperty("rootDataFolderPath", rootDataFolderPath);
   }

   public String getRootDataFolderPathMetadataId() 
   {
      return rootDataFolderPathMetadataId;
   }
   
   public void setRootDataFolderPathMetadataId(String rootDataFolderPathMetadataId) 
   {
	   super.setProperty("rootDataFolderPathMetadataId", rootDataFolderPathMetadataId);
   }
   
   public void setCode(Integer code) {
	      super.setProperty("code", code);
	   }

   public Integer getCode() {
	      return code;
	   }
   
   @Override
   public String toString() 
   {
      // Uses the uid and name inherited from Record, so the output has no business-context fields.
      return "BusinessContextRecord id=" + getUid() + ", name=" + getName();
   }
}
