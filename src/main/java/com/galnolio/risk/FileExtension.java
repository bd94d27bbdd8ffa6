/*
 * An Extension backed by a directory on disk plus a stored preference. isValid checks both and
 * records why it failed, and getValue returns the same preference read without decoding.
 */
package com.galnolio.risk;

import com.bangcle.andJni.JniLib1677643157;

import java.io.File;
import java.util.List;

public class FileExtension implements Extension {
    public final File file;
    public final String prefKey;
    public final List<String> subPaths;
    public String errorMsg;

    public FileExtension(final String path, final String prefKey, final List<String> subPaths) {
        this.file = new File(path);
        this.prefKey = prefKey;
        this.subPaths = subPaths;
    }

    @Override
    public String getError() {
        return errorMsg;
    }

    @Override
    public byte[] fetchBytes(final String name) {
        return (byte[]) JniLib1677643157.cL(this, name, 86);
    }

    @Override
    public boolean isValid() {
        if (!file.exists()) {
            errorMsg = file.getAbsolutePath() + " not exists";
            return false;
        }
        // This is also null when PrefStore is not ready or the stored value is empty, so those
        // cases fail here too.
        if (PrefStore.getSecureString(prefKey, false) == null) {
            errorMsg = prefKey + " not found at share preference";
            return false;
        }
        // Checks stop at the first missing path; with no sub-paths only the two checks above
        // apply.
        for (String subPath : subPaths) {
            String path = String.format("%s/%s", file.getAbsolutePath(), subPath);
            if (!new File(path).exists()) {
                errorMsg = path + " not exists";
                return false;
            }
        }
        return true;
    }

    @Override
    public String getValue() {
        return PrefStore.getSecureString(prefKey, false);
    }
}
