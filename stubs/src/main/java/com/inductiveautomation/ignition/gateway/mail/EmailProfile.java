/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.mail;

import com.inductiveautomation.ignition.gateway.email.EmailMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/** Writes each message it is sent as one file in the outbox folder. */
public class EmailProfile {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final String name;
    private final Path outbox;

    EmailProfile(String name, Path outbox) {
        this.name = name;
        this.outbox = outbox;
    }

    public void sendEmail(EmailMessage message) throws IOException {
        Files.createDirectories(outbox);
        String text = "Profile: " + name + "\nTo: " + String.join(", ", message.getTo())
                + "\nSubject: " + message.getSubject() + "\n\n" + message.getBody() + "\n";
        Files.writeString(outbox.resolve(System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet() + ".eml"),
                text, StandardCharsets.UTF_8);
    }
}
