// Stand-in for the payment provider: always answers unpaid
package standin.pay;

/**
 * The app hands an order to the provider and reads back whether it was paid. No payment service
 * can be reached here, so the answer is "unpaid" unless a test's own call sets it.
 */
public class PaymentProvider {

    private static boolean answerPaid = false;

    /** For a test only: the answer that pay() gives from now on. */
    public static void setAnswer(boolean paid) {
        answerPaid = paid;
    }

    /** Offers the order (its text as the server sent it) for payment and says whether it was paid. */
    public boolean pay(String order) {
        // The order is ignored, and the static answer is shared by every instance.
        return answerPaid;
    }
}
