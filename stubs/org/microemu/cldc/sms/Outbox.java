package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in message connection: each sent text becomes one file in the outbox directory (system
 * property sms.outbox, default target/sms-outbox), holding "To: <number>", "Segments: <n>", an
 * empty line and the text in UTF-8. The files written by this JVM are also listed by sentFiles().
 * Segments: 0 for a null or empty text or one with a lone surrogate; otherwise 160 characters a
 * segment when every character is in the GSM 7-bit alphabet (extension characters count twice),
 * else 70 UTF-16 units a segment (UCS-2).
 */
public final class Outbox implements MessageConnection {
    private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

    private static final List<File> sent = new ArrayList<File>();
    private static int sequence;

    private final String address;

    Outbox(String url) {
        this.address = url.startsWith("sms://") ? url.substring(6) : url;
    }

    public static File directory() {
        return new File(System.getProperty("sms.outbox", "target/sms-outbox"));
    }

    public static synchronized List<File> sentFiles() {
        return new ArrayList<File>(sent);
    }

    public static int segments(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        int septets = 0;
        boolean gsm = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                gsm = false;
                i++;
            } else if (Character.isSurrogate(c)) {
                return 0;
            } else if (GSM_BASIC.indexOf(c) >= 0) {
                septets++;
            } else if (GSM_EXTENSION.indexOf(c) >= 0) {
                septets += 2;
            } else {
                gsm = false;
            }
        }
        return gsm ? (septets + 159) / 160 : (text.length() + 69) / 70;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text();
    }

    public int numberOfSegments(Message message) {
        return segments(((TextMessage) message).getPayloadText());
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        int count = segments(text);
        if (count == 0) {
            throw new IOException("text cannot be sent");
        }
        File file;
        synchronized (Outbox.class) {
            File dir = directory();
            dir.mkdirs();
            do {
                file = new File(dir, "sms-" + System.currentTimeMillis() + "-" + (++sequence) + ".txt");
            } while (file.exists());
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(("To: " + address + "\nSegments: " + count + "\n\n" + text).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            sent.add(file);
        }
        System.out.println("[SMS-STUB] sent to=" + address + " segments=" + count + " file=" + file.getPath());
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
