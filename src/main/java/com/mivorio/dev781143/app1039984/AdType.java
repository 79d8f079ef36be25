package com.mivorio.dev781143.app1039984;

/**
 * The ad networks a helper can serve.
 */
public final class AdType {

    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
