package com.bumptech.glide.load;

/** Stand-in for the image library's decode format under its shortened name. */
public enum a_2 {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
