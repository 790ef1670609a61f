/*
 * Holds one file part for a multipart POST; Net.fetch sends it under getName() and getFileName(),
 * not under its map key.
 */
package com.fenrofen.utils.stream;

import okhttp3.MediaType;

public class HttpPostImage {
    private String mName;
    private String mFileName;
    private MediaType mContentType;
    private byte[] mRawData;

    public HttpPostImage(String name, String filename, String contentType, byte[] data)
    {
        mName = name;
        mFileName = filename;
        // MediaType.parse gives null for a malformed content type string.
        mContentType = MediaType.parse(contentType);
        mRawData = data;
    }

    public byte[] getRawData() { return mRawData; }

    public String getName() { return mName; }

    public String getFileName() { return mFileName; }

    public MediaType getContentType() { return mContentType; }
}
