package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;

/**
 * Where the files of an export go.
 */
public interface UploadProfile {

    /**
     * @return the folder where files that go with the uploaded ones are written
     */
    File getDirectory();

    void upload(String fileName, byte[] content) throws IOException;
}
