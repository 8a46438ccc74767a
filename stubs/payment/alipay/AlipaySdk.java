// Stand-in for the payment SDK that the app's purchase code hands its orders to; that SDK can't
// be had here. It answers unpaid: only a test's own call to setPaidForTests(true) makes it answer
// paid. Nothing in the app sets it.
package alipay;

public final class AlipaySdk {

    private static volatile boolean sPaid = false;

    private AlipaySdk() {
    }

    // For tests only
    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    // Takes an order and answers whether it has been paid; blocks, so call it off the UI thread
    public static boolean pay(String order) {
        return sPaid && order != null && !order.isEmpty();
    }
}
