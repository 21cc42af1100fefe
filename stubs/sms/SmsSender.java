// Stand-in for the billing service: it sends nothing and always answers "not paid".
package sms;

public class SmsSender {

    /** Never sends anything; always returns false (unpaid). */
    public static boolean send(String number, String text) {
        return false;
    }
}
