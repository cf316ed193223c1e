package com.eldevan.semongko;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Asks for 32-bit ARGB_8888 decoding, four bytes per pixel, for full colour and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
