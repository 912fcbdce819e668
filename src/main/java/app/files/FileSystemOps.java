package app.files;

import java.io.FileNotFoundException;
import java.io.IOException;

import kotlinx.io.RawSink;
import kotlinx.io.files.FileSystem;
import kotlinx.io.files.Path;

// Default-argument bridges for file system operations.
public abstract class FileSystemOps {

    // Creates a directory if it does not exist, subsequently creating missed parent directories when necessary.
    public static void createDirectories(FileSystem fileSystem, Path dir, boolean mustCreate, int i, Object obj) throws IOException {
        // A non-null trailing argument is always rejected, so callers must pass null.
        if (obj != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createDirectories");
        // Bit value 2 of i marks mustCreate as omitted and forces it to false, e.g. i = 2 ignores
        // a passed true.
        if ((i & 2) != 0) mustCreate = false;
        fileSystem.createDirectories(dir, mustCreate);
    }

    // Deletes a file or an empty directory.
    public static void delete(FileSystem fileSystem, Path path, boolean mustExist, int i, Object obj) throws IOException {
        if (obj != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: delete");
        // Here the omitted default is true, unlike the other two methods in this class.
        if ((i & 2) != 0) mustExist = true;
        fileSystem.delete(path, mustExist);
    }

    // Returns a sink for the file `file`.
    public static RawSink sink(FileSystem fileSystem, Path file, boolean mustCreate, int i, Object obj) throws FileNotFoundException {
        if (obj != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sink");
        // Same rule as createDirectories: bit value 2 resets mustCreate to false.
        if ((i & 2) != 0) mustCreate = false;
        return fileSystem.sink(file, mustCreate);
    }
}
