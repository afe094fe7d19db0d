package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging API) Message; only what SmsSender uses.
 */
public interface Message {
}
