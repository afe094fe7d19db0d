package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging API) TextMessage; only what SmsSender and the local
 * outbox use.
 */
public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
