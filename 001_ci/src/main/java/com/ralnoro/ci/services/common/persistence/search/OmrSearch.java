/*
 * Builds metadata-server queries from the operations recorded by AbstractSearch and runs them
 * through OmrUtil. A constructor sets the metadata type and an optional PublicType, callers add
 * operations, and then execute turns them into a Filter and searches either all repositories or
 * only the Foundation repository.
 */
package com.ralnoro.ci.services.common.persistence.search;

import com.ralnoro.ci.services.common.persistence.AbstractSearch;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.Operation;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.Search;
import com.ralnoro.ci.services.common.persistence.repository.OmrUtil;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OmrSearch extends AbstractSearch implements Search {

   private static Logger logger = Logger.getLogger(OmrSearch.class);

   /**
    * Maps each supported operation type to the relation code that FilterComponent expects; any
    * other operation type has no entry.
    */
   private static volatile Map<Operation.Type, Integer> opMap;

   // A String form of the type of objects to search for. "Table", etc.
   protected String mdType = null;

   // Can be used for restricting searches for metadata objects based on PublicType attribute.
   protected String publicType = null;

   public OmrSearch(String metadataType) {
      this(metadataType, null);
   }

   public OmrSearch(String metadataType, String pubType)
   {
      // Two constructors running at once can each build the map; it is published only when full.
      if (opMap == null)
      {
         Map<Operation.Type, Integer> ops = new HashMap<Operation.Type,Integer>();
         ops.put(Operation.Type.EQ, 0);
         ops.put(Operation.Type.SW, 2);
         ops.put(Operation.Type.CT, 1);
         opMap = ops;
      }
      mdType     = metadataType;
      publicType = pubType;
   }

   @Override
   public <T> List<T> execute()
   {
     return execute(true);
   }

   public <T> List<T> execute(boolean allRepositories)
   {
      try {
         Filter f = createExecuteFilter();
         @SuppressWarnings("unchecked")
         List<T> results = (List<T>) (allRepositories ? OmrUtil.searchAll(f) : OmrUtil.search(f));
         return results;

      } catch (Exception e) {

         logger.error(e.getMessage(), e);
         // Failures while building the filter, such as an operand that is not a String, are
         // reported here as a general persistence error.
         PersistenceException.rethrow(Errors.generalError());
      }

      return Collections.emptyList();
   }

   protected Filter createFilter(String xmlSelect)
   {
      Filter filter = new Filter();
      filter.setType(mdType);
      filter.setExplicitSearchString("omi", xmlSelect);
      return filter;
   }

   private Filter createExecuteFilter()
   {
      Filter filter = new Filter();
      filter.setType(mdType);

      FilterComponent root = null;
      // For the new OmrSearch("Tree", "Folder") in OmrUtil.getFolder, the filter has type Tree and
      // a root PublicType component with relation 0 and value Folder; each recorded operation
      // becomes a child of that root, combined with aggregation 0.
      if ( publicType != null ) {
         root = new FilterComponent("PublicType", 0, publicType );
      }
      else {
         root = new FilterComponent();
      }
      root.setAggregation(0);
      filter.setFilterComponent(root);

      for (Operation op : super.getOperations())
      {
         Integer omrOp = opMap.get(op.opType);
         if ( omrOp == null )
         {
            logger.error(Errors.invalidOperation("="+op));
         }
         String lv = (String) op.lValue;
         String rv = (String) op.rValue;
         FilterComponent fc = new FilterComponent(lv, omrOp.intValue(), rv);
         root.addComponent(fc);
      }
      return filter;
   }
}
