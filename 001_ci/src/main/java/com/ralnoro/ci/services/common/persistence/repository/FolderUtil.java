/*
 * Stores serialized objects as content items in the DAV repository, in folders named from the
 * first four characters of each item's uid. Saving runs transformToPath to build the folder path,
 * then createFolder, which starts at the app folder (getAppFolder creates it if absent) and adds
 * any missing segments, then saveContent, which overwrites an existing item or adds a new one.
 * Loading and deleting look the folder up with getFolder, refresh it, and then read or remove the
 * named item. Failures are handled in different ways: fetch and createFolder pass them to
 * PersistenceException.rethrow, loadFromFolder logs them and returns null, and deleteFromFolder
 * and getFolder print the stack trace and carry on.
 */
package com.ralnoro.ci.services.common.persistence.repository;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.serialization.SerialUtil;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.ContentInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.Metadata;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 *
 * This class defines a nested folder structure of the form /AppName/XX/YY/Item
 * where XX are the first two characters of the item uid and YY the next two.
 * <p>
 * For example, an item with uid 'doberman' would reside in this folder: /AppName/do/be/doberman
 *
 */
public class FolderUtil {

	private static Logger logger = Logger.getLogger(FolderUtil.class);
	
	public static String DEFAULT_CI_ROOT = "Customer Intelligence";
	public static String _ciRootDAVFolder = null;
	
	// metadata service instance
	Metadata md;
	
	public static String getAppFolderName() {
		return "Decision Manager";
	}
	
	
	/**
	 * Returns the text after the last '/'. A backslash is used as the separator only when the path
	 * has no '/' at all, so "a/b\\c" gives "b\\c". Null, empty and separator-free input is
	 * returned unchanged.
	 */
	public static String simpleFolder(String path) {
		if ( ! StringUtil.isEmpty(path)) {
			int ndx = path.lastIndexOf('/');
			ndx = ndx == - 1 ? path.lastIndexOf('\\') : ndx;
			if (ndx > -1) {
				return path.substring(ndx + 1);
			}
		}
		return path;
	}
	
	
	/**
	 * Pushes the names from this folder up to the topmost ancestor, then pops them so the result
	 * runs top-down, for example "a/b/c" for folder c inside b inside a. There is no leading
	 * slash, and the trailing slash is dropped.
	 */
	public static String pathString(FolderInterface fi) throws Exception {
		Stack<String> stack = new Stack<String>();
		stack.push(fi.getName());
		while ((fi = fi.getParent()) != null) {
			stack.push(fi.getName());
		}
		StringBuilder sb = new StringBuilder();
		while (!stack.isEmpty()) {
			sb.append(stack.pop()).append('/');
		}
		return sb.deleteCharAt(sb.length() - 1).toString();
	}
	
	
	
	// DAV folder operations - retrieve, remove etc. 
	
	public static Serializable fetch(String reposId, String metadataType) {
		try {
			String davId = reposId + '/' + metadataType;
			return (Serializable) ServiceContext.get().getDavRepository().fetch(davId);
		}
		catch (Exception e) {
			// The return is only there because the compiler needs every path through the catch
			// block to end in a return or a throw.
			PersistenceException.rethrow(e);
			return null;
		}
	}
	
	
	
	
	public static void deleteFromFolder(String uid) {
		deleteFromFolder(getAppFolderName(), uid);
	}
	
	public static void deleteFromFolder(String path, String uid) {
		deleteFromFolder(path, uid, true);
	}
	
	/**
	 * When treatNameAsUid is set, the folder comes from the name's first four characters.
	 * Otherwise path is the folder itself. Only ContentInterface items are deleted.
	 */
	public static void deleteFromFolder(String path, String name, boolean treatNameAsUid) {
		try {
			FolderInterface fi = null;
			if (treatNameAsUid) {
				fi = getFolder(transformToPath(path, name));
			} else {
				fi = getFolder(path);
			}
			if (fi != null) {
				// The refresh runs before getItem so that the lookup sees the repository's current
				// item list.
				fi.refresh();
				Object ob = fi.getItem(name);
				if (ob != null && ob instanceof ContentInterface) {
					((ContentInterface) ob).delete();
					fi.update();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	
	public static Serializable loadFromFolder(String uid) {
		return (Serializable)loadFromFolder(getAppFolderName(), uid);
	}
	
	/**
	 * Returns null when the folder or item is missing, when the item is not content, or when any
	 * step throws.
	 */
	public static Object loadFromFolder(String path, String name, boolean nameIsUid) {
		try {
			FolderInterface fi = null;
			if (nameIsUid) {
				fi = getFolder(transformToPath(path, name));
			} else {
				fi = getFolder(path);
			}
			if (fi == null) {
				return null;
			} else {
				fi.refresh();
				Object ob = fi.getItem(name);
				if (ob != null && ob instanceof ContentInterface) {
					ContentInterface ci = (ContentInterface) ob;
					// The content is refreshed before its bytes are read, so the deserialized
					// object reflects the stored state.
					ci.refresh();
					ob = SerialUtil.deserialize(ci.getContentAsBytes());
					return ob;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	
	public static Object loadFromFolder(String path, String uid) {
		return loadFromFolder(path, uid, true);
	}
	
	
	
	/**
	 * Returns the folder path used. When the name is treated as a uid, this is the derived path
	 * that ends in a slash.
	 */
	public static String saveToFolder(String path, Serializable obj, String name, boolean treatNameAsUid) throws Exception {
		path = treatNameAsUid ? transformToPath(path, name) : path;
		FolderInterface folder = createFolder(path);
		folder.refresh();
		ContentInterface content = (ContentInterface) folder.getItem(name);
		saveContent(content, name, obj, folder);
		return path;
	}
	
	
	public static String saveToFolder(String path, Serializable obj, String uid) throws Exception {
		return saveToFolder(path, obj, uid, true);
	}
	
	
	/**
	 * Same result as saveToFolder(getAppFolderName(), obj, uid, true).
	 */
	public static String saveToFolder(Serializable obj, String uid) throws Exception {
		String path = transformToPath(getAppFolderName(), uid);
		FolderInterface folder = createFolder(path);
		folder.refresh();
		ContentInterface content = (ContentInterface) folder.getItem(uid);
		saveContent(content, uid, obj, folder);
		return path;
	}

	
	
	
	public static FolderInterface getFolder(String path) {
		FolderInterface folder = null;
		try {
			path = path.replace('\\', '/').trim();
			// Backslashes are normalized first. Any fetch failure yields null, which callers treat
			// as a missing folder.
			folder = (FolderInterface) ServiceContext.get().getDavRepository().fetch(path + "/folder", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folder;
	}
	
	
	

	public static void dumpFolderInfo(FolderInterface fi) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("Folder {").append('\n');
		sb.append("  Name=").append(fi.getName()).append('\n');
		sb.append("  Folder Type=").append(fi.getFolderType()).append('\n');
		sb.append("  Path=").append(fi.getPath()).append('\n');
		sb.append("  Items=").append(fi.getTotalNumberOfItems()).append('\n');
		List<?> children = fi.getItems();
		sb.append("  Children={").append("\n");
		if (!children.isEmpty()) {
			for (Object ob : children) {
				if (ob instanceof MetadataInterface) {
					sb.append("name=").append(((MetadataInterface) ob).getName());
					sb.append(", id=").append(((MetadataInterface) ob).getIdentifier());
					sb.append('\n');
				} else {
					sb.append("  ").append(ob).append('\n');
				}
			}
		}
		sb.append("   }");
		sb.append('}');
		logger.info(sb.toString());
	}

	
	
	
	/**
	 * A null folder, or an isObjectAlive check that throws, both count as absent.
	 */
	private static boolean folderExists(FolderInterface folder) {
		try {
			return folder != null && folder.isObjectAlive();
		} catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * Throws rather than deleting a folder that is non-empty or locked. The delete goes through
	 * the parent when there is one and otherwise through the folder itself.
	 */
	public static void deleteFolder(FolderInterface folder) throws Exception {
		if (folder != null) {
			folder.refresh();
			String fn = folder.getName();
			if (!folder.isEmpty()) {
				throw new Exception("Folder " + folder.getName() + " is not empty.");
			}
			String lockedBy = folder.getLockedBy();
			if (lockedBy != null) {
				throw new Exception("Folder " + fn + " is locked by " + lockedBy);
			}
			FolderInterface parent = folder.getParent();
			if (parent != null) {
				parent.deleteItem(folder);
				parent.refresh();
			} else {
				folder.delete();
				folder.update();
			}
		}
	}

	
	
	/**
	 * Creates each missing segment under the app folder and returns the deepest one; a failure is
	 * thrown.
	 */
	public static FolderInterface createFolder(String path) {
		FolderInterface parent = null;
		try {
			parent = getAppFolder();
			path = path.replace('\\', '/').trim();
			path = path.startsWith("/") ? path.substring(1) : path;

			// For "/Decision Manager/do/be/", the leading slash is stripped and split drops the
			// trailing empty entry, giving three segments. The cumulative prefixes "Decision
			// Manager", "Decision Manager/do" and "Decision Manager/do/be" are looked up in turn,
			// and each missing one is made under the current parent.
			String[] folderNames = path.split("/");
			StringBuilder sb = new StringBuilder();
			for (String fn : folderNames) {
				sb.append(fn);
				FolderInterface fi = ServiceContext.get().getDavRepository().getRootFolder(sb.toString());
				if (!folderExists(fi)) {
					parent = parent.makeSubfolder(fn);
					parent.update();
					parent.refresh();
				} else {
					parent = fi;
				}
				sb.append('/');
			}
		} catch (Exception e) {
			PersistenceException.rethrow(e);
		}
		return parent;
	}

	
	
	/**
	 * The uid must have at least four characters, or substring throws. ("Decision Manager",
	 * "doberman") gives "Decision Manager/do/be/". A path already ending in "/do/be/" is returned
	 * unchanged, so applying the method twice does not nest the subfolders again.
	 */
	public static String transformToPath(String path, String uid) {
		path = path.replace('\\', '/').trim();
		StringBuilder sb = new StringBuilder();
		sb.append('/').append(uid.substring(0, 2));
		sb.append('/').append(uid.substring(2, 4)).append('/');
		String subfolder = sb.toString();
		if (!path.endsWith(subfolder)) {
			return path + subfolder;
		} else {
			return path;
		}
	}

	
	public static String transformToPath(String uid) {
		return transformToPath(getAppFolderName(), uid);
	}

	
	
	
	/**
	 * The method is synchronized so that concurrent callers cannot both pass the existence check
	 * and create the folder twice. A missing folder is created beside the first root folder, which
	 * requires at least one root to exist.
	 */
	public static synchronized FolderInterface getAppFolder() throws Exception {
		RepositoryInterface dav = ServiceContext.get().getDavRepository();
		FolderInterface appFolder = dav.getRootFolder(getAppFolderName());
		if (!folderExists(appFolder)) {
			List<FolderInterface> roots = dav.getRootFolders();
			FolderInterface reposRoot = roots.get(0).getParent();
			appFolder = reposRoot.makeSubfolder(getAppFolderName());
		}
		return appFolder;
	}

	
	
	
	/**
	 * Writes into the given folder as it is, with no path transform and no refresh of the folder.
	 */
	public static void saveToFolder(FolderInterface folder, String uid, Serializable obj) throws Exception {
		ContentInterface content = (ContentInterface) folder.getItem(uid);
		saveContent(content, uid, obj, folder);
	}
	
	
	
	private static void saveContent(ContentInterface content, String uid, Serializable obj, FolderInterface folder) throws Exception {
		if (content != null) {
			content.refresh();
			content.setContentFromBytes(SerialUtil.serialize(obj));
			content.update();
			content.refresh();
		} else {
			// A new item gets a text content type, and the folder is updated so that the added
			// item is persisted.
			content = (ContentInterface) folder.addNewItem(uid, "item");
			content.setContentType("text/plain; charset=utf-8");
			content.setContentFromBytes(SerialUtil.serialize(obj));
			content.update();
			content.refresh();
			folder.update();
		}
	}
	
	

	
	
	
	
	
}
