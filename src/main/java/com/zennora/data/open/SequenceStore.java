package com.zennora.data.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

/**
 * Two persisted counters: the insert sequence numbers each stored event (its primary key), and
 * the upload sequence counts the events sent in delayed batches. Both survive restarts.
 */
final class SequenceStore {

    private static final SequenceStore INSTANCE = new SequenceStore();

    private SharedPreferences prefs;
    private long insertSeq;
    private long uploadSeq;

    static SequenceStore getInstance() {
        return INSTANCE;
    }

    private SequenceStore() {
    }

    /**
     * Loads both counters once; the other methods call it too, so the first of them loads.
     */
    synchronized void start(Context context) {
        if (prefs != null) {
            return;
        }
        prefs = context.getSharedPreferences("__wk_agent_seq", Context.MODE_PRIVATE);
        insertSeq = prefs.getLong("insert", 0);
        uploadSeq = prefs.getLong("upload", 0);
    }

    /**
     * The next insert sequence, starting at 1; it is written before it is handed out, so no
     * number is used twice.
     */
    synchronized long nextInsertSeq(Context context) {
        start(context);
        insertSeq++;
        prefs.edit().putLong("insert", insertSeq).commit();
        return insertSeq;
    }

    /**
     * first: the last insert sequence handed out; second: the events uploaded so far.
     */
    synchronized Pair<Long, Long> getSeqs(Context context) {
        start(context);
        return Pair.create(insertSeq, uploadSeq);
    }

    synchronized void addSeqs(Context context, int count) {
        start(context);
        uploadSeq += count;
        prefs.edit().putLong("upload", uploadSeq).commit();
    }
}
