package cn.m4399.operate.info;

/**
 * Pairs a label with a value; only the label has a getter, and neither changes after construction.
 */
public class StringPair {
    private String label;
    private String value;

    public StringPair(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }
}
