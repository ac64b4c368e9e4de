/*
 * Common base for the result classes here: subclasses inherit a Result (a success flag and a
 * message) and a Client (one resp string), both null until assigned, and toString prints each
 * through its own toString.
 */
package com.alronix.pettime.model;

/**
 * @see Result
 * @see Client
 */
public class BaseResult {

    public Result result;
    public Client client;

    public class Result {
        public boolean success;
        public String message;

        @Override
        public String toString() {
            return "Result [success=" + success + ", message=" + message
                    + "]";
        }
    }

    public class Client {
        public String resp;

        @Override
        public String toString() {
            return "Client [resp=" + resp + "]";
        }
    }

    @Override
    public String toString() {
        return "BaseResult [result=" + result + ", client=" + client + "]";
    }

}
