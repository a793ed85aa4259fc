package com.zennora.data.open;

public abstract class Task implements Runnable {

    public void run() {
        try {
            execute();
        } catch (Throwable e){
            Logger.logError(e);
        }
    }

    public abstract void execute();
}
