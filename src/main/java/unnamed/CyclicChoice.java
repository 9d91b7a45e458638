/*
 * Holds a labelled integer setting that steps through a closed range and wraps around at either
 * end. The value Integer.MIN_VALUE marks an empty range: stepping then does nothing and no label
 * is produced. Otherwise the label is either the number itself or the option-label entry at that
 * index.
 */
package unnamed;

public final class CyclicChoice {

	public String label;
    private String[] optionLabels;
    private int minValue, maxValue;
    public int value; // Integer.MIN_VALUE when the range is empty
    public int valueColor;
    
    public CyclicChoice(String labelTxt)
    {
        this.clearLabels();
        this.label= labelTxt;
        // The range 0 to -1 is empty, which matches the MIN_VALUE sentinel set below, and a later
        // setRange makes it usable.
        this.minValue= 0;
        this.maxValue= -1;
        this.value= Integer.MIN_VALUE;
    }
    private void clearLabels()
    {
        this.optionLabels= null;
        this.valueColor= -1;
    }
    public CyclicChoice(String labelTxt, String[] optionLabels, int initialValue)
    {
        this.clearLabels();
        this.label= labelTxt;
        this.optionLabels= optionLabels;
        this.minValue= 0;
        // With option labels, the range is the array's indices, so currentLabel can index the
        // array directly. An empty array gives 0 to -1, and so an empty choice.
        this.maxValue= this.optionLabels.length - 1;
        this.setValueClamped(initialValue);
    }
    public final boolean next()
    {
        if (this.value == Integer.MIN_VALUE) return false;
        // The value wraps: with range 0 to 2, stepping from 2 gives 0.
        if (++this.value > this.maxValue) {
            this.value= this.minValue;
        }
        return true;
    }
    public final boolean previous()
    {
        if (this.value == Integer.MIN_VALUE) return false;
        // With range 0 to 2, stepping back from 0 gives 2.
        if (--this.value < this.minValue) {
            this.value= this.maxValue;
        }
        return true;
    }
    
    private void setValueClamped(int newValue)
    {
        if (this.minValue > this.maxValue) {
            this.value= Integer.MIN_VALUE;
            return;
        }
        this.value= BoardUtil.clamp(newValue, this.minValue, this.maxValue);
    }
    
    public final void setRange(int first, int last)
    {
        this.minValue= first;
        this.maxValue= last;
        if (this.minValue > this.maxValue) {
            this.value= Integer.MIN_VALUE;
            return;
        }
        // The existing value is pulled into the new bounds instead of being reset, so a choice
        // keeps its position when the range only grows.
        this.value= BoardUtil.clamp(this.value, this.minValue, this.maxValue);
    }
    public final String currentLabel()
    {
        if (this.value == Integer.MIN_VALUE) return null;
        if (this.optionLabels == null) return String.valueOf(this.value);
        return this.optionLabels[this.value];
    }
}
