/*
 * Chain of responsibility over AAImageWrapper: each stage holds the next one, and startAnalyse
 * enters the chain at one stage. The wrapper's flags decide whether a stage processes it or only
 * passes it on. An open wrapper goes to onProcess. Once a stage finishes it, the later stages only
 * forward it, and only the stage with no next calls finishNodeWrapper to deliver the outcome.
 */
package com.vivo.contentcatcher.remote.core.imagewrapper;

import com.vivo.contentcatcher.capture.BaseAction;

public abstract class AbstractImageStage {
    protected static final int FINISH_HANDLED = 1;
    protected static final int FORWARD = 0;
    protected static final int FINISH_NOT_HANDLED = 2;

    protected final AbstractImageStage mNext;
    protected BaseAction mImageLoader;

    public AbstractImageStage(AbstractImageStage next, BaseAction action) {
        this.mNext = next;
        this.mImageLoader = action;
    }

    public final void startAnalyse(AAImageWrapper wrapper) {
        wrapper.mFlags = AAImageWrapper.FLAG_NODE_VISIT;
        deliver(wrapper);
    }

    protected boolean shouldDropNodeWrapper(AAImageWrapper wrapper) {
        return false;
    }

    protected void finishNodeWrapper(AAImageWrapper wrapper) {

    }

    /**
     * Order matters: the visit and finished flags are checked before shouldDropNodeWrapper and
     * onProcess, so a finished wrapper is never processed again.
     */
    private void deliver(AAImageWrapper wrapper) {
        if ((wrapper.mFlags & AAImageWrapper.FLAG_NODE_VISIT) != 0) {
            visit(wrapper);
        } else if ((wrapper.mFlags & AAImageWrapper.FLAG_FINISHED_HANDLED) != 0) {
            forward(wrapper);
        } else if ((wrapper.mFlags & AAImageWrapper.FLAG_FINISHED_UNHANDLED) != 0) {
            forward(wrapper);
        } else if (shouldDropNodeWrapper(wrapper)) {
            finish(wrapper, false);
        } else {
            apply(wrapper, onProcess(wrapper));
        }
    }

    protected void apply(AAImageWrapper entity, int result) {
        if (result == FORWARD) {
            forward(entity);
        } else if (result == FINISH_HANDLED) {
            finish(entity, true);
        } else if (result == FINISH_NOT_HANDLED) {
            finish(entity, false);
        } else {
            throw new IllegalArgumentException("Invalid result: " + result);
        }
    }

    /**
     * Sets the unhandled bit, then for a handled result swaps it for the handled bit: flags 0
     * become 4 when unhandled, or 2 when handled.
     */
    private void finish(AAImageWrapper wrapper, boolean handled) {
        wrapper.mFlags |= AAImageWrapper.FLAG_FINISHED_UNHANDLED;

        if (handled) {
            wrapper.mFlags = (wrapper.mFlags & ~AAImageWrapper.FLAG_FINISHED_UNHANDLED)
                    | AAImageWrapper.FLAG_FINISHED_HANDLED;
        }

        forward(wrapper);
    }

    protected void forward(AAImageWrapper wrapper) {
        if (mNext != null) {
            mNext.deliver(wrapper);
        } else {
            // Reached on the tail stage whether an earlier stage finished the wrapper or every
            // stage forwarded it.
            finishNodeWrapper(wrapper);
        }
    }

    protected int onProcess(AAImageWrapper wrapper) {
        return FORWARD;
    }

    /**
     * Clearing the visit bit and re-delivering lets the start stage process the wrapper itself.
     */
    private void visit(AAImageWrapper wrapper) {
        wrapper.mFlags &= ~AAImageWrapper.FLAG_NODE_VISIT;
        deliver(wrapper);
    }
}
