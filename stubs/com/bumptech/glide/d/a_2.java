package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** Stand-in for the image library's configuration module interface under its shortened name: applies options to a builder. */
public interface a_2 {
    void a(f_2 builder);
}
