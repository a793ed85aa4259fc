package com.zennora.data.open;

/**
 * Where analytics batches go, and the program id they go under.
 */
public class UploadConfig {

    public static String getUploadUrl() {
        return "http://collect.example/sdk-collect/data/upload";
    }

    public static String getPid() {
        return "5034";
    }
}
