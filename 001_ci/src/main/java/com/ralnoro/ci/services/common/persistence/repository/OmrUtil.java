package com.ralnoro.ci.services.common.persistence.repository;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.permissions.PermissionUtil;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.ci.services.common.util.PathUtil;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utilities for accessing the OMR. Metadata input/output, etc.
 */
public class OmrUtil
{
   private static Logger logger = Logger.getLogger(OmrUtil.class);

   /**
    * Persists the given item to the given repository folder unless an item
    * with the same name already exists there. Throws exception if the item cannot be saved.
    * @param item
    * @param writeToFolder
    * @throws Exception
    */
   public static void saveToFolder (MetadataInterface item, FolderInterface writeToFolder) throws Exception {
      // Both stay null until read so the error message built in the catch block can still name
      // whatever was known when the failure happened.
      String itemName = null;
      String path = null;
      try {
         itemName = item.getName();
         if ( writeToFolder != null ) {
            path = writeToFolder.getPath();
            MetadataInterface existingRecord = writeToFolder.getItem(itemName);
            // An existing item with the same name is left untouched and no error is raised, so a
            // duplicate save returns silently.
            if ( existingRecord == null ) {
               //store it in the repo..
               writeToFolder.addItem(item);
               // The folder is persisted before the refresh so that the refreshed tree already
               // contains the new item.
               writeToFolder.update();
               // Tree Refresh
               writeToFolder.refresh();
            }
         }
         else {
            // Path is still null here because it is only read from a non-null folder, so the error
            // names no path.
            PersistenceException.logAndThrow(Errors.noSuchFolder(path));
         }
      }
      catch (PersistenceException pe) {
         // Persistence errors pass through unchanged so they are not logged twice or wrapped in
         // the permissions report below.
         throw pe;
      }
      catch (Exception e) {
         logger.error(e.getMessage(), e);
         PermissionUtil permUtil = new PermissionUtil();
         StringBuilder sb = new StringBuilder();
         sb.append ("Failed writing item '").append(itemName).append("'");
         sb.append (" to folder '").append(path).append("'. Permissions = ");
         sb.append('\n').append("[").append('\n');
         // The permissions of both the folder and the item go into the log to show why the write
         // was refused.
         String perms = permUtil.getCurrentUserPermissions(writeToFolder).toString();
         sb.append (perms);     sb.append('\n');
         perms = permUtil.getCurrentUserPermissions(item).toString();
         sb.append (perms);     sb.append('\n');
         sb.append (']').append('\n');
         logger.error(sb.toString(), e);
         ServicesException.throwNew(Errors.notWritable(writeToFolder));
      }

   }
   public static void saveToFolder (MetadataInterface item, String path) throws Exception{
      // The folder is looked up without creating it, so a missing path ends in the no-such-folder
      // error.
      saveToFolder(item, getFolder(path, false));
   }

   /**
    * Returns the url of the folder in which the given metadata item resides.
    *
    * @param mi
    * @return  String folder in url format
    */
   public static String getFolderUrl(MetadataInterface mi){
      try {
         // A null item gives null rather than an error; any failure reading the parent is logged
         // and also gives null.
         if (mi == null)
            return null;
         PathUrl purl = mi.getParent().getPathUrl();
         String url =  purl.toString();
         return url;
      }
      catch (Exception e) {
         logger.error(e.getMessage(), e);
         return null;
      }
   }

   public static String getResourceString(MetadataInterface mi) throws Exception {
      Root r = (Root) mi.getRepositoryEntity();
      // Builds a resource string from the type and id, for example type Table and id A5X gives
      // "OMSOBJ:Table/A5X".
      return MessageFormat.format("OMSOBJ:{0}/{1}",r.getCMetadataType(),r.getId());
   }

   /**
    * Get a folder inside of the foundation repository - or another repository if the path starts off
    * with the repository name.
    * @param path a path starting with a repository name (e.g. <code>Domain Library/Data</code>
    * @param createIfNeeded whether to create the folder if it does not exist
    * @return the target folder - or null if it wasn't found and createIfNeeded was false
    */
   public static FolderInterface getFolder (String path, boolean createIfNeeded) throws Exception {

      // Both sides of the comparison are put into standard form so that folder paths differing
      // only in format still match.
      path = PathUtil.toStandardFormat(path);
      String[] pathElems = PathUtil.split(path);
      String leaf = pathElems[pathElems.length - 1];
      // The search is by leaf name only, so it may return many folders with the same name; the
      // loop below keeps the one whose full path matches.
      OmrSearch search = (OmrSearch)new OmrSearch("Tree", "Folder").equals("Name", leaf);
      // All repositories are searched here, but creation below always happens in the foundation
      // repository.
      List<FolderInterface> folders = search.execute(true);

      // Now find a real folder with the right path
      for (FolderInterface folder : folders) {
         String folderPath = PathUtil.toStandardFormat(folder.getPath());
         if( folderPath.equals(path) ) {
            return folder;
         }
      }

      // It doesn't already exist - so we have to create it.
      if (createIfNeeded) {
         RepositoryInterface omr = ServiceContext.get().getFoundationRepository();
         // The full path, including its first element, goes to the repository-relative lookup,
         // where that element is resolved as a root folder name.
         return getFolder(omr, path, createIfNeeded);
      }

      return null;
   }

   /**
    * Get a folder inside of the given repo. Does not support full paths including the
    * repository name prefix because we can only search within a repository.
    * @param omr the repository
    * @param path a path without a repository name prefix
    * @param createIfNeeded whether to create the folder if it does not yet exist
    * @return the folder - or null if it does not yet exist and createIfNeeded is false
    */
   public static FolderInterface getFolder (RepositoryInterface omr, String path, boolean createIfNeeded) throws Exception {
      return getFolder(omr, path, createIfNeeded, false);
   }

   /**
    * Get a folder inside of the given repo. Does not support full paths including the
    * repository name prefix because we can only search within a repository.
    * @param omr the repository
    * @param path a path without a repository name prefix
    * @param createIfNeeded whether to create the folder if it does not yet exist
    * @param refresh whether to refresh each parent folder before looking up its child
    * @return the folder - or null if it does not yet exist and createIfNeeded is false
    */
   public static FolderInterface getFolder (RepositoryInterface omr, String path, boolean createIfNeeded, boolean refresh) throws Exception {
      String[] pathElements = PathUtil.split(path);

      // The first path element names the root folder; every later element is one level of
      // subfolder beneath it.
      FolderInterface root = omr.getRootFolder(pathElements[0]);
      for (int i = 1; i < pathElements.length; i++) {
         if (root != null) {
            try {
               // A null child is carried to the next pass, where it raises no-such-folder unless
               // it was the last element, in which case null is returned.
               root = getChild(root, pathElements[i], createIfNeeded, refresh);
            }
            catch (Exception e) {
               // If refresh false & createIfNeeded true, try again passing refresh true
               if (createIfNeeded && !refresh) {
                  // The retry refreshes the parent first, so a stale cached view that made the
                  // first attempt fail is reloaded.
                  root = getChild(root, pathElements[i], createIfNeeded,true);
               }
               else {
                  throw e;
               }
            }
         }
         else {
            // Reached when a middle element is missing and createIfNeeded is false, or when no
            // root folder has the first name.
            PersistenceException.logAndThrow(Errors.noSuchFolder(path));
         }
      }
      return root;
   }

   /** Returns the repository id of the folder or null if the folder could not be found in the OMR.
    * 
    * @param path folder path.
    * @return String id
    */
   public static String getFolderId(String path) {
      try {
         // Unlike getFolder, the path is not normalised, so it must match the stored folder path
         // exactly.
         String fnames[] = path.split("/");
         OmrSearch s = new OmrSearch ("Tree", "Folder");
         List<FolderInterface> fis = s.equals("Name", fnames[fnames.length-1]).execute();
         for (Iterator<FolderInterface> it = fis.iterator(); it.hasNext();) {
            FolderInterface fi = it.next();
            if (path.equals(fi.getPath())) {
               return fi.getReposId();
            }
         }
      } catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
      // Null covers both "not found" and any error, which is only logged.
      return null;
   }

   /**
    * Given a list of MetadataInterface objects partition them into a map
    * keyed on the repository name.
    */
   public static Map<String,List<MetadataInterface>> byRepository (List<MetadataInterface> inputList) {
      try {
         Map<String,List<MetadataInterface>> results = new HashMap<String,List<MetadataInterface>>();
         // Null or empty input, and any failure part way through, all give an empty immutable map.
         if (inputList != null && inputList.size() > 0) {
            for (MetadataInterface mi : inputList) {
               String reposName = mi.getRepositoryName();
               List<MetadataInterface> reposList = results.get(reposName);
               if (reposList == null) {
                  reposList = new ArrayList<MetadataInterface>();
                  results.put(reposName, reposList);
               }
               reposList.add(mi);
            }
            return results;
         }
      } catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
      return Collections.emptyMap();
   }

   /**
    * Uses the OMI API to search the Foundation repo for metadata objects matching the given filter.
    * 
    * @param filter Search filter
    * @return List&lt;MetadataInterface&gt; of metadata objects matching the filter.
    * @throws Exception
    */
   public static List<MetadataInterface> search(Filter filter) throws Exception
   {
      try {
         OMIRepositoryInterface repos = ServiceContext.get().getFoundationRepository();
         if (repos != null) {
            return repos.search(filter);
         }
      } catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
      // No foundation repository, or a failed search, gives an empty immutable list instead of an
      // exception.
      return Collections.EMPTY_LIST;
   }

   /**
    * Uses the OMI API to search all accessible repos for metadata objects matching the given filter.
    * 
    * @param filter Search filter
    * @return List&lt;MetadataInterface&gt; of metadata objects matching the filter.
    * @throws Exception
    */
   public static List<MetadataInterface> searchAll(Filter filter) throws Exception
   {
      try {
         MetadataServerInterface mdServer = ServiceContext.get().getMetadataServer();
         if (mdServer != null) {
            return mdServer.search(filter);
         }
      } catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
      // No metadata server, or a failed search, gives an empty immutable list instead of an
      // exception.
      return Collections.EMPTY_LIST;
   }

   /**
    * Uses the OMI API to search the Foundation repo for metadata objects whose given property
    * equals the given value.
    *
    * @param mdType Metadata type to search for.
    * @param prop What property to restrict search on.
    * @param value Value for that property.
    * @return List&lt;MetadataInterface&gt; of objects matching the filter.
    *
    * @throws Exception
    */
   public static List<MetadataInterface> search(String mdType, String prop, String value) throws Exception
   {
      return search(equalsFilter(mdType, prop, value));
   }

   private static Filter equalsFilter(String mdType, String key, String val)
   {
      // Relation 0 is the same code OmrSearch maps to an equality test.
      return buildFilter (mdType, 0, 0, key, val);
   }

   private static FolderInterface getChild(FolderInterface parent, String child, boolean createIfNeeded, boolean refresh) throws Exception {

      if (refresh) {
         parent.refresh();
      }

      FolderInterface childFolder = parent.getSubfolder(child);

      // The parent is updated and then refreshed so that the new subfolder is stored and is seen
      // by later lookups.
      if (childFolder == null && createIfNeeded) {
         childFolder = parent.makeSubfolder(child);
         parent.update();
         parent.refresh();
      }
      return childFolder;
   }

   private static Filter buildFilter(String filterType, int aggregation, int relation, String property, String value) {
      Filter filter = new Filter();
      filter.setType(filterType);
      FilterComponent filterComponent = new FilterComponent(property, relation, value );
      filterComponent.setAggregation(aggregation);
      filter.setFilterComponent(filterComponent);
      return filter;
   }

   public static void delete(MetadataInterface toDelete) throws Exception {


      if(null == toDelete) return;

      // The parent is read before deleting, because the item may no longer report it afterwards.
      FolderInterface parent = toDelete.getParent();

      toDelete.delete();

      if(null != parent){
         parent.update();
         parent.refresh();
      }
   }

}
