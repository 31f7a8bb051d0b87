/*
 * Maps content keys onto files under one root directory: fetch strips a trailing "/folder" and
 * returns a DavFolder for a directory, a DavContent for a regular file, or null when neither
 * exists. Each lookup builds a fresh item object holding only its File, so an item's path, ids,
 * keys and URL are all derived from where the file sits relative to the root, with "/" as
 * separator; a key is that path plus "/" plus the item's type. Bytes given to setContentFromBytes
 * stay in memory and reach disk only on update, and getContentAsBytes returns them instead of the
 * file until then. Setting a name, description or content type does nothing, and every permission
 * check passes.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.ContentInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor WebDAV content server: the repository is a folder on disk; its
 * subfolders are the content folders and its files the content items. The folders directly in it
 * are the root folders; like the server, it always holds the folder Users.
 */
public class DavRepository implements RepositoryInterface {
    private final File _root;

    public DavRepository(File root) {
        _root = root;
        new File(_root, "Users").mkdirs();
    }

    public BrowseMetadataInterface browseFetch(String entityKey, Object options) {
        return null;
    }

    /**
     * @param key a folder path ending in "/folder", or the path of an item
     * @return the folder or item, or null when it does not exist
     */
    public Object fetch(String key) {
        String path = key.endsWith("/folder") ? key.substring(0, key.length() - "/folder".length()) : key;
        File file = new File(_root, path);
        if (file.isDirectory()) {
            return new DavFolder(file);
        }
        return file.isFile() ? new DavContent(file) : null;
    }

    public Object fetch(String key, boolean refresh) {
        return fetch(key);
    }

    public FolderInterface getRootFolder(String path) {
        File folder = new File(_root, path);
        return folder.isDirectory() ? new DavFolder(folder) : null;
    }

    public List getRootFolders() {
        List<Object> roots = new ArrayList<Object>();
        File[] files = _root.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                roots.add(new DavFolder(f));
            }
        }
        return roots;
    }

    public String toString() {
        return "DavRepository{" + _root + "}";
    }

    /**
     * What content items and folders have in common: a file on disk, as metadata.
     */
    abstract class DavItem implements MetadataInterface {
        private final File _item;

        DavItem(File item) {
            _item = item;
        }

        public String getName() {
            return _item.getName();
        }

        public abstract String getType();

        public void setName(String name) {
        }

        public void setDescription(String description) {
        }

        public void update() throws RemoteException {
        }

        public boolean isDeleted() {
            return !_item.exists();
        }

        public boolean isDestroyed() {
            return false;
        }

        public void refresh() {
        }

        public String getPath() {
            return _root.toPath().relativize(_item.toPath()).toString().replace(File.separatorChar, '/');
        }

        public MetadataInterface copyTo(FolderInterface folder, String name) throws ServiceException {
            throw new ServiceException(null, "Content is not copied");
        }

        public TypeDescriptorInterface getTypeDescriptor() {
            final String type = getType();
            return new TypeDescriptorInterface() {
                public String getTypeName() {
                    return type;
                }
            };
        }

        public String getReposId() {
            return getPath();
        }

        public String getReposKey() {
            return getPath() + "/" + getType();
        }

        public String getEntityKey() {
            return getReposKey();
        }

        public String getEntityURL() {
            return "dav://" + getPath();
        }

        public String getIdentifier() {
            return getPath();
        }

        public RepositoryInterface getRepository() {
            return DavRepository.this;
        }

        public String getRepositoryName() {
            return "WebDAV";
        }

        public Object getRepositoryEntity() {
            return _item;
        }

        public FolderInterface getParent() {
            return _item.equals(_root) ? null : new DavFolder(_item.getParentFile());
        }

        public boolean isAuthorized(String permission) {
            return true;
        }

        public List getExtensions() {
            return Collections.emptyList();
        }
    }

    /**
     * A content item: a file.
     */
    class DavContent extends DavItem implements ContentInterface {
        private final File _file;
        private byte[] _bytes;

        DavContent(File file) {
            super(file);
            _file = file;
        }

        public byte[] getContentAsBytes() throws RemoteException {
            try {
                return _bytes != null ? _bytes : Files.readAllBytes(_file.toPath());
            } catch (IOException e) {
                throw new RemoteException(e.getMessage(), e);
            }
        }

        public void setContentFromBytes(byte[] content) {
            _bytes = content;
        }

        public void setContentType(String type) {
        }

        public void refresh() {
        }

        @Override
        public void update() throws RemoteException {
            try {
                if (_bytes != null) {
                    Files.write(_file.toPath(), _bytes);
                }
            } catch (IOException e) {
                throw new RemoteException(e.getMessage(), e);
            }
        }

        public void delete() {
            _file.delete();
        }

        public String getType() {
            return "ContentItem";
        }

        public String toString() {
            return "DavContent{" + _file.getName() + "}";
        }
    }

    /**
     * A content folder: a folder on disk.
     */
    class DavFolder extends DavItem implements FolderInterface {
        private final File _dir;

        DavFolder(File dir) {
            super(dir);
            _dir = dir;
        }

        public PathUrl getPathUrl() {
            return new PathUrl("dav://" + getPath());
        }

        public String getFolderType() {
            return "Folder";
        }

        public MetadataInterface getItem(String name) {
            File f = new File(_dir, name);
            return f.isDirectory() ? new DavFolder(f) : f.isFile() ? new DavContent(f) : null;
        }

        /** @return the folder (type "Folder") or the content item (any other type) of that name */
        public MetadataInterface getItemByType(String name, String type) {
            MetadataInterface item = getItem(name);
            return item != null && item instanceof FolderInterface == type.equals("Folder") ? item : null;
        }

        public List getItems() {
            List<Object> items = new ArrayList<Object>();
            File[] files = _dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                items.add(getItem(f.getName()));
            }
            return items;
        }

        public int getTotalNumberOfItems() {
            return getItems().size();
        }

        public boolean isEmpty() {
            return getItems().isEmpty();
        }

        public FolderInterface getSubfolder(String name) {
            File f = new File(_dir, name);
            return f.isDirectory() ? new DavFolder(f) : null;
        }

        public FolderInterface makeSubfolder(String name) {
            File f = new File(_dir, name);
            f.mkdirs();
            return new DavFolder(f);
        }

        public void addItem(MetadataInterface item) throws ServiceException {
            throw new ServiceException(null, "Metadata objects are not kept in the content server");
        }

        public Object addNewItem(String name, String type) {
            return type.equals("item") ? new DavContent(new File(_dir, name)) : makeSubfolder(name);
        }

        public void deleteItem(Object item) {
            if (item instanceof DavContent) {
                ((DavContent) item).delete();
            } else if (item instanceof DavFolder) {
                ((DavFolder) item).delete();
            }
        }

        public String getLockedBy() {
            return null;
        }

        public boolean isObjectAlive() {
            return _dir.isDirectory();
        }

        public void delete() {
            _dir.delete();
        }

        public String getType() {
            return "Folder";
        }

        public String toString() {
            return "DavFolder{" + getPath() + "}";
        }
    }
}
