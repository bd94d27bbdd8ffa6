/*
 * An Extension backed by APK assets. isValid checks that the main asset and each listed file can
 * be opened, and records the first failure in error. The byte and value lookups are handled by
 * native calls.
 */
package com.galnolio.risk;

import android.content.res.AssetManager;

import com.bangcle.andJni.JniLib1677643157;

import java.io.InputStream;
import java.util.List;

public class AssetExtension implements Extension {
    public final AssetManager assets;
    public final String assetPath;
    public final String libDir;
    public final List<String> fileNames;

    public AssetExtension(final AssetManager assets, final String assetPath, final String libDir, final List<String> fileNames) {
        this.assets = assets;
        this.libDir = libDir;
        this.assetPath = assetPath;
        this.fileNames = fileNames;
    }

    public String error;

    @Override
    public String getError() {
        return error;
    }

    @Override
    public byte[] fetchBytes(final String name) {
        return (byte[]) JniLib1677643157.cL(this, name, 79);
    }

    @Override
    public boolean isValid() {
        InputStream is = null;
        try {
            is = assets.open(assetPath);
            is.close();
            is = null;
            // An empty list leaves only the assetPath check. A null list throws, and the catch
            // below reports it.
            for (String name : fileNames) {
                // native libraries live under their own folder
                if (name.endsWith(".so")) {
                    // For example, libfoo.so with libDir lib/arm64 is opened as
                    // lib/arm64/libfoo.so; other names are opened from the asset root.
                    name = String.format("%s/%s", libDir, name);
                }
                is = assets.open(name);
                is.close();
                is = null;
            }
            return true;
        } catch (Exception e) {
            error = String.format("assets extension is invalid : %s", e.getLocalizedMessage());
            return false;
        } finally {
            // is is non-null here only when close itself threw, so the stream gets one more close
            // attempt.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    error = String.format("assets extension is invalid : %s", e.getLocalizedMessage());
                }
            }
        }
    }

    public final byte[] loadBytes(final String path) {
        return (byte[]) JniLib1677643157.cL(this, path, 80);
    }

    @Override
    public String getValue() {
        return (String) JniLib1677643157.cL(this, 81);
    }
}
