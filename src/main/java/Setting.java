/**
 * Holds one setting's text, required flag, minimum and maximum length and kind code, set by the
 * constructor or left at Java defaults.
 */
public final class Setting {
    public String text;
    public boolean required;
    public int minLength;
    public int maxLength;
    public int kind;

    public Setting() { }

    public Setting(String text, int minLength, int maxLength, int kind, boolean required) {
        this.text = text;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.kind = kind;
        this.required = required;
    }
}
