package com.dorriro.travelsns;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
