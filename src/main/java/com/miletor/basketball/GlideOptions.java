package com.miletor.basketball;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options {@link GlideRequests} keeps, in the form Glide's annotation processor
 * writes them; the app adds no option extensions.
 */
@SuppressWarnings("deprecation")
public final class GlideOptions extends RequestOptions implements Cloneable {
}
