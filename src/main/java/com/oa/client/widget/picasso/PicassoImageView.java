/*
 * An ImageView that stores load options set through chainable methods, and turns them into a
 * Picasso request when one of the load methods is called. Each public load keeps either a resource
 * id or a Uri, clearing the other, plus an optional callback. All of them go through the private
 * load(), which adds the stored transformation, placeholder and error image and fits the result,
 * centered inside, into this view. Options must be set before load, because they are read only
 * when the request is built. Setting an image directly cancels any pending Picasso request for
 * this view.
 */
package com.oa.client.widget.picasso;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

public class PicassoImageView extends ImageView {
    private int mPlaceholderResource;
    private Drawable mPlaceholderDrawable;
    private Drawable mErrorDrawable;
    private int mErrorResource;
    private Uri mLoadUri;
    private int mLoadResource;
    private Transformation mTransformation;
    private Callback mCallback;

    public PicassoImageView(Context context) {
	super(context);
    }

    public PicassoImageView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public PicassoImageView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public PicassoImageView transform(Transformation transformation) {
	mTransformation = transformation;
	return this;
    }

    /**
     * Resource and drawable forms exclude each other: each setter clears the other field, and the
     * same holds for the placeholder setters.
     */
    public PicassoImageView error(int error) {
	mErrorResource = error;
	mErrorDrawable = null;
	return this;
    }

    public PicassoImageView error(Drawable error) {
	mErrorDrawable = error;
	mErrorResource = 0;
	return this;
    }

    public PicassoImageView placeholder(int placeholder) {
	mPlaceholderResource = placeholder;
	mPlaceholderDrawable = null;
	return this;
    }

    public PicassoImageView placeholder(Drawable placeholder) {
	mPlaceholderDrawable = placeholder;
	mPlaceholderResource = 0;
	return this;
    }

    public void load(int resourceId) {
	load(resourceId, null);
    }

    public void load(int resourceId, Callback callback) {
	// Ids of 0 or less are rejected, because the private load reads a resource id of 0 as "no
	// resource".
	if (resourceId <= 0)
	    throw new IllegalArgumentException("Invalid resource id");

	mLoadResource = resourceId;
	mLoadUri = null;
	mCallback = callback;
	load();
    }

    public void load(final Uri uri, final Callback callback) {
	mLoadUri = uri;
	mLoadResource = 0;
	mCallback = callback;
	load();
    }

    /**
     * The path is parsed as a Uri; the File overloads below use a file Uri instead.
     */
    public void load(final String path) {
	load(Uri.parse(path), null);
    }

    public void load(final String path, final Callback callback) {
	load(Uri.parse(path), callback);
    }

    public void load(final File file) {
	load(Uri.fromFile(file), null);
    }

    public void load(final File file, final Callback callback) {
	load(Uri.fromFile(file), callback);
    }

    private void load() {
	RequestCreator creator = null;
	// A resource id wins over a Uri; when neither is set, no request is made.
	if (mLoadResource > 0) {
	    creator = Picasso.with(getContext()).load(mLoadResource);
	} else if (mLoadUri != null) {
	    creator = Picasso.with(getContext()).load(mLoadUri);
	}

	if (creator != null) {
	    if (mTransformation != null) {
		creator.transform(mTransformation);
	    }

	    if (mPlaceholderDrawable != null) {
		creator.placeholder(mPlaceholderDrawable);
	    }

	    if (mPlaceholderResource != 0) {
		creator.placeholder(mPlaceholderResource);
	    }

	    if (mErrorDrawable != null) {
		creator.error(mErrorDrawable);
	    }

	    if (mErrorResource != 0) {
		creator.error(mErrorResource);
	    }

	    // fit() sizes the image to this view's measured bounds, so Picasso waits until the view
	    // has been laid out.
	    creator.fit().centerInside().into(this, mCallback);
	}
    }

    @Override
    public void setImageResource(final int resId) {
	super.setImageResource(resId);
	// Cancelled after the image is set, so a download already in flight cannot replace it later.
	Picasso.with(getContext()).cancelRequest(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
	super.setImageDrawable(drawable);
	Picasso.with(getContext()).cancelRequest(this);
    }
}
