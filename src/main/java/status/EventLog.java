/*
 * ChannelHandler implements this by writing each line to the debug log.
 */
package status;

/**
 * Records one line about what the plug-in is doing.
 */
public interface EventLog {
    void record(String text);
}
