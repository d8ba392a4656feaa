package com.prinemex.youssou;

/** SKELETON: to be written. */
public class FileDeleteTask {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    public FileDeleteTask(FileDeleteCallback callback) {
    }

    public void execute(String path) {
    }
}
