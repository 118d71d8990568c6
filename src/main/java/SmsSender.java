import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Класс для отправки SMS-сообщений с помощью WMA.
 */
public final class SmsSender
{
    /** The reason that the last failed sending logged. */
    public static String lastMessage;

    /**
     * Метод для отправки SMS с помощью WMA.
     * @param phoneNumber Номер телефона на который посылать сообщение.
     * @param message Текст сообщения.
     * @return Да/Нет.
     */
    public static boolean sendSms( String phoneNumber, String message, StatsModel stats )
    {
        boolean success = true;
        MessageConnection messageConnection = null;
        try
        {
            // The address is built from the number as given. Opening the connection may prompt the
            // user for permission.
            messageConnection = ( MessageConnection )Connector.open( 
                    "sms://" + phoneNumber );
            TextMessage textMessage = ( TextMessage )messageConnection.newMessage(
                    MessageConnection.TEXT_MESSAGE );
            textMessage.setPayloadText( message );
            messageConnection.send( textMessage );
        }
        catch( SecurityException expt )
        {
            success = false;
            stats.addMessage( lastMessage = "Необходимо разрешить отправку SMS" );
        }
        catch( Exception expt )
        {
            success = false;
            stats.addMessage( lastMessage = "Сбой при отправке SMS-сообщения: " 
                    + expt.getMessage() );
        }
        finally
        {
            // The connection is closed on every path. Close errors are ignored so they do not
            // change the result.
            if( messageConnection != null )
                try { messageConnection.close(); }
                catch( Exception expt ) { }
        }
        return success;
    }
}
