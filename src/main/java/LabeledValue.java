/**
 * Holds a text label paired with an integer value.
 */
public class LabeledValue
{
    public String label;
    public int value;
}
