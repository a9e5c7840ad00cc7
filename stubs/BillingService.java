/**
 * Stand-in for the phone operator's billing service, which this machine does not have. It
 * answers every payment as unpaid; only a test's own call to setPaid changes that.
 */
public final class BillingService {

	private static boolean paid = false;

	/** Asks for the payment of shop item `item`; true when it was paid. */
	static boolean pay(int item)
	{
		return paid;
	}

	static void setPaid(boolean answer)
	{
		paid = answer;
	}
}
