/*
 * Stand-in for the card reader layer's listener: what the reader tells the app.
 */
package unnamed;

public interface ReaderMessageListener {
    void onReceiveMsgToSwipeCard();

    void onReceiveMsgTimeout(String message);
}
