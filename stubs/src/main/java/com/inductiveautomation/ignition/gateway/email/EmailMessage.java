/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.email;

import java.util.List;

public class EmailMessage {
    private final String subject;
    private final String body;
    private final List<String> to;

    private EmailMessage(Builder builder) {
        this.subject = builder.subject;
        this.body = builder.body;
        this.to = builder.to;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public List<String> getTo() {
        return to;
    }

    public static class Builder {
        private String subject = "";
        private String body = "";
        private List<String> to = List.of();

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder to(List<String> to) {
            this.to = List.copyOf(to);
            return this;
        }

        public EmailMessage build() {
            return new EmailMessage(this);
        }
    }
}
