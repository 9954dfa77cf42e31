package com.bumptech.glide;

/** Stand-in for the image library's builder under its shortened name: only the decode format field that GlideConfiguration sets. */
public class f_2 {
    public com.bumptech.glide.load.a_2 g;
}
