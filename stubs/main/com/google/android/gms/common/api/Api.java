// Stand-in for Google Play services' Api type (play-services-base is not served here): only what this project calls.
package com.google.android.gms.common.api;

public final class Api<O> {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
