/*
 * Records AdCallback calls for the tests: each call appends one string to calls in arrival order
 * and stores its result in last, so an assertion can compare a whole sequence such as [onStart,
 * onReceive] or [onClose:true, onFail:UNSPECIFIED]. loaded() serves as the stop condition while
 * idling.
 */
package jp.obnotia.vamp;

import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResult;
import jp.obnotia.vamp.player.broadcast.AdCallback;

/** Records each callback as a word, with the error or the cancel flag after a colon. */
public final class RecordingCallback implements AdCallback {

    public final List<String> calls = new ArrayList<String>();
    /**
     * Result of the most recent call of any kind; null until the first one.
     */
    public VAMPPlayerResult last;

    @Override
    public void onStart(VAMPPlayerResult result) {
        record("onStart", result);
    }

    @Override
    public void onReceive(VAMPPlayerResult result) {
        record("onReceive", result);
    }

    @Override
    public void onFail(VAMPPlayerResult result, VAMPPlayerError error) {
        record("onFail:" + error, result);
    }

    @Override
    public void onEnd(VAMPPlayerResult result) {
        record("onEnd", result);
    }

    @Override
    public void onCompleted(VAMPPlayerResult result) {
        record("onCompleted", result);
    }

    @Override
    public void onClose(VAMPPlayerResult result, boolean userCancel) {
        record("onClose:" + userCancel, result);
    }

    private void record(String call, VAMPPlayerResult result) {
        calls.add(call);
        last = result;
    }

    /** Whether the load has ended, with onReceive or onFail. */
    public boolean loaded() {
        // onFail entries carry the error after a colon, so they are matched by prefix.
        return calls.contains("onReceive") || calls.stream().anyMatch(c -> c.startsWith("onFail"));
    }
}
