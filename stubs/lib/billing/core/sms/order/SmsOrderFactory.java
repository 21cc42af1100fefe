// Stand-in for the billing service: builds plain orders.
package lib.billing.core.sms.order;

public class SmsOrderFactory {

    /**
     * A plain order: number = prefix + code, the content and description given ("" for null),
     * no free message (""), count 1, the price parsed from price (0 if it is not a number).
     */
    public static SmsOrder create(String prefix, String code, String content, String description, String price) {
        SmsOrder order = new SmsOrder();
        order.setFreeNumber("");
        order.setFreeContent("");
        order.setNumber((prefix == null ? "" : prefix) + (code == null ? "" : code));
        order.setContent(content == null ? "" : content);
        order.setDescription(description == null ? "" : description);
        order.setCount(1);
        int value = 0;
        if (price != null) {
            try {
                value = Integer.parseInt(price.trim());
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        order.setPrice(value);
        return order;
    }
}
