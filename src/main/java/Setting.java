public final class Setting {
    public String text;
    public boolean enabled;
    public int value;
    public int min;
    public int max;

    public Setting() { }

    public Setting(String text, int value, int min, int max, boolean enabled) {
        this.text = text;
        this.value = value;
        this.min = min;
        this.max = max;
        this.enabled = enabled;
    }
}
