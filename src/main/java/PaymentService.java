import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase that unlocks the stages after the first: one charge through the operator's premium
 * SMS, sent with the Wireless Messaging API. The unlock is kept in the record store "pay".
 */
public class PaymentService {

	// The operator's billing number and the order code of the charge.
	private static final String BILLING_ADDRESS = "sms://10660000";
	private static final String ORDER_TEXT = "STAGES";
	private static Boolean unlocked;

	/**
	 * Sends one charge message and returns 0 once it has been sent, 1 when it could not be.
	 */
	public byte purchase() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection)Connector.open(BILLING_ADDRESS);
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(ORDER_TEXT);
			connection.send(message);
			return 0;
		} catch (Throwable throwable) {
			System.out.println("purchase: " + throwable);
			return 1;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Throwable throwable) {
				System.out.println("purchase: " + throwable);
			}
		}
	}

	/**
	 * Records a successful purchase.
	 */
	public static synchronized void confirm(int result) {
		unlocked = Boolean.TRUE;
		try {
			RecordStore store = RecordStore.openRecordStore("pay", true);
			byte[] data = {(byte)result};
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static synchronized boolean isUnlocked() {
		if (unlocked == null) {
			unlocked = Boolean.FALSE;
			try {
				RecordStore store = RecordStore.openRecordStore("pay", true);
				unlocked = new Boolean(store.getNumRecords() > 0);
				store.closeRecordStore();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return unlocked.booleanValue();
	}
}
