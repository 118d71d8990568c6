/**
 * Exception whose help message appends a fixed Russian text with support contact details to the
 * exception's own message, which follows under a debug-information heading so the user sees both.
 */
public class HelpException extends Exception
{
    public HelpException( String message )
    {
        super( message );
    }
    
    public String getHelpMessage()
    {
        return "Если самостоятельно разрешить проблему не удалось, "
                + "и ошибка повторяется, обратитесь  "
                + "в Службу Поддержки Группы Примерсервис по телефонам "
                + "(495) 000 0001 (для звонков из Москвы) "
                + "(800) 000 0002 (для звонков из других регионов РФ) "
                + "или по электронной почте: support@company.example"
                + "\nОтладочная информация:\n" + getMessage();
    }
}
