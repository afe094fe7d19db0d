package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120 (Wireless Messaging API) MessageConnection; only what SmsSender uses.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    int numberOfSegments(Message message);

    void send(Message message) throws IOException;
}
