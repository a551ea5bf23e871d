package cz.galrirex.aloisnebel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
