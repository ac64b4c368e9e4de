/*
 * Holds a registration response whose data carries accepted and rejected string lists, an envelope
 * and a messageId, next to the inherited result and client.
 */
package com.alronix.pettime.model;

import java.io.Serializable;
import java.util.List;

public class RegisterUserResult extends BaseResult {
    public RegisterUserData data;

    @Override
    public String toString() {
        return "RegisterUserResult{" +
                "result=" + result +
                ", client=" + client +
                ", data=" + data +
                '}';
    }

    public class RegisterUserData implements Serializable {

        public List<String> accepted;
        public List<String> rejected;
        public Envelope envelope;
        public String messageId;

        @Override
        public String toString() {
            return "RegisterUserData{" +
                    "accepted=" + accepted +
                    ", rejected=" + rejected +
                    ", envelope=" + envelope +
                    ", messageId='" + messageId + '\'' +
                    '}';
        }

        /**
         * Nested two levels deep, so creating one with new needs a RegisterUserData instance,
         * which in turn needs a RegisterUserResult.
         */
        public class Envelope implements Serializable {
            public String from;
            public List<String> to;

            @Override
            public String toString() {
                // Only the first entry of to is printed, in encrypted form via
                // DS.getEncryptStrForDebug; a null or empty list prints as is.
                return "Envelope{" +
                        "from='" + from + '\'' +
                        ", to=" + ((to != null && to.size() > 0) ? DS.getEncryptStrForDebug(to.get(0)) : to) +
                        '}';
            }
        }
    }
}
