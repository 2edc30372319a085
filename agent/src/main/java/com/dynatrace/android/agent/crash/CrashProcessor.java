/*
 * Turns a non-null Throwable into crash-report text: a reason and class name, each trimmed to 250
 * chars, plus a stack trace built by walking the cause chain. generateStackTrace appends each
 * cause's text and frames, limited by a line count and a 131072-char budget. trimStackTraceReason
 * caps each cause's text before it is appended.
 */
package com.dynatrace.android.agent.crash;

import com.dynatrace.android.agent.util.Utility;

/**
 * A class which processes the crash data stored in Throwable
 */
public class CrashProcessor {

    private static final String AT = "\tat ";
    private static final String XAMARIN_PREFIX = "  at ";

    protected Throwable throwable;
    protected String reason;

    public CrashProcessor(Throwable throwable) {
        if (throwable == null) {
            throw new IllegalArgumentException("Expect a non null throwable!");
        }
        this.throwable = throwable;
        // Computed once at construction, so getReason always returns the same trimmed string.
        reason = Utility.trimString(throwable.toString(), 250);
    }

    public String getExClassName() {
        return Utility.trimString(throwable.getClass().getName(), 250);
    }

    public String getReason() {
        return reason;
    }

    /**
     * Get exception's stack trace
     *
     * @return message of the trace
     */
    public String getStackTrace() {
        return generateStackTrace(Integer.MAX_VALUE);
    }

    public String getShortStackTrace() {
        return generateStackTrace(10);
    }

    private String generateStackTrace(int maxLines) {
        StringBuilder sb = new StringBuilder();

        Throwable theCause = throwable;
        int count = 0;
        int prevStacktraceSize = 0;
        int stacktraceSize = 0;

        // Stops when the cause chain ends, the line budget is spent, or the text has passed 131072
        // chars.
        while (theCause != null && count < maxLines && stacktraceSize <= 131072) {
            if (count > 0) {
                sb.append("Caused by: ");
            }

            String trimmedReason = trimStackTraceReason(theCause.toString() + "\n", prevStacktraceSize, count > 0);
            String[] trimmedReasonLines = trimmedReason.split("\n");

            // If the reason's lines fit in the remaining line budget, all of it is kept; otherwise
            // only the lines that fit. Example: maxLines 10, count 8, a three-line reason keeps
            // two lines.
            if (trimmedReasonLines.length <= maxLines - count) {
                sb.append(trimmedReason);

                stacktraceSize = sb.length();
                count += trimmedReasonLines.length;
            } else {
                int i = 0;
                while (count < maxLines) {
                    sb.append(trimmedReasonLines[i]).append("\n");

                    stacktraceSize = sb.length();
                    count++;
                    i++;
                }
            }

            // convert StackTrace objects to trace text, up to the remaining number of lines
            prevStacktraceSize = stacktraceSize;
            stacktraceSize = sb.length();
            final StackTraceElement[] trace = theCause.getStackTrace();
            // Frames share the same line budget. Example: a short trace with a one-line reason
            // gets at most 9 frames.
            final int lineCount = Math.min(trace.length, maxLines - count);

            for (int i = 0; i < lineCount && stacktraceSize <= 131072; i++) {
                sb.append(AT).append(trace[i]).append("\n");

                prevStacktraceSize = stacktraceSize;
                stacktraceSize = sb.length();
                count++;
            }

            theCause = theCause.getCause();
        }

        // Over the limit, the text is cut back to prevStacktraceSize, the length before the last
        // frame was appended.
        if (stacktraceSize > 131072) {
            return sb.substring(0, prevStacktraceSize).trim();
        }
        return sb.toString().trim();
    }

    private String trimStackTraceReason(String reason, int stackTraceSize, boolean includeCausedBy) {
        if (!isXamarinReason(reason.split("\n"))) {
            // reasons from Xamarin are not limited to 1000 chars

            // limit the reason to 1000 chars
            if (reason.length() > 1000) {
                return reason.substring(0, 1000) + "\n";
            }
        }

        // calculate how much space is left in the stack trace
        int sizeLeft = Math.max(0, 131072 - stackTraceSize - (includeCausedBy ? "Caused by: ".length() : 0));
        // Causes also reserve room for the "Caused by: " prefix, and the clamp to 0 turns a full
        // budget into an empty reason.
        if (reason.length() > sizeLeft) {
            return reason.substring(0, sizeLeft);
        }

        return reason;
    }

    /**
     * Any single line starting with the prefix marks the whole reason as Xamarin, which lifts the
     * 1000-char cap.
     */
    private boolean isXamarinReason(String[] lines) {
        for (String line : lines) {
            if (line.startsWith(XAMARIN_PREFIX)) {
                return true;
            }
        }

        return false;
    }
}
