import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SmsSender - Send SMS text messages via the Wireless Messaging API.
 *
 * sendSms(phoneNumber, message):
 *   Returns true on success, false on any exception.
 */
public final class SmsSender {

    /**
     * Send an SMS text message.
     *
     * @param phoneNumber  destination phone number
     * @param message      plain text message body
     * @return true if send succeeded, false on any exception
     */
    public static boolean sendSms(String phoneNumber, String message) {
        // Kept outside the try so that finally can close a connection that opened but then failed
        // to send.
        MessageConnection msgConn = null;
        try {
            // Open SMS connection
            msgConn = (MessageConnection) Connector.open("sms://" + phoneNumber);

            // Create text message and set body
            TextMessage msg = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);

            // Send
            msgConn.send(msg);
            // A true result means only that send returned without throwing, not that the message
            // was delivered.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Close connection
            if (msgConn != null) {
                try {
                    // A failure on close is ignored so it cannot change the result already chosen.
                    msgConn.close();
                } catch (Exception e) { }
            }
        }
    }
}
