/*
 * Base for work given to executors: run calls execute and logs any Throwable instead of letting it
 * escape the executor thread.
 */
package com.zennora.data.open;

public abstract class Task implements Runnable {

    public void run() {
        try {
            execute();
        } catch (Throwable e){
            Logger.error(e);
        }
    }

    public abstract void execute();
}
