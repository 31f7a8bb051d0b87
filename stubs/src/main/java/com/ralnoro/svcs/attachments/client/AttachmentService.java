package com.ralnoro.svcs.attachments.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Stand-in for the vendor platform: the attachment service over the content server stand-in, the
 * folder named by the setting dav.root. An attachment is kept, with its content, in the folder of
 * its url as a file named by its id.
 */
public class AttachmentService implements AttachmentServiceInterface {
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

    private File root() {
        return new File(System.getProperty("dav.root", "target/dav"));
    }

    public long create(Attachment attachment) throws IOException {
        long id = LAST_ID.incrementAndGet();
        attachment.setId(id);
        String url = attachment.getUrl();
        File folder = new File(root(), url.substring(0, Math.max(0, url.lastIndexOf('/'))));
        folder.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, String.valueOf(id))))) {
            out.writeObject(attachment);
        }
        return id;
    }

    public List<Attachment> find(long objectType, String objectId) {
        List<Attachment> found = new ArrayList<Attachment>();
        for (Attachment attachment : all()) {
            if (attachment.getObjectType() == objectType && attachment.getObjectId().equals(objectId)) {
                found.add(attachment);
            }
        }
        return found;
    }

    public Attachment getById(long id) {
        File file = file(id);
        return file == null ? null : read(file);
    }

    public Attachment getByIdForceRefresh(long id) {
        return getById(id);
    }

    public void delete(long id) throws IOException {
        File file = file(id);
        if (file != null) {
            Files.delete(file.toPath());
        }
    }

    private File file(long id) {
        for (File file : files()) {
            if (file.getName().equals(String.valueOf(id))) {
                return file;
            }
        }
        return null;
    }

    private List<Attachment> all() {
        List<Attachment> all = new ArrayList<Attachment>();
        for (File file : files()) {
            all.add(read(file));
        }
        return all;
    }

    private List<File> files() {
        List<File> files = new ArrayList<File>();
        if (root().isDirectory()) {
            try (Stream<Path> paths = Files.walk(root().toPath())) {
                paths.filter(p -> p.getFileName().toString().matches("[0-9]+") && Files.isRegularFile(p))
                        .forEach(p -> files.add(p.toFile()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    private Attachment read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Attachment) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
