/*
 * Pairs a file path with its MIME type; Resource.resolveUri fills both from a content query, while
 * the no-argument constructor leaves them null for the setters.
 */
package com.fenrofen.utils.resource;

public class ResourceFile {

    String mFullPath;
    String mMimeType;

    public ResourceFile() {
    }

    public ResourceFile(final String fullPath, final String mimeType) {
        this.mFullPath = fullPath;
        this.mMimeType = mimeType;
    }

    public String getFullPath() {
        return this.mFullPath;
    }

    public void setFullPath(final String path) {
        this.mFullPath = path;
    }

    public String getMimeType() {
        return this.mMimeType;
    }

    public void setMimeType(final String mimeType) {
        this.mMimeType = mimeType;
    }
}
