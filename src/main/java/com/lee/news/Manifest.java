/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.lee.news;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.badgerbeat.news.permission.C2D_MESSAGE";
    }
}
